package app.embedded;

import com.raldanor.update.StandaloneUpdater;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Optional;

public final class JarFiles {
    private JarFiles() {
    }

    /**
     * The jar the program runs from. Empty when it runs from a classes folder, which is how a
     * development build runs.
     */
    public static Optional<Path> currentJar() {
        try {
            CodeSource source = JarFiles.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return Optional.empty();
            }
            Path location = Path.of(source.getLocation().toURI());
            return Files.isRegularFile(location) ? Optional.of(location) : Optional.empty();
        } catch (URISyntaxException | IllegalArgumentException | SecurityException e) {
            return Optional.empty();
        }
    }

    /**
     * Lowercase hex, as UpdateClient compares it with the manifest's hash.
     */
    public static String sha256(Path file) throws IOException {
        return StandaloneUpdater.sha256(file);
    }
}
