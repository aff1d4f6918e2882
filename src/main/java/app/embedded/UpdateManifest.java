package app.embedded;

import java.net.URI;
import java.time.Instant;

/**
 * The fields of a verified update manifest payload. sha256 is lowercase hex.
 */
public record UpdateManifest(int schema, String version, String sha256, long size, URI downloadUri,
        Instant publishedAt, boolean mandatory) {

    /**
     * True when the running build is this release: same version and same jar bytes.
     */
    public boolean matches(String clientVersion, String sha256) {
        return version.equals(clientVersion) && this.sha256.equalsIgnoreCase(sha256);
    }
}
