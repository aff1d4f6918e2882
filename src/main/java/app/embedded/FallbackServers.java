package app.embedded;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ServerProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The built-in server profiles (simulated, delanor, evolve, roatpkz) with their settings, and the
 * server API for a server that has none of its own.
 */
public final class FallbackServers {
    public static final String SIMULATED_ID = "simulated";
    public static final String DELANOR_ID = "delanor";
    public static final String EVOLVE_ID = "evolve";

    private FallbackServers() {
    }

    /**
     * The built-in server profiles. Each one's properties are the settings-file entries under its
     * id, for example "roatpkz.client.jar=/games/roatpkz.jar" gives roatpkz "client.jar".
     */
    public static List<ServerProfile> profiles() {
        Properties settings = readSettings();
        return List.of(
                profile(settings, SIMULATED_ID, "Simulated server", "RSPS_317", "local"),
                profile(settings, DELANOR_ID, "Delanor", "OSRS", "play.delanor.example"),
                profile(settings, EVOLVE_ID, "Evolve", "RSPS_317", "play.evolve.example"),
                profile(settings, "roatpkz", "RoatPkz", "CUSTOM", "play.roatpkz.example"));
    }

    private static ServerProfile profile(Properties settings, String id, String displayName, String protocol, String endpoint) {
        Map<String, String> properties = new LinkedHashMap<>();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(id + ".")) {
                properties.put(key.substring(id.length() + 1), settings.getProperty(key).trim());
            }
        }
        return new ServerProfile(id, displayName, protocol, endpoint, Map.copyOf(properties));
    }

    /**
     * The settings file is named by raldanor.settings, then RALDANOR_SETTINGS, and is otherwise
     * .raldanor/settings.properties in the user's home. A missing file means no settings.
     */
    private static Properties readSettings() {
        String configured = AppConfig.setting("raldanor.settings", "RALDANOR_SETTINGS");
        Path file = configured == null
                ? Path.of(System.getProperty("user.home"), ".raldanor", "settings.properties")
                : Path.of(configured);
        Properties settings = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                settings.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read settings file " + file, e);
            }
        }
        return settings;
    }

    /**
     * The server part of the bot API for a server without its own: it adds nothing to the common
     * API.
     */
    public static final class DefaultServerApi implements ServerApi {
        private final ServerProfile server;
        private final RaldaNorApi api;

        public DefaultServerApi(ServerProfile server, RaldaNorApi api) {
            this.server = server;
            this.api = api;
        }
    }
}
