package app.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.raldanor.api.BotScript;
import com.raldanor.api.ChatMessageEvent;
import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.ScriptState;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.debug.DebugOverlayType;
import com.raldanor.ui.DashboardFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

import stubs.UpdateServerStub;

class EvolveServerTest {
    static final Path STAND_IN = Path.of("stubs/evolve-client/evolve-client.jar").toAbsolutePath();
    static final DashboardFrame.ActivityLog log = new DashboardFrame.ActivityLog();
    static final String userDir = System.getProperty("user.dir");
    @TempDir
    static Path home;
    static UpdateServerStub downloads;
    static EvolveServer server;
    static JFrame dashboard;

    @BeforeAll
    static void launchFromAnOutdatedJar() throws Exception {
        System.setProperty("raldanor.home", home.toString());
        AuthService.setSession(new Session("tester", "token", Instant.now().plusSeconds(600), Set.of("script.run")));
        downloads = new UpdateServerStub(0, new byte[0], "1.0.0");
        downloads.serveClient(STAND_IN);
        Path jar = jarWithout("isDialogueOpen", home.resolve("client/evolve.jar"));
        server = new EvolveServer(profile("evolve", jar, "http://127.0.0.1:" + downloads.server.getAddress().getPort()
                + "/clients/evolve-client.jar"), log);
        SwingUtilities.invokeAndWait(() -> {
            dashboard = new JFrame("RaldaNor");
            dashboard.add(server.getPanel());
            dashboard.pack();
            dashboard.setVisible(true);
        });
        server.launch();
        await(60_000, () -> server.getState() == ServerRuntimeState.CONNECTED);
    }

    @AfterAll
    static void stop() {
        server.close();
        dashboard.dispose();
        downloads.server.stop(0);
        System.setProperty("user.dir", userDir);
        System.clearProperty("raldanor.home");
    }

    static ServerProfile profile(String id, Path jar, String downloadUrl) throws IOException {
        Map<String, String> settings = new HashMap<>(Map.of("client.jar", jar.toString(),
                "client.workingDirectory", Files.createDirectories(home.resolve(id + "-run")).toString()));
        if (downloadUrl != null) {
            settings.put("client.downloadUrl", downloadUrl);
        }
        return new ServerProfile(id, "Evolve", "RSPS_317", "127.0.0.1:43594", settings);
    }

    /** The stand-in jar with one method of com.client.Client left out. */
    static Path jarWithout(String method, Path target) throws IOException {
        return rewritten(target, node -> node.methods.removeIf(m -> m.name.equals(method)));
    }

    /** The stand-in jar with com.client.Client changed. */
    static Path rewritten(Path target, Consumer<ClassNode> change) throws IOException {
        Files.createDirectories(target.getParent());
        try (ZipFile jar = new ZipFile(STAND_IN.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(target))) {
            for (ZipEntry entry : jar.stream().toList()) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = jar.getInputStream(entry)) {
                    if (entry.getName().equals("com/client/Client.class")) {
                        ClassNode node = new ClassNode();
                        new ClassReader(in).accept(node, 0);
                        change.accept(node);
                        ClassWriter writer = new ClassWriter(0);
                        node.accept(writer);
                        out.write(writer.toByteArray());
                    } else {
                        in.transferTo(out);
                    }
                }
            }
        }
        return target;
    }

    static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; log: " + log.entries().stream().map(e -> e.level() + " " + e.message()).toList());
            }
            Thread.sleep(20);
        }
    }

    static List<String> recorded() throws IOException {
        Path calls = home.resolve("evolve-run/evolve-client-calls.log");
        return !Files.exists(calls) ? List.of()
                : Files.readAllLines(calls).stream().filter(line -> !line.startsWith("isDialogueOpen")).toList();
    }

    static Component find(Component root, String className) {
        if (root.getClass().getName().equals(className)) {
            return root;
        }
        if (root instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = find(child, className);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static BotAction action(ActionType type, String target, Object... attributes) {
        BotAction.Builder builder = BotAction.builder(type, target);
        for (int i = 0; i < attributes.length; i += 2) {
            builder.attribute((String) attributes[i], String.valueOf(attributes[i + 1]));
        }
        return builder.build();
    }

    @Test
    void launchUpdatesTheJarWritesTheHookFilesEmbedsTheWindowAndReadsTheWorld() throws Exception {
        assertEquals(-1L, Files.mismatch(STAND_IN, home.resolve("client/evolve.jar")));
        assertTrue(log.entries().stream().anyMatch(e -> e.message().startsWith("Client jar updated from http")));
        Path hooks = home.resolve("profiles/evolve/hooks");
        assertTrue(Files.readAllLines(hooks.resolve("hooks.properties")).contains("client.compatible=true"));
        assertTrue(Files.readString(hooks.resolve("hook-update.md")).contains("Required hooks valid: **true**"));
        Component view = find(server.getPanel(), "com.client.GameView");
        assertNotNull(view);
        assertTrue(view.isShowing());

        GameState state = server.getGameState();
        assertTrue(state.connected());
        assertEquals("Evolve Tester", state.playerName());
        assertEquals(82, state.realSkillLevels().get("HITPOINTS"));
        assertEquals(76, state.hitpoints());
        assertEquals(100, state.varps().get("SPECIAL_ATTACK_ENERGY"));
        assertEquals(1, state.varps().get("RIGOUR_UNLOCKED"));
        assertTrue(state.npcNames().containsAll(List.of("Trading Clerk", "Goblin")));
        assertTrue(state.inventoryNames().contains("Shark"));
        assertTrue(state.widgets().stream().anyMatch(w -> w.text().equals("The Bank of Evolve")));
    }

    @Test
    void chatThatArrivesAfterTheStartReachesARunningScript() throws Exception {
        List<ChatMessageEvent> heard = new CopyOnWriteArrayList<>();
        BotScript listener = new BotScript() {
            public ScriptManifest manifest() {
                return new ScriptManifest("chat", "Chat", "", Set.of("RSPS_317"));
            }

            public Map<String, String> defaultConfig() {
                return Map.of();
            }

            public ScriptConfiguration configuration() {
                return ScriptConfiguration.builder().build();
            }

            public void onStart(ScriptContext context) {
            }

            public ScriptLoopResult onLoop(ScriptContext context) {
                return ScriptLoopResult.afterMillis(100);
            }

            public void onChatMessage(ChatMessageEvent event) {
                heard.add(event);
            }
        };
        try (ScriptRunner runner = new ScriptRunner(log, () -> { }, null)) {
            runner.start(listener, server, Map.of());
            await(10_000, () -> heard.stream().anyMatch(e -> e.message().contains("the world is running")
                    || e.message().startsWith("Hello at cycle")));
        }
        assertTrue(heard.stream().noneMatch(e -> e.message().equals("Welcome to Evolve.")));
    }

    @Test
    void actionsReachTheClientWithTheArgumentsTheCodeBuilds() throws Exception {
        int before = recorded().size();
        List<BotAction> actions = List.of(
                action(ActionType.INTERACT_NPC, "Trading Clerk", "option", "Bank"),
                action(ActionType.INTERACT_PLAYER, "Stand-in Friend", "option", "Follow"),
                action(ActionType.INTERACT_OBJECT, "31858", "id", 31858),
                action(ActionType.INTERACT_GROUND_ITEM, "Coins", "option", "Take"),
                action(ActionType.INTERACT_ITEM, "Shark", "option", "Eat"),
                action(ActionType.USE_ITEM, "Ring of recoil"),
                action(ActionType.INTERACT_WIDGET, "Close", "widgetId", 5384, "option", 1),
                action(ActionType.ITEM_ON_ITEM, "Bones on Shark", "primaryName", "Bones", "secondaryName", "Shark"),
                action(ActionType.ITEM_ON_NPC, "Goblin", "itemName", "Bones"),
                action(ActionType.ITEM_ON_OBJECT, "1276", "itemName", "Bones", "objectId", 1276),
                action(ActionType.MENU_ACTION, "smoke", "identifier", 7, "opcode", 1000, "param0", 1, "param1", 2,
                        "option", "Examine"),
                action(ActionType.TOGGLE_PRAYER, "Protect from Melee"),
                action(ActionType.TOGGLE_PRAYER, "id:5621"),
                action(ActionType.TOGGLE_PRAYER, "Rigour"),
                action(ActionType.MOVE_TO, "altar", "x", 3096, "y", 3495),
                action(ActionType.BANK_WITHDRAW_X, "Shark", "itemId", 385, "amount", 7));
        for (BotAction action : actions) {
            assertTrue(server.performAction(action).accepted(), action.toString());
        }
        await(5_000, () -> {
            try {
                return recorded().contains("amount entered: 7");
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(List.of(
                "doAction(0, 0, 0, 412, 1, -1, \"Bank\", \"Trading Clerk\", -1, -1)",
                "doAction(0, 0, 0, 561, 2, -1, \"Follow\", \"Stand-in Friend\", -1, -1)",
                "doAction(0, 55, 54, 502, 31858, -1, \"First\", \"31858\", -1, -1)",
                "doAction(0, 53, 51, 234, 995, -1, \"Take\", \"Coins\", -1, -1)",
                "doAction(0, 1, 3214, 74, 385, -1, \"Eat\", \"Shark\", -1, -1)",
                "doAction(0, 0, 3214, 447, 2550, -1, \"Use\", \"Ring of recoil\", -1, -1)",
                "doAction(0, -1, 5384, 315, 1, -1, \"Op1\", \"Close\", -1, -1)",
                "doAction(0, 4, 3214, 447, 526, -1, \"Use\", \"Bones\", -1, -1)",
                "doAction(0, 1, 3214, 870, 385, 526, \"Use\", \"Bones on Shark\", -1, -1)",
                "doAction(0, 4, 3214, 447, 526, -1, \"Use\", \"Bones\", -1, -1)",
                "doAction(0, 0, 0, 582, 2, 526, \"Use\", \"Goblin\", -1, -1)",
                "doAction(0, 4, 3214, 447, 526, -1, \"Use\", \"Bones\", -1, -1)",
                "doAction(0, 56, 49, 62, 1276, 526, \"Use\", \"1276\", -1, -1)",
                "doAction(0, 1, 2, 1000, 7, -1, \"Examine\", \"smoke\", -1, -1)",
                "doAction(0, 0, 5623, 169, 0, -1, \"Activate\", \"Protect from Melee\", -1, -1)",
                "doAction(0, 0, 5621, 169, 0, -1, \"Activate\", \"id:5621\", -1, -1)",
                "doAction(0, 0, 19829, 169, 0, -1, \"Activate\", \"Rigour\", -1, -1)",
                "doWalkTo(2, 52, 52, 0, 0, 0, 0, 0, 54, false, 55) -> false",
                "doWalkTo(2, 52, 52, 0, 1, 0, 1, 0, 54, false, 55) -> true",
                "doAction(0, 1, 5382, 53, 385, -1, \"Withdraw-X\", \"Shark\", -1, -1)",
                "amount entered: 7"), recorded().subList(before, recorded().size()));
    }

    @Test
    void apiSmokeTestFailsNoProbe() throws Exception {
        ApiSmokeTest script = new ApiSmokeTest();
        Map<String, String> config = new LinkedHashMap<>(script.defaultConfig());
        config.put("mode", "safeActions");
        config.put("outputPath", home.resolve("smoke-{server}.txt").toString());
        // game.getTick compares two reads a few milliseconds apart; starting just after a game tick
        // keeps the next one out of that window.
        long tick = server.getGameState().tick();
        await(2_000, () -> server.getGameState().tick() != tick);
        try (ScriptRunner runner = new ScriptRunner(log, () -> { }, null)) {
            runner.start(script, server, config);
            await(30_000, () -> runner.state == ScriptState.STOPPED);
            assertEquals("API smoke test complete", runner.stopReason);
        }
        List<String> report = Files.readAllLines(home.resolve("smoke-evolve.txt"));
        assertEquals(List.of(), report.stream().filter(line -> line.startsWith("FAIL")).toList(), String.join("\n", report));
        assertTrue(report.contains("PASS actions.npc - npc action queued: Bank slot=1 opcode=412 -> Trading Clerk[1]"),
                String.join("\n", report));
    }

    /** The debug overlays registered in the client that the server embeds. */
    static List<?> overlays(EvolveServer embedding) throws ReflectiveOperationException {
        ClassLoader loader = find(embedding.getPanel(), "com.client.GameView").getClass().getClassLoader();
        Object injector = Class.forName("net.runelite.client.RuneLite", true, loader).getMethod("getInjector").invoke(null);
        Class<?> managerType = Class.forName("net.runelite.client.ui.overlay.OverlayManager", true, loader);
        return (List<?>) managerType.getMethod("getOverlays")
                .invoke(injector.getClass().getMethod("getInstance", Class.class).invoke(injector, managerType));
    }

    @Test
    void overlayKeysAndSpritesGoThroughTheClient() throws Exception {
        ClassLoader loader = find(server.getPanel(), "com.client.GameView").getClass().getClassLoader();
        Object client = Class.forName("com.client.Client", true, loader).getField("instance").get(null);
        assertEquals(1, overlays(server).size());
        assertTrue(server.performAction(action(ActionType.DEBUG_OVERLAY, "npcs")).accepted());

        BaseHookAdapter adapter = new ClientHookAdapter(loader, client, Map.of());
        List<String> npcs = new ArrayList<>();
        for (BaseHookAdapter.Entity npc : adapter.entities(DebugOverlayType.NPCS)) {
            npcs.add(npc.name());
            assertNotNull(adapter.tileOutline(npc.location()));
        }
        assertEquals(List.of("Trading Clerk", "Goblin"), npcs);
        assertEquals(adapter.localLocation(), server.getGameState().location());

        assertTrue(server.performAction(action(ActionType.KEYBOARD, "type", "text", "hello", "sendEnter", true)).accepted());
        await(5_000, () -> {
            try {
                return recorded().contains("typed: hello");
            } catch (IOException e) {
                return false;
            }
        });
        assertEquals(32, server.loadSprite(995, 2).orElseThrow().getWidth());
        assertFalse(server.loadSprite(1, 1).isPresent());
    }

    @Test
    void theOverlayDrawsThroughAGetterThatTheHookAnalysisFoundUnderAnotherName() throws Exception {
        Path jar = rewritten(home.resolve("renamed.jar"), node -> node.methods.stream()
                .filter(m -> m.name.equals("getLocalPlayer")).forEach(m -> m.name = "a1"));
        EvolveServer renamed = new EvolveServer(profile("renamed", jar, null), new DashboardFrame.ActivityLog());
        JFrame frame = new JFrame("RaldaNor");
        SwingUtilities.invokeAndWait(() -> {
            frame.add(renamed.getPanel());
            frame.pack();
            frame.setVisible(true);
        });
        try {
            renamed.launch();
            await(30_000, () -> renamed.getState() == ServerRuntimeState.CONNECTED);
            assertTrue(Files.readString(home.resolve("profiles/renamed/hooks/hooks.properties")).contains("=a1"));
            for (String type : List.of("npcs", "players")) {
                assertTrue(renamed.performAction(action(ActionType.DEBUG_OVERLAY, "off")).accepted());
                assertTrue(renamed.performAction(action(ActionType.DEBUG_OVERLAY, type)).accepted());
                BufferedImage image = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB);
                Object overlay = overlays(renamed).get(0);
                overlay.getClass().getMethod("render", Graphics2D.class).invoke(overlay, image.createGraphics());
                assertTrue(Arrays.stream(image.getRGB(0, 0, 765, 503, null, 0, 765)).anyMatch(pixel -> pixel != 0), type);
            }
        } finally {
            renamed.close();
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void aJarWithoutARequiredHookIsRefusedBeforeItIsLoaded() throws Exception {
        DashboardFrame.ActivityLog own = new DashboardFrame.ActivityLog();
        EvolveServer broken = new EvolveServer(profile("broken", jarWithout("doWalkTo", home.resolve("broken.jar")), null),
                own);
        broken.launch();
        assertEquals(ServerRuntimeState.ERROR, broken.getState());
        assertTrue(Files.readString(home.resolve("profiles/broken/hooks/hook-update.md"))
                .contains("- `actions.walk`: no member matches descriptor (IIIIIIIIIZI)Z"));
        assertTrue(own.entries().get(0).message().startsWith("Failed to update or validate Evolve client"));
        assertFalse(broken.launched);
    }

    @Test
    void anUnreachableDownloadKeepsAPresentJarAndFailsWithoutOne() throws Exception {
        String nowhere = "http://127.0.0.1:1/evolve-client.jar";
        List<String> info = new ArrayList<>();
        Path present = Files.copy(STAND_IN, home.resolve("present.jar"));
        new ClientUpdater(profile("kept", present, nowhere), info::add, status -> { }).update(present, home);
        assertEquals(-1L, Files.mismatch(STAND_IN, present));
        assertTrue(info.get(0).endsWith("; using the present jar " + present + "."), info.toString());

        Path missing = home.resolve("missing/evolve.jar");
        IOException refused = assertThrows(IOException.class, () -> new ClientUpdater(profile("gone", missing, nowhere),
                info::add, status -> { }).update(missing, home.resolve("gone-run")));
        assertTrue(refused.getMessage().startsWith("No client jar at " + missing + " and the client download"));
        DashboardFrame.ActivityLog own = new DashboardFrame.ActivityLog();
        EvolveServer gone = new EvolveServer(profile("gone", missing, nowhere), own);
        gone.launch();
        assertEquals(ServerRuntimeState.ERROR, gone.getState());
        assertEquals(refused.getMessage(), own.entries().get(0).error().getMessage());
    }
}
