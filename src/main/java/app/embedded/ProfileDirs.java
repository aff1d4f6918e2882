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
        String configured = AppConfig.setting("raldanor.home", "RALDANOR_HOME");
        Path home = configured == null
                ? Path.of(System.getProperty("user.home"), ".raldanor")
                : Path.of(configured);
        return home.resolve("profiles").resolve(profileId);
    }
}
