package com.raldanor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptState;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.update.UpdateClient;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.embedded.ApiSmokeTest;
import app.embedded.AppConfig;
import app.embedded.AppContext;
import app.embedded.AuthService;
import app.embedded.ConsolePanel;
import app.embedded.DevelopmentScriptLaunch;
import app.embedded.Session;
import app.embedded.SimulatedClient;

class DashboardFrameTest {
    @TempDir
    Path dir;
    private DashboardFrame frame;

    @BeforeEach
    void signIn() throws Exception {
        AuthService.setSession(new Session("tester", "token", Instant.now().plusSeconds(3600), Set.of("script.run")));
        System.setProperty("raldanor.settings", dir.resolve("settings.properties").toString());
    }

    @AfterEach
    void close() throws Exception {
        System.clearProperty("raldanor.devScript");
        System.clearProperty("raldanor.settings");
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void simulatedClientRunsTheApiSmokeTestWithTableOptions() throws Exception {
        open(null);
        SwingUtilities.invokeAndWait(() -> frame.launchButton.doClick());
        await(() -> frame.client != null && frame.client.getState() == ServerRuntimeState.RUNNING);
        String[] firstTick = new String[1];
        SwingUtilities.invokeAndWait(() -> firstTick[0] = tickCell());
        await(() -> !tickCell().equals(firstTick[0]));
        SwingUtilities.invokeAndWait(() -> {
            assertInstanceOf(SimulatedClient.class, frame.client);
            assertEquals(frame.client.getPanel(), frame.clientArea.getComponent(0));
            assertTrue(frame.logArea.getText().contains("simulated: Simulated client started."));
            assertEquals("API Smoke Test", ((BotScript) frame.scriptBox.getSelectedItem()).manifest().name());
            edit("mode", "safeActions");
            // A non-number for a number option: the script falls back as its configInt does.
            edit("itemId", "many");
            edit("outputPath", dir.resolve("smoke-{server}.txt").toString());
            // The check box editor stores the value as soon as it is clicked.
            ((JCheckBox) editor("allowKeyboardActions")).doClick();
            // The smoke test ends in its first loop; pause and resume are tried on the development script.
            frame.startButton.doClick();
        });
        await(() -> frame.runner.state == ScriptState.STOPPED && frame.scriptStateLabel.getText().contains("API smoke test complete"));
        List<String> report = Files.readAllLines(dir.resolve("smoke-simulated.txt"));
        assertTrue(report.contains("SKIP actions.item - itemId/itemAction not configured"), report.toString());
        assertTrue(report.stream().anyMatch(line -> line.startsWith("PASS actions.keyboard.space")), report.toString());
        SwingUtilities.invokeAndWait(() -> {
            int row = probeRow("actions.item");
            assertEquals("SKIP - itemId/itemAction not configured", frame.probeTable.getValueAt(row, 2));
            assertTrue(frame.probeTable.getValueAt(probeRow("actions.keyboard.space"), 2).toString().startsWith("PASS - "));
            frame.probeTable.setRowSelectionInterval(row, row);
            frame.startButton.doClick();
        });
        await(() -> frame.logArea.getText().contains("API probe summary: actions.item: pass=0 skip=1 fail=0")
                && frame.runner.state == ScriptState.STOPPED);
        SwingUtilities.invokeAndWait(() -> frame.stopClientButton.doClick());
        await(() -> frame.client.getState() == ServerRuntimeState.STOPPED && frame.launchButton.isEnabled());
    }

    @Test
    void processProfileShowsItsOutputAndStopEndsIt() throws Exception {
        Path jar = jar("Printer", "public class Printer { public static void main(String[] a) throws Exception {"
                + " System.out.println(\"printer line 1\"); System.out.println(\"printer line 2\"); Thread.sleep(60000); } }");
        settings("roatpkz.client.jar=" + jar, "roatpkz.client.workingDirectory=" + dir);
        open(null);
        SwingUtilities.invokeAndWait(() -> {
            frame.profileList.setSelectedIndex(3);
            frame.launchButton.doClick();
        });
        await(() -> console().contains("printer line 2"));
        SwingUtilities.invokeAndWait(() -> frame.stopClientButton.doClick());
        await(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive)
                && frame.client.getState() == ServerRuntimeState.STOPPED && console().contains("Client process stopped."));
        SwingUtilities.invokeAndWait(frame::dispose);

        settings("roatpkz.client.jar=" + jar, "roatpkz.client.workingDirectory=" + dir.resolve("missing"));
        open(null);
        SwingUtilities.invokeAndWait(() -> {
            frame.profileList.setSelectedIndex(3);
            frame.launchButton.doClick();
        });
        await(() -> frame.clientStateLabel.getText().equals("RoatPkz: ERROR") && console().contains("Missing working directory"));
    }

    @Test
    void delanorProfileEmbedsTheStandInClientAndWithoutAJarEndsInError() throws Exception {
        String userDir = System.getProperty("user.dir");
        settings("delanor.client.jar=" + Path.of("stubs/delanor-client/delanor-client.jar").toAbsolutePath(),
                "delanor.client.workingDirectory=" + dir);
        open(null);
        try {
            SwingUtilities.invokeAndWait(() -> {
                frame.profileList.setSelectedIndex(1);
                frame.launchButton.doClick();
            });
            await(() -> frame.clientStateLabel.getText().equals("Delanor: CONNECTED") && ((JLabel) ((Container)
                    frame.statusPanel.getComponent(0)).getComponent(2)).getText().contains("Aldric"));
            SwingUtilities.invokeAndWait(() -> frame.stopClientButton.doClick());
            await(() -> frame.clientStateLabel.getText().equals("Delanor: STOPPED"));
            SwingUtilities.invokeAndWait(frame::dispose);
        } finally {
            System.setProperty("user.dir", userDir);
        }

        settings();
        open(null);
        SwingUtilities.invokeAndWait(() -> {
            frame.profileList.setSelectedIndex(1);
            frame.launchButton.doClick();
        });
        await(() -> frame.clientStateLabel.getText().equals("Delanor: ERROR")
                && frame.logArea.getText().contains("Launch failed: Delanor profile requires client.jar"));
    }

    @Test
    void developmentScriptIsOfferedFirstAndRuns() throws Exception {
        Path jar = jar("DevScript", """
                import com.raldanor.api.*; import java.util.*;
                public class DevScript implements BotScript {
                  int ticks;
                  public ScriptManifest manifest() { return new ScriptManifest("dev", "Dev Script", "", Set.of("RSPS_317")); }
                  public Map<String, String> defaultConfig() { return Map.of("speed", "fast", "loud", "false"); }
                  public ScriptConfiguration configuration() { return ScriptConfiguration.builder().option("speed", "slow", "fast").option("loud").build(); }
                  public void onStart(ScriptContext c) { }
                  public ScriptLoopResult onLoop(ScriptContext c) { c.log("tick " + ++ticks + " " + c.config().get("speed", "") + " loud=" + c.config().get("loud", "")); return ScriptLoopResult.afterMillis(100); }
                  public ScriptTracker tracker() { return new ScriptTracker(true, 100, c -> Map.of("Ticks", String.valueOf(ticks))); }
                }""");
        System.setProperty("raldanor.devScript", jar.toString());
        open(DevelopmentScriptLaunch.detect().orElseThrow());
        SwingUtilities.invokeAndWait(() -> {
            assertEquals("Dev Script", frame.scriptBox.getItemAt(0).manifest().name());
            assertEquals(frame.scriptBox.getItemAt(0), frame.scriptBox.getSelectedItem());
            assertEquals(1, frame.scriptTabs.getTabCount(), "no probes for a development script");
            frame.launchButton.doClick();
        });
        await(() -> frame.startButton.isEnabled());
        SwingUtilities.invokeAndWait(() -> {
            ((JComboBox<?>) editor("speed")).setSelectedItem("slow");
            ((JCheckBox) editor("loud")).doClick();
            frame.startButton.doClick();
        });
        await(() -> frame.logArea.getText().contains("dev: tick 2 slow loud=true") && frame.trackerModel.getRowCount() == 1);
        SwingUtilities.invokeAndWait(() -> frame.pauseButton.doClick());
        await(() -> frame.scriptStateLabel.getText().startsWith("PAUSED"));
        SwingUtilities.invokeAndWait(() -> frame.resumeButton.doClick());
        await(() -> frame.scriptStateLabel.getText().startsWith("RUNNING"));
        SwingUtilities.invokeAndWait(() -> frame.stopScriptButton.doClick());
        await(() -> frame.scriptStateLabel.getText().startsWith("STOPPED") && frame.trackerModel.getRowCount() == 0);
    }

    private void open(DevelopmentScriptLaunch launch) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            AppConfig config = AppConfig.fromEnvironment();
            frame = new DashboardFrame(new AppContext(config, launch), AuthService.session(), launch, new UpdateClient(config));
            frame.setVisible(true);
        });
    }

    private void settings(String... lines) throws Exception {
        Files.write(dir.resolve("settings.properties"), List.of(lines));
    }

    private void edit(String key, String value) {
        ((JTextField) editor(key)).setText(value);
        frame.optionsTable.getCellEditor().stopCellEditing();
    }

    private Component editor(String key) {
        JTable table = frame.optionsTable;
        for (int row = 0; row < table.getRowCount(); row++) {
            if (table.getValueAt(row, 0).equals(key)) {
                table.editCellAt(row, 1);
                return table.getEditorComponent();
            }
        }
        throw new AssertionError("No option row " + key);
    }

    private String tickCell() {
        return ((JLabel) ((Container) frame.statusPanel.getComponent(0)).getComponent(1)).getText();
    }

    private static int probeRow(String id) {
        return ApiSmokeTest.getProbeEntries().stream().map(ApiSmokeTest.ProbeEntry::id).toList().indexOf(id) + 1;
    }

    private String console() {
        Container panel = (Container) frame.clientArea.getComponent(0);
        assertInstanceOf(ConsolePanel.class, panel);
        return find(panel, JTextArea.class).getText();
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container child) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Compiles one class against the program's classes into a jar whose Main-Class it is.
     */
    private Path jar(String name, String source) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src-" + name)).resolve(name + ".java");
        Files.writeString(src, source);
        Path classes = Files.createDirectories(dir.resolve("classes-" + name));
        String classPath = Path.of(BotScript.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", classPath, src.toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, name);
        Path jar = dir.resolve(name + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry(name + ".class"));
            out.write(Files.readAllBytes(classes.resolve(name + ".class")));
        }
        return jar;
    }

    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            AtomicBoolean met = new AtomicBoolean();
            SwingUtilities.invokeAndWait(() -> met.set(condition.getAsBoolean()));
            if (met.get()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Condition not met within 15 s" + (frame == null ? "" : frame.clientStateLabel.getText() + "\n" + frame.logArea.getText()));
    }
}
