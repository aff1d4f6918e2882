package app.embedded;

import com.raldanor.core.ServerProfile;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.Consumer;

/**
 * Keeps a profile's client jar current from the client download that its "client.downloadUrl"
 * setting names. The download replaces the jar when its content differs. A first install also
 * creates the folder the client runs in.
 */
final class ClientUpdater {
    private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ServerProfile profile;
    private final Consumer<String> info;
    private final Consumer<String> status;

    ClientUpdater(ServerProfile profile, Consumer<String> info, Consumer<String> status) {
        this.profile = profile;
        this.info = info;
        this.status = status;
    }

    /**
     * Without a download setting the jar is left as it is. When the download fails, a present jar
     * is kept and that is logged; with no jar present the update fails with the reason.
     */
    void update(Path clientJar, Path workingDirectory) throws IOException {
        String downloadUrl = profile.property("client.downloadUrl", "").trim();
        if (downloadUrl.isEmpty()) {
            return;
        }
        boolean present = Files.isRegularFile(clientJar);
        status.accept("Checking for a " + profile.displayName() + " client update...");
        Path folder = clientJar.toAbsolutePath().getParent();
        Path download = null;
        try {
            Files.createDirectories(folder);
            // Beside the jar, so the replacing move stays on one file system.
            download = Files.createTempFile(folder, "." + clientJar.getFileName(), ".part");
            fetch(downloadUrl, download);
            if (present && Files.mismatch(download, clientJar) == -1L) {
                info.accept("Client jar is up to date with " + downloadUrl + ".");
                return;
            }
            Files.move(download, clientJar, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            if (!present) {
                Files.createDirectories(workingDirectory);
            }
            info.accept("Client jar " + (present ? "updated" : "installed") + " from " + downloadUrl + ".");
        } catch (IOException | IllegalArgumentException error) {
            if (!present) {
                throw new IOException("No client jar at " + clientJar + " and the client download " + downloadUrl
                        + " failed: " + reason(error), error);
            }
            info.accept("Client download " + downloadUrl + " failed (" + reason(error)
                    + "); using the present jar " + clientJar + ".");
        } finally {
            if (download != null) {
                Files.deleteIfExists(download);
            }
        }
    }

    private static String reason(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
    }

    private static void fetch(String downloadUrl, Path target) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(downloadUrl)).timeout(Duration.ofMinutes(2)).GET().build();
        try {
            HttpResponse<Path> response = http.send(request, HttpResponse.BodyHandlers.ofFile(target));
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode());
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Client download interrupted");
        }
    }
}
