package app.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.api.ScriptState;
import com.raldanor.api.TestWorld;
import com.raldanor.core.GameWidget;
import com.raldanor.ui.DashboardFrame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiSmokeTestTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void signIn() {
        AuthService.setSession(new Session("tester", "token-1", Instant.now().plusSeconds(600), Set.of("script.run")));
    }

    private TestWorld run(List<GameWidget> widgets, String... settings) throws Exception {
        ApiSmokeTest script = new ApiSmokeTest();
        Map<String, String> config = new LinkedHashMap<>(script.defaultConfig());
        config.put("outputPath", dir.resolve("smoke-{server}.txt").toString());
        for (int i = 0; i < settings.length; i += 2) {
            config.put(settings[i], settings[i + 1]);
        }
        TestWorld world = new TestWorld(TestWorld.state(widgets), config);
        script.onStart(world);
        script.onLoop(world);
        assertTrue(world.log.contains("stop: API smoke test complete"));
        return world;
    }

    @Test
    void readOnlyRunByScriptRunnerOnTheSimulatedClientRunsToTheEnd() throws Exception {
        DashboardFrame.ActivityLog log = new DashboardFrame.ActivityLog();
        SimulatedClient client = new SimulatedClient(ScriptRunnerTest.SIMULATED, log);
        client.launch();
        ApiSmokeTest script = new ApiSmokeTest();
        Map<String, String> config = new LinkedHashMap<>(script.defaultConfig());
        config.put("outputPath", dir.resolve("smoke-{server}.txt").toString());
        try (ScriptRunner runner = new ScriptRunner(log, () -> { }, null)) {
            runner.start(script, client, config);
            ScriptRunnerTest.await(() -> runner.state == ScriptState.STOPPED);
            assertEquals("API smoke test complete", runner.stopReason);
        }
        List<String> report = Files.readAllLines(dir.resolve("smoke-simulated.txt"));
        assertTrue(report.stream().noneMatch(line -> line.startsWith("FAIL")), String.join("\n", report));
        assertTrue(report.containsAll(List.of("PASS pathing.getRunEnergy - 100", "PASS pathing.isRunEnabled - true",
                "PASS combat.isRetaliating - true", "PASS combat.isPoisoned - true", "PASS bank.isOpen - true",
                "PASS trade.getYourTradeValue - 250", "PASS trade.query(theirs) - count=0", "PASS shop.query - count=1",
                "PASS teleporter.isOpen - true", "PASS antiBan.getStaff - 1", "PASS npcs.getNearbyPlayerCount - 1",
                "PASS user.getUsername - tester", "SKIP actions.safeActions - mode is readOnly")), String.join("\n", report));
        assertTrue(log.entries().stream().noneMatch(entry -> entry.message().startsWith("Simulated action")));
    }

    @Test
    void readOnlyWithoutWidgetsSkipsWhatOnlyWidgetsShow() throws Exception {
        List<String> bare = Files.readAllLines(Path.of(run(List.of()).log.stream()
                .filter(line -> line.startsWith("API smoke report: ")).findFirst().orElseThrow().substring(18)));
        assertTrue(bare.stream().noneMatch(line -> line.startsWith("FAIL")), String.join("\n", bare));
        assertTrue(bare.contains("SKIP bank.isOpen - no widget snapshot; widget-backed result would be default-only"));
    }

    @Test
    void safeActionsSendTheActionsTheClientsRead() throws Exception {
        TestWorld world = run(TestWorld.WIDGETS, "mode", "safeActions", "npcName", "Banker", "npcAction", "Talk-to",
                "objectId", "2213", "objectAction", "Bank", "itemId", "385", "itemAction", "Eat",
                "allowInvokeActions", "true", "allowPlayerActions", "true", "allowKeyboardActions", "true",
                "allowMovementActions", "true");
        assertEquals(List.of(
                "MENU_ACTION API smoke {identifier=0, opcode=0, param0=0, param1=0, option=Examine}",
                "INTERACT_NPC Banker {index=1, id=494, option=Talk-to}",
                "INTERACT_OBJECT Bank booth {id=2213, x=3090, y=3515, plane=0, option=Bank}",
                "INTERACT_ITEM Shark {option=Eat, slot=0, id=385}",
                "INTERACT_GROUND_ITEM Coins {id=995, x=3091, y=3510, plane=0, option=Take}",
                "INTERACT_PLAYER Mod Archie {index=1, id=1, option=Follow}",
                "KEYBOARD space {event=space}",
                "MOVE_TO 3091,3510,0 {x=3091, y=3510, plane=0}"), world.actions());
    }

    @Test
    void riskyActionsAndSwitchedOffGroupsSendNothing() throws Exception {
        TestWorld world = run(TestWorld.WIDGETS, "mode", "safeActions", "npcName", "Rock Crab", "npcAction", "Attack",
                "objectId", "2213", "objectAction", "Bank", "groundItemAction", "Destroy");
        assertEquals(List.of("INTERACT_OBJECT Bank booth {id=2213, x=3090, y=3515, plane=0, option=Bank}"),
                world.actions());
        assertTrue(world.log.containsAll(List.of("SKIP actions.npc - blocked risky action: Attack",
                "SKIP actions.groundItem - blocked risky action: Destroy",
                "SKIP actions.player - allowPlayerActions=false", "SKIP actions.api.invoke - allowInvokeActions=false",
                "SKIP actions.keyboard.space - allowKeyboardActions=false",
                "SKIP actions.pathing.walkToTile - allowMovementActions=false")), String.join("\n", world.log));

        TestWorld allowed = run(TestWorld.WIDGETS, "mode", "safeActions", "npcName", "Rock Crab",
                "npcAction", "Attack", "objectId", "0", "groundItemId", "0", "allowRiskyActions", "true");
        assertEquals(List.of("INTERACT_NPC Rock Crab {index=0, id=1265, option=Attack}"), allowed.actions());
    }

    @Test
    void singleActionProbeClicksTheSpecialAttackBar() throws Exception {
        // The default ground item (coins) lies on the tile: a single probe leaves it there.
        TestWorld world = run(TestWorld.WIDGETS, "probe", "actions.combat.special");
        assertEquals(List.of("INTERACT_WIDGET Special Attack {widgetId=524288, index=0, option=1, optionText=Toggle}"),
                world.actions());
        assertTrue(world.log.contains("API probe summary: actions.combat.special: pass=1 skip=0 fail=0"),
                String.join("\n", world.log));

        TestWorld space = run(TestWorld.WIDGETS, "probe", "actions.keyboard.space");
        assertEquals(List.of(), space.actions());
        assertTrue(space.log.contains("API probe summary: actions.keyboard.space: pass=0 skip=1 fail=0"),
                String.join("\n", space.log));
    }
}
