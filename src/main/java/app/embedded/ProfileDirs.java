package app.embedded;

import java.nio.file.Path;

/**
 * Where the program keeps each server profile's data. The program's user folder is the system
 * property raldanor.home, then the environment variable RALDANOR_HOME, else ".raldanor" in the
 * user's home folder.
 */
final class ProfileDirs {
    private ProfileDirs() {
    }

    static Path directory(String profileId) {
        String configured = System.getProperty("raldanor.home");
        if (configured == null || configured.isBlank()) {
            configured = System.getenv("RALDANOR_HOME");
        }
        Path home = configured == null || configured.isBlank()
                ? Path.of(System.getProperty("user.home"), ".raldanor")
                : Path.of(configured.trim());
        return home.resolve("profiles").resolve(profileId);
    }
}
