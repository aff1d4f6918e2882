package app.embedded;

/**
 * A script runtime granted by a remote service. ScriptRunner re-verifies it while the script runs
 * and closes it when the run ends or is refused.
 */
public interface RemoteRuntime {
    /**
     * Throws when access to the script has been revoked; the message says why.
     */
    void verify() throws Exception;

    void close();
}
