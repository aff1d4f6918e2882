package app.embedded;

import java.net.URI;
import java.time.Duration;

/**
 * Settings read once at start. Sign-in always goes to ACCOUNT_SERVER_URI.
 */
public record AppConfig(URI accountServerUri, Duration requestTimeout, String clientVersion) {
    private static final URI ACCOUNT_SERVER_URI = URI.create("https://acmeflow.example/api/login");
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    public static AppConfig fromEnvironment() {
        return new AppConfig(ACCOUNT_SERVER_URI, REQUEST_TIMEOUT, AppVersion.current());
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
