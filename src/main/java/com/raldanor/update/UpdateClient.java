/*
 * Updates the running client JAR from a signed release manifest. checkAndUpdate drives the flow in
 * this order: it skips the update when no JAR is running, fetches and verifies the manifest, and
 * compares it with the client version and the SHA-256 of the running JAR. If they differ, it
 * downloads the release beside the JAR with size and hash checks and moves it to a hidden staged
 * name. It then copies the StandaloneUpdater class file into a temporary directory and launches it
 * in a new Java process, which receives the paths and the expected hash. Failures reach callers as
 * AuthException, and the HTTP client never follows redirects, so each request goes only to a URI
 * that was checked.
 */
package com.raldanor.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import app.embedded.AppConfig;
import app.embedded.AuthException;
import app.embedded.JarFiles;
import app.embedded.SignatureException;
import app.embedded.SignatureVerifier;
import app.embedded.UpdateManifest;

public final class UpdateClient {
    /**
     * CURRENT means the manifest matched the running JAR, DEVELOPMENT means no JAR is running, and
     * RESTART_REQUIRED means the updater process was started.
     */
    public enum Result {
        CURRENT,
        DEVELOPMENT,
        RESTART_REQUIRED
    }

    private static final URI MANIFEST_URI =
        URI.create("https://downloads.example/releases/manifest.json");
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    /**
     * Accepts two to four numeric parts with an optional suffix. For example, "2.4.1-beta.3"
     * matches, while "2" and "1.2.3.4.5" do not.
     */
    private static final Pattern VERSION_PATTERN =
        Pattern.compile("[0-9]+(?:\\.[0-9]+){1,3}(?:[-+][A-Za-z0-9.-]+)?");
    /**
     * Only lowercase hex is accepted here, but parseManifest lowercases the hash first, so an
     * uppercase hash in the manifest still passes.
     */
    private static final Pattern SHA256_PATTERN = Pattern.compile("[0-9a-f]{64}");

    public final AppConfig config;
    private final URI manifestUri;
    private final HttpClient httpClient;

    /**
     * The manifest location can be overridden only when no JAR is running. The system property is
     * read first, then the environment variable, and blank values are ignored. Because redirects
     * are disabled, a redirect reply arrives as a non-200 status and is rejected.
     */
    public UpdateClient(AppConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        URI configuredManifestUri = MANIFEST_URI;
        if (JarFiles.currentJar().isEmpty()) {
            String configured = System.getProperty("raldanor.update.manifestUrl");
            if (configured == null || configured.isBlank()) {
                configured = System.getenv("RALDANOR_UPDATE_MANIFEST_URL");
            }
            if (configured != null && !configured.isBlank()) {
                configuredManifestUri = URI.create(configured.trim());
            }
        }
        this.manifestUri = configuredManifestUri;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(config.requestTimeout())
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    /**
     * The status consumer receives progress text. When no JAR is running, the method returns
     * DEVELOPMENT without making any network request.
     */
    public Result checkAndUpdate(Consumer<String> status) throws AuthException {
        Objects.requireNonNull(status, "status");
        Path currentJar = JarFiles.currentJar().orElse(null);
        if (currentJar == null) {
            return Result.DEVELOPMENT;
        }

        status.accept("Checking for updates...");
        UpdateManifest manifest = fetchManifest();
        String localSha256 = fileSha256(currentJar);
        if (manifest.matches(config.clientVersion(), localSha256)) {
            return Result.CURRENT;
        }

        status.accept("Downloading RaldaNor v" + manifest.version() + "...");
        Path downloadedJar = downloadRelease(manifest, currentJar);
        try {
            // The updater class is copied under its package path in a fresh directory, so the
            // child's classpath holds only this copy and not the running JAR.
            Path updaterRoot = Files.createTempDirectory("raldanor-updater-");
            Path updaterClass = updaterRoot.resolve("com/raldanor/update/StandaloneUpdater.class");
            Files.createDirectories(updaterClass.getParent());
            try (InputStream input = StandaloneUpdater.class.getResourceAsStream(
                "StandaloneUpdater.class")) {
                if (input == null) {
                    throw new IOException("Standalone updater class is missing");
                }
                Files.copy(input, updaterClass, StandardCopyOption.REPLACE_EXISTING);
            }
            // Prefers the command of the current process and falls back to the java binary under
            // java.home.
            String java = ProcessHandle.current()
                .info()
                .command()
                .orElseGet(UpdateClient::javaExecutable);
            Path workingDirectory = Path.of(System.getProperty("user.dir", "."))
                .toAbsolutePath()
                .normalize();
            // The updater takes these arguments in a fixed order: parent pid, current JAR, staged
            // JAR, working directory, expected hash, java command and updater root. Its output is
            // discarded and the process is not waited on.
            new ProcessBuilder(
                java,
                "-cp",
                updaterRoot.toString(),
                StandaloneUpdater.class.getName(),
                Long.toString(ProcessHandle.current().pid()),
                currentJar.toString(),
                downloadedJar.toString(),
                workingDirectory.toString(),
                manifest.sha256(),
                java,
                updaterRoot.toString())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
            return Result.RESTART_REQUIRED;
        } catch (IOException exception) {
            // The staged JAR is removed when the updater cannot be prepared or started.
            deleteQuietly(downloadedJar);
            throw new AuthException("Could not start the RaldaNor updater.", exception);
        }
    }

    public static String fileSha256(Path file) throws AuthException {
        try {
            return JarFiles.sha256(file);
        } catch (IOException exception) {
            throw new AuthException("Could not verify the current RaldaNor file.", exception);
        }
    }

    /**
     * The manifest URI is checked against itself, so it must use https, or plain http to a
     * loopback host. The 64 KiB limit is measured in UTF-8 bytes after the whole body has been
     * received.
     */
    public UpdateManifest fetchManifest() throws AuthException {
        requireTrustedDownload(manifestUri, manifestUri);
        HttpRequest request = HttpRequest.newBuilder(manifestUri)
            .timeout(config.requestTimeout())
            .header("Accept", "application/json")
            .header("User-Agent", "RaldaNor-Updater/" + config.clientVersion())
            .GET()
            .build();
        try {
            HttpResponse<String> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new AuthException("Update manifest returned HTTP " + response.statusCode() + ".");
            }
            if (response.body().getBytes(StandardCharsets.UTF_8).length > 64 * 1024L) {
                throw new AuthException("Update manifest is too large.");
            }
            return parseManifest(response.body(), new SignatureVerifier(), manifestUri);
        } catch (IOException exception) {
            throw new AuthException("Could not reach the RaldaNor update server.", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new AuthException("Update check was interrupted.", exception);
        } catch (SignatureException exception) {
            throw new AuthException("Update manifest signature was rejected.", exception);
        }
    }

    /**
     * The outer JSON carries payload and signature text. The verifier returns the payload bytes,
     * which are parsed as a second JSON document. A missing schema reads as -1 and is rejected,
     * while a missing mandatory flag defaults to true. Bad URIs and timestamps end up as
     * "invalid".
     */
    private static UpdateManifest parseManifest(
        String body,
        SignatureVerifier signatureVerifier,
        URI manifestUri)
        throws AuthException {
        try {
            JsonNode root = JSON_MAPPER.readTree(body);
            byte[] payloadBytes = signatureVerifier.verify(
                requireText(root, "payload"),
                requireText(root, "signature"));
            JsonNode payload = JSON_MAPPER.readTree(payloadBytes);
            int schema = payload.path("schema").asInt(-1);
            String version = requireText(payload, "version");
            String sha256 = requireText(payload, "sha256").toLowerCase(Locale.ROOT);
            long size = payload.path("size").asLong(-1);
            URI downloadUri = URI.create(requireText(payload, "download_url"));
            Instant publishedAt = Instant.parse(requireText(payload, "published_at"));
            boolean mandatory = payload.path("mandatory").asBoolean(true);

            if (schema != 1) {
                throw new AuthException("Unsupported update manifest schema.");
            }
            if (!VERSION_PATTERN.matcher(version).matches()) {
                throw new AuthException("Update manifest contains an invalid version.");
            }
            if (!SHA256_PATTERN.matcher(sha256).matches()) {
                throw new AuthException("Update manifest contains an invalid SHA-256 hash.");
            }
            // The size must be from 1 byte up to 536870912 bytes, which is 512 MiB.
            if (size <= 0 || size > 536870912L) {
                throw new AuthException("Update manifest contains an invalid file size.");
            }
            // The download host must equal the manifest host.
            requireTrustedDownload(downloadUri, manifestUri);
            return new UpdateManifest(schema, version, sha256, size, downloadUri, publishedAt, mandatory);
        } catch (SignatureException exception) {
            throw new AuthException("Update manifest signature was rejected.", exception);
        } catch (IOException | IllegalArgumentException | DateTimeParseException exception) {
            throw new AuthException("Update manifest is invalid.", exception);
        }
    }

    private Path downloadRelease(UpdateManifest manifest, Path currentJar) throws AuthException {
        // The temporary file is created beside the JAR so that the later atomic move stays on one
        // file system. A JAR path without a parent directory cannot be updated.
        Path directory = currentJar.getParent();
        if (directory == null) {
            throw new AuthException("RaldaNor update directory is unavailable.");
        }
        Path temporary;
        try {
            temporary = Files.createTempFile(directory, ".raldanor-update-", ".jar.part");
        } catch (IOException exception) {
            throw new AuthException(
                "RaldaNor cannot write updates beside the current JAR.",
                exception);
        }

        HttpRequest request = HttpRequest.newBuilder(manifest.downloadUri())
            .timeout(config.requestTimeout().multipliedBy(10))
            .header("Accept", "application/java-archive, application/octet-stream")
            .header("User-Agent", "RaldaNor-Updater/" + config.clientVersion())
            .GET()
            .build();
        try {
            HttpResponse<InputStream> response =
                httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                throw new AuthException("RaldaNor download returned HTTP " + response.statusCode() + ".");
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long bytesRead = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream input = response.body();
                OutputStream output = Files.newOutputStream(temporary)) {
                int read;
                // The running byte count is checked on each read, so a body larger than the
                // declared size or 512 MiB stops before the excess is written. After the loop,
                // both the exact size and the lowercase hex hash must match.
                while ((read = input.read(buffer)) >= 0) {
                    bytesRead += read;
                    if (bytesRead > manifest.size() || bytesRead > 536870912L) {
                        throw new AuthException("Downloaded RaldaNor file is larger than expected.");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            String downloadedSha256 = HexFormat.of().formatHex(digest.digest());
            if (bytesRead != manifest.size()
                || !downloadedSha256.equals(manifest.sha256())) {
                throw new AuthException("Downloaded RaldaNor file failed integrity verification.");
            }

            // The staged name starts with a dot and carries a random UUID, for example
            // ".raldanor.jar.update-<uuid>.jar", so repeated updates never collide.
            Path staged = directory.resolve(
                "." + currentJar.getFileName() + ".update-" + UUID.randomUUID() + ".jar");
            // After a successful move, the temporary file no longer exists, so the delete in
            // finally does nothing. On any failure, that same delete removes the partial file.
            return Files.move(temporary, staged, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException exception) {
            throw new AuthException("Could not download the RaldaNor update.", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new AuthException("RaldaNor download was interrupted.", exception);
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so its absence is treated as an unchecked
            // error.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        } finally {
            deleteQuietly(temporary);
        }
    }

    private static void requireTrustedDownload(URI downloadUri, URI trustedUri) throws AuthException {
        String scheme = downloadUri.getScheme() == null
            ? ""
            : downloadUri.getScheme().toLowerCase(Locale.ROOT);
        String host = downloadUri.getHost() == null
            ? ""
            : downloadUri.getHost().toLowerCase(Locale.ROOT);
        String expectedHost = trustedUri.getHost() == null
            ? ""
            : trustedUri.getHost().toLowerCase(Locale.ROOT);
        boolean explicitLoopback = "localhost".equals(host)
            || "127.0.0.1".equals(host)
            || "::1".equals(host);
        if (!"https".equals(scheme) && (!explicitLoopback || !"http".equals(scheme))
            || !host.equals(expectedHost)) {
            throw new AuthException("Update manifest points to an untrusted download location.");
        }
    }

    /**
     * Requires a non-blank string node, so a numeric field is rejected, and returns the value
     * trimmed.
     */
    private static String requireText(JsonNode node, String field) throws AuthException {
        JsonNode value = node.get(field);
        if (value == null || !value.isTextual() || value.asText().isBlank()) {
            throw new AuthException("Update manifest is missing " + field + ".");
        }
        return value.asText().trim();
    }

    private static String javaExecutable() {
        // Chooses javaw.exe when os.name contains "win" and java otherwise.
        String executable = System.getProperty("os.name", "").toLowerCase(Locale.ROOT)
            .contains("win") ? "javaw.exe" : "java";
        return Path.of(System.getProperty("java.home"), "bin", executable).toString();
    }

    /**
     * Accepts null and ignores deletion failures.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // Best-effort cleanup.
        }
    }

    public record ReleaseInfo(String version, boolean mandatory) {
    }
}
