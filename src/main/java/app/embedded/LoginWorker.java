/*
 * Runs the login off the event thread, then on the event thread stores the session and credential
 * choices and closes the frame. On failure it re-enables the form with the error text and clears
 * the auth field. Both password arrays are zeroed in every outcome.
 */
package app.embedded;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** Background login worker: authenticate, save the credential choices,
 *  then dispose the login frame. Reports failures in the frame's status line. */
final class LoginWorker extends SwingWorker<Session, Void> {
    private String username;
    private char[] password;
    /**
     * Saved only if login succeeds; empty when "Remember auth" was not selected.
     */
    private char[] passwordCopy;
    private boolean rememberUsername;
    private boolean rememberAuth;
    private LoginFrame owner;

    LoginWorker(LoginFrame owner, String username, char[] password, char[] passwordCopy,
            boolean rememberUsername, boolean rememberAuth) {
        this.owner = owner;
        this.username = username;
        this.password = password;
        this.passwordCopy = passwordCopy;
        this.rememberUsername = rememberUsername;
        this.rememberAuth = rememberAuth;
    }

    @Override
    protected Session doInBackground() {
        return owner.authClient.login(username, password);
    }

    @Override
    protected void done() {
        try {
            owner.session = get();
            // Saves under the username from the returned session, which may differ from the text
            // that was typed.
            CredentialStore.save(owner.session.username, passwordCopy, rememberUsername, rememberAuth);
            owner.dispose();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            owner.setBusy(false, "Login interrupted.");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Shows the cause's own message, or a generic one when there is no cause.
            owner.setBusy(false, cause == null ? "Login failed." : cause.getMessage());
            owner.authCodeField.setText("");
            owner.authCodeField.requestFocusInWindow();
        } finally {
            Arrays.fill(password, '\0');
            Arrays.fill(passwordCopy, '\0');
        }
    }
}
