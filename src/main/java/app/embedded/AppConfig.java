package app.embedded;

import java.net.URI;
import java.time.Duration;

/**
 * Settings read once at start. A packaged build always signs in at ACCOUNT_SERVER_URI; outside a
 * jar the system property raldanor.auth.serverUrl, then the environment variable
 * RALDANOR_AUTH_SERVER_URL, can point it elsewhere (the same rule as UpdateClient's manifest).
 */
public record AppConfig(URI accountServerUri, Duration requestTimeout, String clientVersion) {
    private static final URI ACCOUNT_SERVER_URI = URI.create("https://acmeflow.example/api/login");
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    public static AppConfig fromEnvironment() {
        URI accountServerUri = ACCOUNT_SERVER_URI;
        if (JarFiles.currentJar().isEmpty()) {
            String configured = setting("raldanor.auth.serverUrl", "RALDANOR_AUTH_SERVER_URL");
            if (configured != null) {
                accountServerUri = URI.create(configured);
            }
        }
        return new AppConfig(accountServerUri, REQUEST_TIMEOUT, AppVersion.current());
    }

    /**
     * The system property, then the environment variable, trimmed; null when both are unset or
     * blank.
     */
    static String setting(String property, String environmentVariable) {
        String configured = System.getProperty(property);
        if (configured == null || configured.isBlank()) {
            configured = System.getenv(environmentVariable);
        }
        return configured == null || configured.isBlank() ? null : configured.trim();
    }
}
