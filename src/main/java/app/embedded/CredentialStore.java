package app.embedded;

import java.util.prefs.Preferences;

/**
 * The sign-in window's remembered username and auth code, in the user's preferences. A value is
 * stored together with the flag that says it is remembered, and cleared together with it.
 */
final class CredentialStore {
    private static final Preferences PREFERENCES = Preferences.userRoot().node("com/raldanor/login");
    private static final String USERNAME = "username";
    private static final String AUTH = "auth";
    private static final String REMEMBER_USERNAME = "rememberUsername";
    private static final String REMEMBER_AUTH = "rememberAuth";

    private CredentialStore() {
    }

    static boolean isUsernameRemembered() {
        return PREFERENCES.getBoolean(REMEMBER_USERNAME, false);
    }

    static boolean isAuthRemembered() {
        return PREFERENCES.getBoolean(REMEMBER_AUTH, false);
    }

    static String savedUsername() {
        return PREFERENCES.get(USERNAME, "");
    }

    static String savedAuth() {
        return PREFERENCES.get(AUTH, "");
    }

    static void clearUsername() {
        PREFERENCES.remove(USERNAME);
        PREFERENCES.remove(REMEMBER_USERNAME);
    }

    static void clearAuth() {
        PREFERENCES.remove(AUTH);
        PREFERENCES.remove(REMEMBER_AUTH);
    }

    /**
     * Called after a successful sign-in. A choice that is not ticked clears what was stored.
     */
    static void save(String username, char[] authCode, boolean rememberUsername, boolean rememberAuth) {
        if (rememberUsername) {
            PREFERENCES.put(USERNAME, username);
            PREFERENCES.putBoolean(REMEMBER_USERNAME, true);
        } else {
            clearUsername();
        }
        if (rememberAuth) {
            PREFERENCES.put(AUTH, new String(authCode));
            PREFERENCES.putBoolean(REMEMBER_AUTH, true);
        } else {
            clearAuth();
        }
    }
}
