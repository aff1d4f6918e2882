package app.embedded;

public final class AppVersion {
    private AppVersion() {
    }

    /**
     * The Implementation-Version of the packaged jar's manifest. A build run from its classes
     * folder has no manifest.
     */
    public static String current() {
        String version = AppVersion.class.getPackage().getImplementationVersion();
        return version == null ? "0.0.0-dev" : version;
    }
}
