package app.embedded;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Holds the signed-in session for the whole program and answers permission checks against it.
 */
public final class AuthService {
    private static volatile Session session;
    private static volatile String machineId;

    private AuthService() {
    }

    /**
     * Computes the machine id once, before sign-in needs it.
     */
    public static void initialize() {
        if (machineId != null) {
            return;
        }
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "unknown-host";
        }
        String source = host + '|' + System.getProperty("user.name") + '|' + System.getProperty("os.name")
                + '|' + System.getProperty("os.arch");
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            machineId = HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    public static String machineId() {
        initialize();
        return machineId;
    }

    public static Session session() {
        return session;
    }

    public static void setSession(Session newSession) {
        session = newSession;
    }

    /**
     * False with no session, an expired one, or one that was not granted the permission.
     */
    public static boolean allows(String permission) {
        Session current = session;
        return current != null && !current.expired() && current.permissions.contains(permission);
    }
}
