package app.embedded;

/**
 * What the sign-in window and the dashboard share: the settings, the development script launch
 * (null when there is none) and the one AuthClient.
 */
public record AppContext(AppConfig config, DevelopmentScriptLaunch developmentLaunch, AuthClient authClient) {
    public AppContext(AppConfig config, DevelopmentScriptLaunch developmentLaunch) {
        this(config, developmentLaunch, new AuthClient(config));
    }
}
