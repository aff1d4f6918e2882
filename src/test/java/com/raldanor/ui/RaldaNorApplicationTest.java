package com.raldanor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import stubs.AccountServerStub;

class RaldaNorApplicationTest {
    @Test
    void signInIsRefusedByTheAccountServerAndCancelExitsWithZero() throws Exception {
        HttpServer accountServer = AccountServerStub.start(0);
        try {
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"),
                    "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot", "target/prefs"),
                    "-Draldanor.auth.serverUrl=http://127.0.0.1:" + accountServer.getAddress().getPort() + "/login",
                    Driver.class.getName()).redirectErrorStream(true).start();
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, process.exitValue(), output);
            assertTrue(output.contains("refused: " + AccountServerStub.REASON), output);
        } finally {
            accountServer.stop(0);
        }
    }

    /**
     * Runs the program's main and, beside it, fills in the sign-in window as a user would.
     */
    public static final class Driver {
        public static void main(String[] args) throws Exception {
            Thread user = new Thread(() -> {
                try {
                    List<Component> window = await(() -> all(Frame.getFrames()), "Login", true);
                    SwingUtilities.invokeAndWait(() -> {
                        List<JTextField> fields = window.stream().filter(JTextField.class::isInstance).map(JTextField.class::cast).toList();
                        fields.get(0).setText("alice");
                        fields.get(1).setText("123456");
                        button(window, "Login").doClick();
                    });
                    await(() -> all(Frame.getFrames()), AccountServerStub.REASON, false);
                    System.out.println("refused: " + AccountServerStub.REASON);
                    SwingUtilities.invokeAndWait(() -> button(window, "Cancel").doClick());
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(3);
                }
            });
            user.setDaemon(true);
            user.start();
            RaldaNorApplication.main(args);
        }

        private static AbstractButton button(List<Component> window, String text) {
            return window.stream().filter(c -> c instanceof AbstractButton b && b.getText().equals(text))
                    .map(AbstractButton.class::cast).findFirst().orElseThrow();
        }

        /**
         * Waits until a showing component has the text (an enabled button when button is set).
         */
        private static List<Component> await(java.util.function.Supplier<List<Component>> components, String text, boolean button)
                throws Exception {
            for (int i = 0; i < 400; i++) {
                List<List<Component>> found = new ArrayList<>();
                SwingUtilities.invokeAndWait(() -> {
                    List<Component> all = components.get();
                    if (all.stream().anyMatch(c -> c.isShowing() && (button ? c instanceof AbstractButton b && b.isEnabled() && b.getText().equals(text)
                            : c instanceof JLabel label && text.equals(label.getText())))) {
                        found.add(all);
                    }
                });
                if (!found.isEmpty()) {
                    return found.get(0);
                }
                Thread.sleep(50);
            }
            throw new IllegalStateException("Not shown: " + text);
        }

        private static List<Component> all(Component... roots) {
            List<Component> all = new ArrayList<>();
            for (Component root : roots) {
                all.add(root);
                if (root instanceof Container container) {
                    all.addAll(all(container.getComponents()));
                }
            }
            return all;
        }
    }
}
