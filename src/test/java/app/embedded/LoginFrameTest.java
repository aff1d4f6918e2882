package app.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.raldanor.update.UpdateClient;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.SecondaryLoop;
import java.awt.Window;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AccountServerStub;

class LoginFrameTest {
    private static HttpServer accountServer;
    private static AppConfig config;
    private LoginFrame frame;

    @BeforeAll
    static void startAccountServer() throws Exception {
        accountServer = AccountServerStub.start(0);
        config = new AppConfig(URI.create("http://127.0.0.1:" + accountServer.getAddress().getPort() + "/login"),
                Duration.ofSeconds(10), AppVersion.current());
    }

    @AfterAll
    static void stopAccountServer() {
        accountServer.stop(0);
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    @Test
    void aRefusedSignInShowsTheReasonAndClearsTheAuthCode() throws Exception {
        open();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(button("Login").isEnabled());
            find(LoginFrame.RoundedTextField.class, null).setText("alice");
            frame.authCodeField.setText("123456");
            button("Login").doClick();
            assertFalse(frame.authCodeField.isEnabled() || button("Cancel").isEnabled());
        });
        await(() -> frame.statusLabel.getText().equals(AccountServerStub.REASON));
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("", String.valueOf(frame.authCodeField.getPassword()));
            assertTrue(frame.authCodeField.isEnabled() && button("Login").isEnabled());
            assertNull(frame.session);
        });
        await(frame.authCodeField::isFocusOwner);
    }

    @Test
    void storedCredentialsFillTheFormAndUntickingClearsThem() throws Exception {
        CredentialStore.save("alice", "123456".toCharArray(), true, true);
        open();
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("alice", find(LoginFrame.RoundedTextField.class, null).getText());
            assertEquals("123456", String.valueOf(frame.authCodeField.getPassword()));
            button("Remember username").doClick();
            assertEquals("", CredentialStore.savedUsername());
            assertEquals("123456", CredentialStore.savedAuth());
            button("Remember auth").doClick();
            assertFalse(CredentialStore.isUsernameRemembered() || CredentialStore.isAuthRemembered());
            assertEquals("", CredentialStore.savedAuth());
        });
    }

    @Test
    void authCodeLinkShowsTheDashboardAndCancelExitsTheLoop() throws Exception {
        open();
        SwingUtilities.invokeLater(() -> button("Get Auth Code").doClick());
        // Without a browser (as under Xvfb) the link falls back to a dialog naming the address.
        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
        SwingUtilities.invokeAndWait(() -> {
            JDialog dialog = (JDialog) Arrays.stream(Window.getWindows())
                    .filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElseThrow();
            JOptionPane pane = (JOptionPane) dialog.getContentPane().getComponent(0);
            assertTrue(pane.getMessage().toString().contains("https://acmeflow.example/dashboard"));
            dialog.dispose();
        });
        AtomicBoolean exited = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> {
            frame.exitLoop = new SecondaryLoop() {
                public boolean enter() {
                    return true;
                }

                public boolean exit() {
                    exited.set(true);
                    return true;
                }
            };
            button("Cancel").doClick();
            assertFalse(frame.isDisplayable());
        });
        assertTrue(exited.get());
    }

    private void open() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new LoginFrame(new AuthClient(config), new UpdateClient(config));
            frame.setVisible(true);
        });
        await(() -> frame.statusLabel.getText().equals("Development build. Enter your credentials."));
    }

    private AbstractButton button(String text) {
        return find(AbstractButton.class, text);
    }

    private <T extends Component> T find(Class<T> type, String text) {
        Deque<Component> queue = new ArrayDeque<>(Arrays.asList(frame.getContentPane().getComponents()));
        while (!queue.isEmpty()) {
            Component component = queue.pop();
            if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
                return type.cast(component);
            }
            if (component instanceof Container container) {
                queue.addAll(Arrays.asList(container.getComponents()));
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " " + text);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            AtomicBoolean met = new AtomicBoolean();
            SwingUtilities.invokeAndWait(() -> met.set(condition.getAsBoolean()));
            if (met.get()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Condition not met within 10 s");
    }
}
