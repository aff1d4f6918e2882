package app.embedded;

import java.time.Instant;
import java.util.Set;

/**
 * The signed-in user, as the account server returned it. The fields are read directly by the
 * sign-in window.
 */
public final class Session {
    public final String username;
    public final String token;
    public final Instant expiresAt;
    public final Set<String> permissions;

    public Session(String username, String token, Instant expiresAt, Set<String> permissions) {
        this.username = username;
        this.token = token;
        this.expiresAt = expiresAt;
        this.permissions = Set.copyOf(permissions);
    }

    public boolean expired() {
        return !Instant.now().isBefore(expiresAt);
    }
}
