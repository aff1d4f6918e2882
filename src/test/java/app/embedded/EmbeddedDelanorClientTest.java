package app.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.api.ScriptState;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.protocol.ServerOpcodeTable;
import com.raldanor.servers.delanor.protocol.DelanorOpcodes;
import com.raldanor.ui.DashboardFrame;
import com.raldanor.ui.RaldaNorApplication;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmbeddedDelanorClientTest {
    private static final Path jar = Path.of("stubs/delanor-client/delanor-client.jar");
    private final DashboardFrame.ActivityLog log = new DashboardFrame.ActivityLog();
    @TempDir
    Path workingDirectory;

    @BeforeAll
    static void signIn() {
        AuthService.setSession(new Session("tester", "token-1", Instant.now().plusSeconds(600), Set.of("script.run")));
    }

    @Test
    void embedsTheClientShowsItsWorldAndSendsActionsToDoAction() throws Exception {
        // The program installs FlatLaf with its UI delegates set as defaults above any look and feel.
        RaldaNorApplication.installLookAndFeel();
        LookAndFeel dashboardLook = UIManager.getLookAndFeel();
        Object dashboardLoader = UIManager.get("ClassLoader");
        String userDir = System.getProperty("user.dir");
        EmbeddedDelanorClient client = client(jar, workingDirectory);
        client.setClientProfile(new ClientProfile("alt", workingDirectory.resolve("profiles")));
        JFrame dashboard = new JFrame("RaldaNor");
        SwingUtilities.invokeAndWait(() -> {
            dashboard.add(client.getPanel());
            dashboard.pack();
            dashboard.setVisible(true);
        });
        try {
            client.launch();
            GameState first = await(() -> {
                GameState state = client.getGameState();
                return client.getState() == ServerRuntimeState.CONNECTED && !state.npcs().isEmpty() ? state : null;
            });
            assertEquals("Aldric", first.playerName());
            assertTrue(messages().contains("Using client profile alt."));
            JFrame clientFrame = await(() -> client.clientFrame);
            Canvas canvas = await(() -> find(client.getPanel(), Canvas.class));
            assertFalse(clientFrame.isVisible());
            assertSame(dashboard, SwingUtilities.getWindowAncestor(canvas));
            GameNpc goblin = goblin(first);
            await(() -> goblin.equals(goblin(client.getGameState())) ? null : true);

            ServerOpcodeTable opcodes = DelanorOpcodes.OPCODES;
            int inventory = opcodes.inventoryInterfaceId();
            assertReaches(client, action(ActionType.INTERACT_NPC, "Goblin", "option", "Attack"),
                    "doAction(0, 0, 0, " + opcodes.npcOptionOpcodes()[1] + ", 1, -1, \"Attack\", \"Goblin\", -1, -1)");
            assertReaches(client, action(ActionType.INTERACT_OBJECT, "Altar"),
                    "doAction(0, 13, 13, " + opcodes.objectOptionOpcodes()[0] + ", 31858, -1, \"First\", \"Altar\", -1, -1)");
            assertReaches(client, action(ActionType.INTERACT_ITEM, "Ring of recoil", "option", "Wear"),
                    "doAction(0, 1, " + inventory + ", " + opcodes.itemOptionOpcodes()[1] + ", 2550, -1, \"Wear\", \"Ring of recoil\", -1, -1)");
            assertReaches(client, action(ActionType.ITEM_ON_NPC, "Goblin", "itemName", "Bread"),
                    "doAction(0, 2, " + inventory + ", " + opcodes.itemUseOpcode() + ", 2309, -1, \"Use\", \"Bread\", -1, -1)",
                    "doAction(0, 0, 0, " + opcodes.itemOnNpcOpcode() + ", 1, 2309, \"Use\", \"Goblin\", -1, -1)");
            assertReaches(client, action(ActionType.ITEM_ON_OBJECT, "Altar", "itemName", "Bread"),
                    "doAction(0, 2, " + inventory + ", " + opcodes.itemUseOpcode() + ", 2309, -1, \"Use\", \"Bread\", -1, -1)",
                    "doAction(0, 13, 13, " + opcodes.itemOnObjectOpcode() + ", 31858, 2309, \"Use\", \"Altar\", -1, -1)");
            assertReaches(client, action(ActionType.MENU_ACTION, "Altar", "identifier", "31858", "opcode", "1002",
                    "param0", "13", "param1", "13", "option", "Examine"),
                    "doAction(0, 13, 13, 1002, 31858, -1, \"Examine\", \"Altar\", -1, -1)");

            ActionResult lacking = client.performAction(action(ActionType.INTERACT_NPC, "Goblin", "option", "Pickpocket"));
            assertFalse(lacking.accepted(), lacking.message());
            assertReaches(client, action(ActionType.KEYBOARD, "type", "event", "type", "text", "hi", "sendEnter", "true"));
            await(() -> recorded().contains("chat \"hi\"") ? true : null);
            assertEquals(32, client.loadSprite(995, 1).orElseThrow().getWidth());

            ApiSmokeTest smoke = new ApiSmokeTest();
            Map<String, String> config = new HashMap<>(smoke.defaultConfig());
            config.putAll(Map.of("mode", "safeActions", "allowPlayerActions", "true",
                    "outputPath", workingDirectory.resolve("smoke.txt").toString()));
            int before = recorded().size();
            try (ScriptRunner runner = new ScriptRunner(log, () -> { }, null)) {
                runner.start(smoke, client, config);
                await(() -> runner.state == ScriptState.STOPPED ? true : null);
            }
            assertEquals(List.of("\"Bank\", \"Trading Clerk\"", "\"First\", \"Altar\"", "\"Wear\", \"Ring of recoil\"",
                    "\"Take\", \"Coins\"", "\"Follow\", \"Tester\""), recorded().subList(before, recorded().size()).stream()
                    .map(call -> call.substring(call.indexOf('"'), call.lastIndexOf(", -1, -1)"))).toList());
            assertEquals(List.of(), Files.readAllLines(workingDirectory.resolve("smoke.txt")).stream()
                    .filter(line -> line.startsWith("FAIL")).toList());

            // With no player left in view (logged out) the client no longer counts as connected.
            Field hooks = EmbeddedDelanorClient.class.getDeclaredField("hooks");
            hooks.setAccessible(true);
            Object world = ((EmbeddedDelanorClient.ClientHooks) hooks.get(client)).client;
            for (String name : List.of("players", "localPlayer")) {
                Field field = world.getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(world, name.equals("players") ? List.of() : null);
            }
            assertFalse(client.getGameState().connected());
            assertEquals(ServerRuntimeState.RUNNING, client.getState());

            // A second launch after a stop embeds the new client window, not the disposed one.
            client.stop();
            client.launch();
            GameState second = await(() -> {
                GameState state = client.getGameState();
                return client.getState() == ServerRuntimeState.CONNECTED && !state.npcs().isEmpty() ? state : null;
            });
            assertTrue(clientFrame != client.clientFrame && client.clientFrame.isDisplayable());
            Canvas relaunched = await(() -> find(client.getPanel(), Canvas.class));
            assertTrue(relaunched != canvas);
            assertSame(dashboard, SwingUtilities.getWindowAncestor(relaunched));
            await(() -> goblin(second).equals(goblin(client.getGameState())) ? null : true);
        } finally {
            client.stop();
            SwingUtilities.invokeAndWait(dashboard::dispose);
            System.setProperty("user.dir", userDir);
        }
        assertEquals(ServerRuntimeState.STOPPED, client.getState());
        await(() -> Arrays.stream(Frame.getFrames())
                .noneMatch(frame -> frame.isDisplayable() && frame.getTitle().contains("Delanor")) ? true : null);
        assertSame(dashboardLook, UIManager.getLookAndFeel());
        assertSame(dashboardLoader, UIManager.get("ClassLoader"));
    }

    @Test
    void aMissingJarOrWorkingDirectoryEndsInTheErrorState() throws Exception {
        EmbeddedDelanorClient missingJar = client(workingDirectory.resolve("missing.jar"), workingDirectory);
        missingJar.launch();
        EmbeddedDelanorClient missingDirectory = client(jar, workingDirectory.resolve("missing"));
        missingDirectory.launch();

        assertEquals(ServerRuntimeState.ERROR, missingJar.getState());
        assertEquals(ServerRuntimeState.ERROR, missingDirectory.getState());
        assertEquals(List.of("Delanor client jar is missing: " + workingDirectory.resolve("missing.jar"),
                "Delanor working directory is missing: " + workingDirectory.resolve("missing")), messages());
        // The client area shows the reason as well.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(messages().get(0), find(missingJar.getPanel(), JLabel.class).getText());
    }

    private EmbeddedDelanorClient client(Path clientJar, Path directory) {
        Map<String, String> properties = new HashMap<>();
        properties.put("client.jar", clientJar.toString());
        properties.put("client.workingDirectory", directory.toString());
        return new EmbeddedDelanorClient(new ServerProfile("delanor", "Delanor", "RSPS_317", "127.0.0.1:43594", properties), log);
    }

    private static BotAction action(ActionType type, String target, String... attributes) {
        BotAction.Builder builder = BotAction.builder(type, target);
        for (int i = 0; i < attributes.length; i += 2) {
            builder.attribute(attributes[i], attributes[i + 1]);
        }
        return builder.build();
    }

    private void assertReaches(EmbeddedDelanorClient client, BotAction action, String... calls) {
        int before = recorded().size();
        ActionResult result = client.performAction(action);
        assertTrue(result.accepted(), result.message());
        assertEquals(List.of(calls), recorded().subList(before, before + calls.length));
    }

    private List<String> recorded() {
        Path file = workingDirectory.resolve("delanor-actions.log");
        try {
            return Files.exists(file) ? Files.readAllLines(file) : List.of();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private List<String> messages() {
        List<String> messages = new ArrayList<>();
        log.entries().forEach(entry -> messages.add(entry.message()));
        return messages;
    }

    private static GameNpc goblin(GameState state) {
        return state.npcs().stream().filter(npc -> npc.name().equals("Goblin")).findFirst().orElseThrow();
    }

    private static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        if (component instanceof java.awt.Container container) {
            for (Component child : container.getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            T value = condition.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }
}
