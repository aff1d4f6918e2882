package com.raldanor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RaldaNorApplicationTest {
    @Test
    void startShowsTheSignInWindowAndCancelExitsWithZero() throws Exception {
        Process process = driver("-Djava.awt.headless=false").redirectErrorStream(true).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("shown: Login"), output);
    }

    @Test
    void aJavaAgentIsRefusedOnStderrAndInADialogWithStatusOne(@TempDir Path dir) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", Driver.class.getName());
        Path agent = dir.resolve("agent.jar");
        new JarOutputStream(Files.newOutputStream(agent), manifest).close();
        Process process = driver("-javaagent:" + agent, "refused").start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.exitValue(), output + errors);
        String message = "RaldaNor does not run with a Java agent attached (-javaagent:" + agent + ")";
        assertTrue(errors.contains(message), errors);
        assertTrue(output.contains("dialog: " + message), output);
    }

    private static ProcessBuilder driver(String option, String... args) {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot", "target/prefs"),
                option, Driver.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command);
    }

    /**
     * Runs the program's main and, beside it, acts as a user would: cancels the sign-in window, or
     * with the argument "refused" reads and closes the security dialog. It is also the agent
     * that the security check must refuse; as one it does nothing.
     */
    public static final class Driver {
        public static void premain(String options) {
        }

        public static void main(String[] args) throws Exception {
            Thread user = new Thread(() -> {
                try {
                    if (args.length > 0) {
                        List<Component> dialog = await(() -> all(Window.getWindows()), null);
                        SwingUtilities.invokeAndWait(() -> {
                            JOptionPane pane = dialog.stream().filter(JOptionPane.class::isInstance)
                                    .map(JOptionPane.class::cast).findFirst().orElseThrow();
                            System.out.println("dialog: " + pane.getMessage());
                            SwingUtilities.getWindowAncestor(pane).dispose();
                        });
                        return;
                    }
                    List<Component> window = await(() -> all(Frame.getFrames()), "Login");
                    System.out.println("shown: Login");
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
         * Waits until a showing component has the text (an enabled button), or for any option pane
         * when the text is null.
         */
        private static List<Component> await(java.util.function.Supplier<List<Component>> components, String text)
                throws Exception {
            for (int i = 0; i < 400; i++) {
                List<List<Component>> found = new ArrayList<>();
                SwingUtilities.invokeAndWait(() -> {
                    List<Component> all = components.get();
                    if (all.stream().anyMatch(c -> c.isShowing() && (text == null ? c instanceof JOptionPane
                            : c instanceof AbstractButton b && b.isEnabled() && b.getText().equals(text)))) {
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
