/*
 * Runs a one-shot check of the bot API against the live client and records a PASS, SKIP or FAIL
 * result for each named probe. The host calls onLoop. The first call builds a ProbeRunner, which
 * refreshes the game state snapshot and compares API accessors against that snapshot section by
 * section, then asks the host to stop the script. Interaction probes run only in safeActions mode
 * or when a single actions.* probe is named, and each one is further gated by allow* flags and a
 * risky-word filter. When one probe id is configured, results for every other name are dropped,
 * and an id that never gets recorded is reported as a FAIL. Results go to the log and, on full
 * runs, to a report file whose name is made unique.
 */
package app.embedded;

import com.raldanor.api.BotScript;
import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptManifest;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.game.Bank;
import com.raldanor.api.game.Combat;
import com.raldanor.api.game.Magic;
import com.raldanor.api.game.Skills;
import com.raldanor.api.wrappers.GameObject;
import com.raldanor.api.wrappers.GroundItem;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.api.wrappers.Player;
import com.raldanor.api.wrappers.Tile;
import com.raldanor.api.wrappers.Widget;
import com.raldanor.core.ActionResult;
import com.raldanor.core.GameState;
import com.raldanor.core.WorldPoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runtime smoke test for the bot API surface.
 *
 * Read-only checks run by default; interaction checks only run in safeActions mode
 * or when a single actions.* probe is selected.
 */
public final class ApiSmokeTest implements BotScript {
    /**
     * Printed in the start line of every run, both full runs and single-probe runs, next to the
     * server id.
     */
    private static final String API_CONTRACT_VERSION = "2026-07-08.3";
    /**
     * Second-resolution stamp in the JVM's default zone that fills the {timestamp} placeholder of
     * outputPath. Two full runs in the same second produce the same name, and uniqueReportPath
     * then adds a numeric suffix.
     */
    static final DateTimeFormatter REPORT_TIMESTAMP = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault());
    /**
     * Matched as substrings of the normalized action text in isActionAllowed, not as whole words.
     * "Attack" and "Drop-all" are therefore blocked, and so is any action that merely contains one
     * of these words.
     */
    static final Set<String> RISKY_ACTION_WORDS = Set.of(
            "attack",
            "duel",
            "challenge",
            "trade",
            "trade with",
            "stake",
            "drop",
            "destroy",
            "break",
            "release",
            "discard");
    /**
     * Names registered as options in configuration(). The "probe" key and the probeStatus.* keys
     * appear in defaultConfig but are not listed here.
     */
    private static final List<String> CONFIG_OPTION_NAMES = List.of(
            "mode",
            "outputPath",
            "writeReport",
            "logPassed",
            "objectId",
            "objectAction",
            "npcName",
            "npcAction",
            "itemId",
            "itemAction",
            "groundItemId",
            "groundItemAction",
            "playerAction",
            "invokeIdentifier",
            "invokeOpcode",
            "invokeParam0",
            "invokeParam1",
            "invokeOption",
            "invokeTarget",
            "keyboardText",
            "chatMessage",
            "prayerName",
            "teleportCategory",
            "teleportName",
            "allowPlayerActions",
            "allowDropActions",
            "allowKeyboardActions",
            "allowMovementActions",
            "allowInvokeActions",
            "allowRiskyActions");
    /**
     * Every probe id the runner can record, grouped by API area. The boolean is true for
     * interaction probes. Single-probe filtering compares these ids to the names passed to record
     * by exact string equality, so the two must stay spelled identically. A configured id that no
     * code path records ends as the "unknown API smoke probe" FAIL.
     */
    private static final List<ProbeEntry> PROBE_ENTRIES = List.of(
            entry("api", "api.context", false),
            entry("api", "api.state", false),
            entry("api", "api.refreshState", false),
            entry("game", "game.isConnected", false),
            entry("game", "game.getPlayerName", false),
            entry("game", "game.getLocation", false),
            entry("game", "game.getTick", false),
            entry("game", "game.getLocalPlayer", false),
            entry("inventory", "inventory.query", false),
            entry("inventory", "inventory.size", false),
            entry("inventory", "inventory.getEmptySlots", false),
            entry("inventory", "inventory.isEmpty", false),
            entry("inventory", "inventory.isFull", false),
            entry("inventory", "inventory.contains(predicate)", false),
            entry("inventory", "inventory.getItem(id)", false),
            entry("inventory", "inventory.getItem(name)", false),
            entry("inventory", "inventory.contains(id)", false),
            entry("inventory", "inventory.contains(name)", false),
            entry("inventory", "inventory.getCount(id)", false),
            entry("inventory", "item.wrapper.fields", false),
            entry("equipment", "equipment.getPlayerWeaponType", false),
            entry("equipment", "equipment.hasLoadoutItem", false),
            entry("players", "players.query", false),
            entry("players", "players.getLocal", false),
            entry("players", "players.distanceTo(location)", false),
            entry("players", "player.wrapper.fields", false),
            entry("npcs", "npcs.query", false),
            entry("npcs", "npcs.nearest(name)", false),
            entry("npcs", "npcs.hasLOS", false),
            entry("npcs", "npcs.getNearbyPlayerCount", false),
            entry("npcs", "npc.wrapper.fields", false),
            entry("npcs", "npcs.snapshot.size", false),
            entry("objects", "gameObjects.query", false),
            entry("objects", "gameObjects.nearest(id)", false),
            entry("objects", "gameObjects.findTileObject", false),
            entry("objects", "gameObjects.objectIdEquals", false),
            entry("objects", "gameObjects.checkImpostorIds", false),
            entry("objects", "object.wrapper.fields", false),
            entry("objects", "objects.snapshot.size", false),
            entry("groundItems", "groundItems.query", false),
            entry("groundItems", "groundItems.LOOT_LIST", false),
            entry("groundItems", "groundItems.nearest(name)", false),
            entry("groundItems", "groundItem.wrapper.fields", false),
            entry("groundItems", "groundItems.snapshot.size", false),
            entry("tiles", "tiles.getAt(location)", false),
            entry("tiles", "tile.wrapper.fields", false),
            entry("tiles", "tiles.query", false),
            entry("tiles", "tiles.query.within", false),
            entry("tiles", "tiles.query.walkable", false),
            entry("tiles", "tiles.snapshot.size", false),
            entry("pathing", "pathing.getLocation", false),
            entry("pathing", "pathing.distanceTo(location)", false),
            entry("pathing", "pathing.isMoving", false),
            entry("pathing", "pathing.getRunEnergy", false),
            entry("pathing", "pathing.isRunEnabled", false),
            entry("pathing", "pathing.walkable(location)", false),
            entry("graphics", "graphicsObjects.query", false),
            entry("graphics", "graphicsObjects.snapshot.size", false),
            entry("graphics", "projectiles.snapshot.available", false),
            entry("widgets", "widgets.PACK", false),
            entry("widgets", "widgets.TO_GROUP", false),
            entry("widgets", "widgets.TO_CHILD", false),
            entry("widgets", "widgets.query", false),
            entry("widgets", "widgets.getWidget(id)", false),
            entry("widgets", "widgets.getWidget(group,child)", false),
            entry("widgets", "widgets.isUsable", false),
            entry("widgets", "widgets.getItems", false),
            entry("widgets", "widget.wrapper.fields", false),
            entry("widgets", "widgets.snapshot.size", false),
            entry("skills", "skills.getCurrentLevel", false),
            entry("skills", "skills.getBoostedLevel", false),
            entry("skills", "skills.getRealLevel", false),
            entry("skills", "skills.getLevel", false),
            entry("skills", "skills.getExperience", false),
            entry("skills", "skills.getTotalLevel", false),
            entry("skills", "skills.getHighestCombatSkill", false),
            entry("skills", "skills.shouldBoost", false),
            entry("skills", "skills.snapshot.maps", false),
            entry("combat", "combat.getCurrentHealth", false),
            entry("combat", "combat.getMaxHealth", false),
            entry("combat", "combat.getMissingHealth", false),
            entry("combat", "combat.getHealthPercent", false),
            entry("combat", "combat.inCombat", false),
            entry("combat", "combat.getAttackableNPC(name)", false),
            entry("combat", "combat.isSpecEnabled", false),
            entry("combat", "combat.specialEnabled", false),
            entry("combat", "combat.getSpecEnergy", false),
            entry("combat", "combat.getAttackStyle", false),
            entry("combat", "combat.isRetaliating", false),
            entry("combat", "combat.isPoisoned", false),
            entry("combat", "combat.isVenomed", false),
            entry("combat", "combat.isAntifired", false),
            entry("combat", "combat.isSuperAntifired", false),
            entry("combat", "combat.vitals.snapshot", false),
            entry("bank", "bank.getClosestBank", false),
            entry("bank", "bank.bankDistance", false),
            entry("bank", "bank.isOpen", false),
            entry("bank", "bank.isDepositBoxOpen", false),
            entry("bank", "bank.isNotedWithdrawMode", false),
            entry("bank", "bank.currentTab", false),
            entry("bank", "bank.getTabs", false),
            entry("bank", "bank.getOccupiedSlots", false),
            entry("bank", "bank.getFreeSlots", false),
            entry("bank", "bank.getCapacity", false),
            entry("bank", "bank.inventory", false),
            entry("bank", "bank.depositBox", false),
            entry("shop", "shop.isOpen", false),
            entry("shop", "shop.query", false),
            entry("trade", "trade.isOpen", false),
            entry("trade", "trade.getTradeState", false),
            entry("trade", "trade.getYourTradeValue", false),
            entry("trade", "trade.getTheirTradeValue", false),
            entry("trade", "trade.waitingForYou", false),
            entry("trade", "trade.waitingForThem", false),
            entry("trade", "trade.hasActiveTradeRequest", false),
            entry("trade", "trade.query(yours)", false),
            entry("trade", "trade.query(theirs)", false),
            entry("trade", "trade.onChatMessage", false),
            entry("tradingPost", "tradingPost.isOpen", false),
            entry("tradingPost", "tradingPost.query", false),
            entry("tradingPost", "tradingPost.pendingPurchase", false),
            entry("magic", "magic.isAutoCasting", false),
            entry("magic", "magic.isSpellSelected", false),
            entry("prayer", "prayer.getPoints", false),
            entry("prayer", "prayer.getMaxPoints", false),
            entry("prayer", "prayer.isEnabled", false),
            entry("teleporter", "teleporter.isOpen", false),
            entry("user", "user.getUsername", false),
            entry("user", "user.getToken", false),
            entry("user", "user.getHWID", false),
            entry("user", "user.isAuthenticated", false),
            entry("antiBan", "antiBan.getStaff", false),
            entry("antiBan", "antiBan.isStaffMember", false),
            entry("antiBan", "antiBan.nearbyStaff", false),
            entry("antiBan", "antiBan.staffNearby", false),
            entry("actions", "actions.api.invoke", true),
            entry("actions", "actions.npc", true),
            entry("actions", "actions.object", true),
            entry("actions", "actions.item", true),
            entry("actions", "actions.groundItem", true),
            entry("actions", "actions.player", true),
            entry("actions", "actions.inventory.wear(id)", true),
            entry("actions", "actions.inventory.use(id)", true),
            entry("actions", "actions.inventory.drop(id)", true),
            entry("actions", "actions.item.use", true),
            entry("actions", "actions.item.eat", true),
            entry("actions", "actions.item.wear", true),
            entry("actions", "actions.equipment.equip", true),
            entry("actions", "actions.bank.openBank", true),
            entry("actions", "actions.bank.openBankAction", true),
            entry("actions", "actions.bank.close", true),
            entry("actions", "actions.bank.setWithdrawMode", true),
            entry("actions", "actions.combat.special", true),
            entry("actions", "actions.combat.enableSpecial", true),
            entry("actions", "actions.combat.setAttackStyle", true),
            entry("actions", "actions.combat.setRetaliate", true),
            entry("actions", "actions.keyboard.enter", true),
            entry("actions", "actions.keyboard.space", true),
            entry("actions", "actions.keyboard.type", true),
            entry("actions", "actions.keyboard.chat", true),
            entry("actions", "actions.magic.selectSpell", true),
            entry("actions", "actions.magic.teleportHome", true),
            entry("actions", "actions.magic.lastTeleport", true),
            entry("actions", "actions.pathing.toggleRun", true),
            entry("actions", "actions.pathing.walkToTile", true),
            entry("actions", "actions.pathing.walkPoint", true),
            entry("actions", "actions.pathing.walkMiniMap", true),
            entry("actions", "actions.prayer.enable", true),
            entry("actions", "actions.prayer.disable", true),
            entry("actions", "actions.prayer.setEnabled", true),
            entry("actions", "actions.teleporter.open", true),
            entry("actions", "actions.teleporter.lastTeleport", true),
            entry("actions", "actions.teleporter.teleport", true),
            entry("actions", "actions.widget.interact", true));

    /**
     * Set once the probes have run, so that later loop calls only repeat the stop request instead
     * of running everything again.
     */
    private boolean finished;

    /**
     * Returns the List.of catalogue itself. The list is unmodifiable, so callers can read it but
     * not change it.
     */
    public static List<ProbeEntry> getProbeEntries() {
        return PROBE_ENTRIES;
    }

    /**
     * Builds the per-probe config key. For example, "inventory.size" becomes
     * "probeStatus.inventory.size". The same key form is seeded in defaultConfig.
     */
    public static String statusConfigKey(String probeId) {
        return "probeStatus." + probeId;
    }

    /**
     * The id is used as both the id and the label of the entry.
     */
    private static ProbeEntry entry(String group, String id, boolean action) {
        return new ProbeEntry(id, group, id, action);
    }

    @Override
    public ScriptManifest manifest() {
        // Identifier, display name, description and the set of server kinds the script declares
        // itself usable on.
        return new ScriptManifest(
                "api-smoke-test",
                "API Smoke Test",
                "Runs read-only API checks and optional safe interaction checks against the current live client.",
                Set.of("RSPS_317", "OSRS", "CUSTOM"));
    }

    @Override
    public Map<String, String> defaultConfig() {
        // A LinkedHashMap keeps the keys in insertion order, so the defaults come out in the order
        // written. Flags are stored as the strings "true" and "false" and are parsed later by
        // configBoolean.
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("probe", "all");
        defaults.put("mode", "readOnly");
        defaults.put("outputPath", "recordings/api-smoke-{server}-{timestamp}.txt");
        defaults.put("writeReport", "true");
        defaults.put("logPassed", "true");
        defaults.put("objectId", "31858");
        defaults.put("objectAction", "First");
        defaults.put("npcName", "Trading Clerk");
        defaults.put("npcAction", "Bank");
        defaults.put("itemId", "2550");
        defaults.put("itemAction", "Wear");
        defaults.put("groundItemId", "995");
        defaults.put("groundItemAction", "Take");
        defaults.put("playerAction", "Follow");
        defaults.put("invokeIdentifier", "0");
        defaults.put("invokeOpcode", "0");
        defaults.put("invokeParam0", "0");
        defaults.put("invokeParam1", "0");
        defaults.put("invokeOption", "Examine");
        defaults.put("invokeTarget", "API smoke");
        defaults.put("keyboardText", "api smoke");
        defaults.put("chatMessage", "api smoke");
        defaults.put("prayerName", "Protect from Melee");
        defaults.put("teleportCategory", "Training");
        defaults.put("teleportName", "Rock Crabs");
        defaults.put("allowPlayerActions", "false");
        defaults.put("allowDropActions", "false");
        defaults.put("allowKeyboardActions", "false");
        defaults.put("allowMovementActions", "false");
        defaults.put("allowInvokeActions", "false");
        defaults.put("allowRiskyActions", "false");
        // Seeds one empty probeStatus.* entry per catalogue id, so every status key exists in the
        // defaults. Adding a probe to PROBE_ENTRIES adds its key here automatically.
        for (ProbeEntry entry : PROBE_ENTRIES) {
            defaults.put(statusConfigKey(entry.id()), "");
        }
        return defaults;
    }

    @Override
    public ScriptConfiguration configuration() {
        // Registers only the names in CONFIG_OPTION_NAMES, in list order.
        ScriptConfiguration.Builder configuration = ScriptConfiguration.builder();
        CONFIG_OPTION_NAMES.forEach(configuration::option);
        return configuration.build();
    }

    @Override
    public void onStart(ScriptContext context) {
        // Clears the flag so that a script instance started again runs its probes again.
        finished = false;
    }

    @Override
    public ScriptLoopResult onLoop(ScriptContext context) throws IOException {
        // On any loop after the run has completed, only the stop request is repeated, with the
        // same one-second delay.
        if (finished) {
            context.requestStop("API smoke test complete");
            return ScriptLoopResult.afterMillis(1000);
        }

        // A fresh runner is built per run, so results never carry over. If runProbes throws, for
        // example an IOException while writing the report, the exception propagates and finished
        // stays false.
        new ProbeRunner(context).runProbes();
        finished = true;
        context.requestStop("API smoke test complete");
        return ScriptLoopResult.afterMillis(1000);
    }

    /**
     * Performs one full or single-probe run. It owns the ordered result list, reads all settings
     * through the script context, and is discarded after runProbes returns.
     */
    static final class ProbeRunner {
        private final ScriptContext context;
        private final RaldaNorApi api;
        /**
         * Results in the order they were recorded. The summary counts and the report lines are
         * built from this list.
         */
        private final List<ProbeResult> results = new ArrayList<>();
        private final String probe;
        /**
         * True when "probe" names one id. In that mode, record discards every result whose name
         * differs.
         */
        private final boolean singleProbe;
        /**
         * Set by addResult when a result with the selected id is stored. If it is still false at
         * the end, the selected id is reported as unknown.
         */
        private boolean probeMatched;

        ProbeRunner(ScriptContext context) {
            this.context = context;
            this.api = context.api();
            // Falls back to "all" when the key is absent. The comparison with "all" is
            // case-sensitive, so "ALL" is treated as a single probe id.
            this.probe = context.config().get("probe", "all");
            // Blank or exactly "all" means a full run. Any other value, such as "widgets.PACK",
            // selects that one probe.
            this.singleProbe = !probe.isBlank() && !"all".equals(probe);
        }

        void runProbes() throws IOException {
            // Refreshes once before any probe runs. The variable is replaced further down, so all
            // later comparisons use the snapshot current at that point.
            GameState state = api.refreshState();
            // The start line names the selected probe in single-probe mode, and the mode
            // otherwise.
            if (singleProbe) {
                logLine("API probe started: " + probe + " version=" + API_CONTRACT_VERSION + " server="
                        + context.server().id());
            } else {
                logLine("API smoke test started: version=" + API_CONTRACT_VERSION + " mode=" + currentMode()
                        + " server="
                        + context.server().id());
            }

            logSection("api");
            // The "api" probes pass as long as their calls return without a RuntimeException. The
            // returned text is recorded as the detail.
            runValueProbe("api.context", () -> context.server().id());
            runValueProbe("api.state", () -> "connected=" + api.state().connected() + " tick=" + api.state().tick());
            runValueProbe("api.refreshState",
                    () -> "connected=" + api.refreshState().connected() + " tick=" + api.refreshState().tick());
            // Re-reads the snapshot after the refresh probes, so the game checks below compare
            // against the latest refreshed state.
            state = api.state();

            logSection("game");
            // Each game accessor is checked against the matching field of the snapshot. The
            // condition is evaluated here, before record decides whether the result is kept, so
            // these calls run even when another probe is selected.
            recordIfTrue("game.isConnected", api.game().isConnected() == state.connected(),
                    "connected=" + state.connected());
            recordIfTrue("game.getPlayerName", api.game().getPlayerName().equals(state.playerName()),
                    api.game().getPlayerName());
            recordIfTrue("game.getLocation", api.game().getLocation().equals(state.location()),
                    String.valueOf(api.game().getLocation()));
            recordIfTrue("game.getTick", api.game().getTick() == state.tick(), "tick=" + api.game().getTick());
            Player localPlayer = api.game().getLocalPlayer();
            // A missing local player still passes when the snapshot has a blank player name, which
            // treats "no name" as "no local player expected".
            recordIfTrue("game.getLocalPlayer", localPlayer != null || state.playerName().isBlank(),
                    localPlayer == null ? "none" : localPlayer.getName());

            logSection("inventory");
            runValueProbe("inventory.query", () -> "count=" + api.inventory().query().count());
            recordIfTrue("inventory.size", api.inventory().size() == state.inventoryItems().size(),
                    "size=" + api.inventory().size());
            // Assumes a 28-slot inventory and floors the result at zero. For example, size 10
            // expects 18 empty slots, and size 30 expects 0.
            recordIfTrue("inventory.getEmptySlots",
                    api.inventory().getEmptySlots() == Math.max(0, 28 - api.inventory().size()),
                    "empty=" + api.inventory().getEmptySlots());
            recordIfTrue("inventory.isEmpty", api.inventory().isEmpty() == state.inventoryItems().isEmpty(),
                    "empty=" + api.inventory().isEmpty());
            // Full means at least 28 items, which matches the same 28-slot assumption used for the
            // empty-slot check.
            recordIfTrue("inventory.isFull", api.inventory().isFull() == (api.inventory().size() >= 28),
                    "full=" + api.inventory().isFull());
            // The predicate accepts any id of -1 or more. The probe records whatever contains
            // returns and passes unless the call throws.
            runValueProbe("inventory.contains(predicate)",
                    () -> String.valueOf(api.inventory().contains(item -> item.getId() >= -1)));
            // Every item lookup probe below uses this first inventory item as a known-present
            // sample. With an empty inventory, all six are skipped under one reason.
            Item firstInventoryItem = api.inventory().query().first();
            if (firstInventoryItem == null) {
                recordSkipAll(
                        "inventory is empty",
                        "inventory.getItem(id)",
                        "inventory.getItem(name)",
                        "inventory.contains(id)",
                        "inventory.contains(name)",
                        "inventory.getCount(id)",
                        "item.wrapper.fields");
            } else {
                recordIfTrue("inventory.getItem(id)",
                        api.inventory().getItem(firstInventoryItem.getId()) != null,
                        firstInventoryItem.toString());
                recordIfTrue("inventory.getItem(name)",
                        api.inventory().getItem(firstInventoryItem.getName()) != null,
                        firstInventoryItem.getName());
                recordIfTrue("inventory.contains(id)",
                        api.inventory().contains(firstInventoryItem.getId()),
                        String.valueOf(firstInventoryItem.getId()));
                recordIfTrue("inventory.contains(name)",
                        api.inventory().contains(firstInventoryItem.getName()),
                        firstInventoryItem.getName());
                // Uses at-least rather than equality, because other stacks with the same id can
                // raise the total above this one item's quantity.
                recordIfTrue("inventory.getCount(id)",
                        api.inventory().getCount(firstInventoryItem.getId()) >= firstInventoryItem.getQuantity(),
                        "count=" + api.inventory().getCount(firstInventoryItem.getId()));
                runValueProbe("item.wrapper.fields", () -> "slot=" + firstInventoryItem.getSlot()
                        + " id=" + firstInventoryItem.getId()
                        + " qty=" + firstInventoryItem.getQuantity());
            }

            logSection("equipment");
            runValueProbe("equipment.getPlayerWeaponType", () -> String.valueOf(api.equipment().getPlayerWeaponType()));
            // Only the first equipped item's name from the snapshot is used to exercise
            // hasLoadoutItem.
            if (state.equipmentItems().isEmpty()) {
                recordSkip("equipment.hasLoadoutItem", "no equipped items in snapshot");
            } else {
                String equipmentName = state.equipmentItems().get(0).name();
                recordIfTrue("equipment.hasLoadoutItem", api.equipment().hasLoadoutItem(equipmentName), equipmentName);
            }

            logSection("players");
            runValueProbe("players.query", () -> "count=" + api.players().query().count());
            Player localPlayerQuery = api.players().getLocal();
            // Same rule as game.getLocalPlayer: null passes only when the snapshot has a blank
            // player name.
            recordIfTrue("players.getLocal", localPlayerQuery != null || state.playerName().isBlank(),
                    localPlayerQuery == null ? "none" : localPlayerQuery.getName());
            runValueProbe("players.distanceTo(location)",
                    () -> String.valueOf(api.players().distanceTo(api.game().getLocation())));
            // The first player from the query serves as the sample for the wrapper fields. With no
            // players, only that probe is skipped.
            Player firstPlayer = api.players().query().first();
            if (firstPlayer == null) {
                recordSkipAll("no players in snapshot", "player.wrapper.fields");
            } else {
                runValueProbe("player.wrapper.fields", () -> firstPlayer.getName()
                        + " local=" + firstPlayer.isLocalPlayer()
                        + " hp%=" + firstPlayer.getHealthPercent()
                        + " loc=" + firstPlayer.getWorldLocation());
            }

            logSection("npcs");
            runValueProbe("npcs.query", () -> "count=" + api.npcs().query().count());
            // The nearest NPC is the sample for the lookups below. Looking it up again by its own
            // name must therefore return something.
            Npc firstNpc = api.npcs().query().nearestFirst();
            if (firstNpc == null) {
                recordSkipAll(
                        "no NPCs in snapshot",
                        "npcs.nearest(name)",
                        "npcs.hasLOS",
                        "npcs.getNearbyPlayerCount",
                        "npc.wrapper.fields",
                        "npcs.snapshot.size");
            } else {
                recordIfTrue("npcs.nearest(name)",
                        api.npcs().nearest(firstNpc.getName()) != null, firstNpc.getName());
                runValueProbe("npcs.hasLOS", () -> String.valueOf(api.npcs().hasLOS(firstNpc)));
                runValueProbe("npcs.getNearbyPlayerCount",
                        () -> String.valueOf(api.npcs().getNearbyPlayerCount(firstNpc)));
                runValueProbe("npc.wrapper.fields", () -> firstNpc.getName()
                        + " id=" + firstNpc.getId()
                        + " index=" + firstNpc.getIndex()
                        + " hp%=" + firstNpc.getHealthPercentage()
                        + " loc=" + firstNpc.getWorldLocation()
                        + " actions=" + firstNpc.getActions());
                // The size comparison sits inside this branch, so it is only made when at least
                // one NPC exists. With none, it is skipped along with the others.
                recordIfTrue("npcs.snapshot.size", api.npcs().query().count() == state.npcs().size(),
                        "count=" + state.npcs().size());
            }

            logSection("objects");
            runValueProbe("gameObjects.query", () -> "count=" + api.gameObjects().query().count());
            // The configured objectId is preferred as the sample when it is positive and found
            // nearby. Otherwise the nearest object of any id is used.
            GameObject configuredObject = findConfiguredObject();
            GameObject firstObject = configuredObject != null
                    ? configuredObject
                    : api.gameObjects().query().nearestFirst();
            if (firstObject == null) {
                recordSkipAll(
                        "no objects in snapshot",
                        "gameObjects.nearest(id)",
                        "gameObjects.findTileObject",
                        "gameObjects.objectIdEquals",
                        "gameObjects.checkImpostorIds",
                        "object.wrapper.fields",
                        "objects.snapshot.size");
            } else {
                recordIfTrue("gameObjects.nearest(id)",
                        api.gameObjects().nearest(firstObject.getId()) != null,
                        String.valueOf(firstObject.getId()));
                // Looks the object up again by its own tile and id, so a null result means the
                // tile lookup disagrees with the query that produced the sample.
                recordIfTrue("gameObjects.findTileObject",
                        api.gameObjects().findTileObject(firstObject.getWorldLocation(), firstObject.getId()) != null,
                        String.valueOf(firstObject.getWorldLocation()));
                recordIfTrue("gameObjects.objectIdEquals",
                        api.gameObjects().objectIdEquals(firstObject, firstObject.getId()),
                        String.valueOf(firstObject.getId()));
                // The sample object is passed with its own id, so both the plain and the
                // impostor-aware id comparison are expected to return true.
                recordIfTrue("gameObjects.checkImpostorIds",
                        api.gameObjects().checkImpostorIds(firstObject, firstObject.getId()),
                        String.valueOf(firstObject.getId()));
                runValueProbe("object.wrapper.fields", () -> firstObject.getName()
                        + " id=" + firstObject.getId()
                        + " type=" + firstObject.getType()
                        + " loc=" + firstObject.getWorldLocation()
                        + " actions=" + firstObject.getActions());
                recordIfTrue("objects.snapshot.size", api.gameObjects().query().count() == state.gameObjects().size(),
                        "count=" + state.gameObjects().size());
            }

            logSection("groundItems");
            runValueProbe("groundItems.query", () -> "count=" + api.groundItems().query().count());
            // Records only the size of LOOT_LIST, not its contents.
            runValueProbe("groundItems.LOOT_LIST", () -> String.valueOf(api.groundItems().LOOT_LIST().size()));
            GroundItem firstGroundItem = api.groundItems().query().nearestFirst();
            if (firstGroundItem == null) {
                recordSkipAll(
                        "no ground items in snapshot",
                        "groundItems.nearest(name)",
                        "groundItem.wrapper.fields",
                        "groundItems.snapshot.size");
            } else {
                recordIfTrue("groundItems.nearest(name)",
                        api.groundItems().nearest(firstGroundItem.getName()) != null,
                        firstGroundItem.getName());
                runValueProbe("groundItem.wrapper.fields", () -> firstGroundItem.getName()
                        + " id=" + firstGroundItem.getId()
                        + " qty=" + firstGroundItem.getQuantity()
                        + " loc=" + firstGroundItem.getWorldLocation()
                        + " actions=" + firstGroundItem.getActions());
                recordIfTrue("groundItems.snapshot.size",
                        api.groundItems().query().count() == state.groundItems().size(),
                        "count=" + state.groundItems().size());
            }

            logSection("tiles");
            // The player's location is taken once and reused by the tile probes and the pathing
            // distance and walkable probes.
            WorldPoint location = api.game().getLocation();
            Tile tileAtLocation = api.tiles().getAt(location);
            // Both tile probes are skipped under one reason when the snapshot has no tile at the
            // player's position.
            if (tileAtLocation == null) {
                recordSkip("tiles.getAt(location)", "local tile missing from snapshot");
                recordSkip("tile.wrapper.fields", "local tile missing from snapshot");
            } else {
                // Finding the tile is itself the pass, so the result is recorded directly as PASS
                // with the tile's walkable flag as the detail.
                record("PASS", "tiles.getAt(location)", "walkable=" + tileAtLocation.isWalkable());
                runValueProbe("tile.wrapper.fields", () ->
                        tileAtLocation.getWorldLocation() + " flags=" + tileAtLocation.getCollisionFlags());
            }
            runValueProbe("tiles.query", () -> "count=" + api.tiles().query().count());
            // Counts the tiles within 4 of the player, as defined by the query's within. This is
            // recorded as a value, with no expected count.
            runValueProbe("tiles.query.within", () -> "count=" + api.tiles().query().within(4).count());
            runValueProbe("tiles.query.walkable", () -> "count=" + api.tiles().query().walkable().count());
            // The total from the tile query must equal the snapshot's tile list size.
            recordIfTrue("tiles.snapshot.size", api.tiles().query().count() == state.tiles().size(),
                    "count=" + state.tiles().size());

            runValueProbe("pathing.getLocation", () -> String.valueOf(api.pathing().getLocation()));
            runValueProbe("pathing.distanceTo(location)", () -> String.valueOf(api.pathing().distanceTo(location)));
            recordSkip("pathing.isMoving",
                    "not implemented; API currently returns false");
            // Runs only if some widget's text mentions "run" together with a 1 to 3 digit
            // percentage. Otherwise it is skipped, because no on-screen value exists to back the
            // result.
            runWidgetPercentProbe(state, "pathing.getRunEnergy", () -> String.valueOf(api.pathing().getRunEnergy()),
                    "Run");
            // Requires a widget that mentions "run" together with one of on, off, enabled or
            // disabled before the run-toggle state is read.
            runWidgetProbeRequiringText(state, "pathing.isRunEnabled", () -> String.valueOf(api.pathing().isRunEnabled()),
                    "Run", "on", "off", "enabled", "disabled");
            runValueProbe("pathing.walkable(location)", () -> String.valueOf(api.pathing().walkable(location)));

            logSection("graphics/projectiles");
            runValueProbe("graphicsObjects.query", () -> "count=" + api.graphicsObjects().query().count());
            recordIfTrue("graphicsObjects.snapshot.size",
                    api.graphicsObjects().query().count() == state.graphicsObjects().size(),
                    "count=" + state.graphicsObjects().size());
            recordIfTrue("projectiles.snapshot.available", state.projectiles() != null,
                    "count=" + state.projectiles().size());

            logSection("widgets");
            // 786466 equals 12 × 65536 + 34. The check therefore expects the group in the upper 16
            // bits and the child in the lower 16 bits, and the next two probes must recover 12 and
            // 34.
            int packedWidget = api.widgets().PACK(12, 34);
            recordIfTrue("widgets.PACK", packedWidget == 786466, "packed=" + packedWidget);
            recordIfTrue("widgets.TO_GROUP", api.widgets().TO_GROUP(packedWidget) == 12,
                    "group=" + api.widgets().TO_GROUP(packedWidget));
            recordIfTrue("widgets.TO_CHILD", api.widgets().TO_CHILD(packedWidget) == 34,
                    "child=" + api.widgets().TO_CHILD(packedWidget));
            runValueProbe("widgets.query", () -> "count=" + api.widgets().query().count());
            // The first widget of the query is the sample. Looking it up by packed id and by group
            // and child must both find it again.
            Widget firstWidget = api.widgets().query().first();
            if (firstWidget == null) {
                recordSkipAll(
                        "no widgets in snapshot",
                        "widgets.getWidget(id)",
                        "widgets.getWidget(group,child)",
                        "widgets.isUsable",
                        "widgets.getItems",
                        "widget.wrapper.fields",
                        "widgets.snapshot.size");
            } else {
                recordIfTrue("widgets.getWidget(id)",
                        api.widgets().getWidget(firstWidget.getId()) != null,
                        String.valueOf(firstWidget.getId()));
                recordIfTrue("widgets.getWidget(group,child)",
                        api.widgets().getWidget(firstWidget.getGroupId(), firstWidget.getChildId()) != null,
                        firstWidget.getGroupId() + ":" + firstWidget.getChildId());
                runValueProbe("widgets.isUsable", () -> String.valueOf(api.widgets().isUsable(firstWidget)));
                // Records only the number of items the widget holds.
                runValueProbe("widgets.getItems", () -> "count=" + api.widgets().getItems(firstWidget).size());
                runValueProbe("widget.wrapper.fields", () -> "id=" + firstWidget.getId()
                        + " group=" + firstWidget.getGroupId()
                        + " child=" + firstWidget.getChildId()
                        + " text=" + firstWidget.getText()
                        + " name=" + firstWidget.getName()
                        + " actions=" + firstWidget.getActions());
                recordIfTrue("widgets.snapshot.size", api.widgets().query().count() == state.widgets().size(),
                        "count=" + state.widgets().size());
            }

            logSection("skills");
            // Every level and experience probe reads HITPOINTS, a skill every account has. Only
            // the values are recorded, with no cross-check between them.
            runValueProbe("skills.getCurrentLevel",
                    () -> String.valueOf(api.skills().getCurrentLevel(Skills.Skill.HITPOINTS)));
            runValueProbe("skills.getBoostedLevel",
                    () -> String.valueOf(api.skills().getBoostedLevel(Skills.Skill.HITPOINTS)));
            runValueProbe("skills.getRealLevel",
                    () -> String.valueOf(api.skills().getRealLevel(Skills.Skill.HITPOINTS)));
            runValueProbe("skills.getLevel", () -> String.valueOf(api.skills().getLevel(Skills.Skill.HITPOINTS)));
            runValueProbe("skills.getExperience",
                    () -> String.valueOf(api.skills().getExperience(Skills.Skill.HITPOINTS)));
            runValueProbe("skills.getTotalLevel", () -> String.valueOf(api.skills().getTotalLevel()));
            runValueProbe("skills.getHighestCombatSkill",
                    () -> String.valueOf(api.skills().getHighestCombatSkill()));
            // Asks whether HITPOINTS should be boosted with 99 as the threshold argument and
            // records the answer.
            runValueProbe("skills.shouldBoost",
                    () -> String.valueOf(api.skills().shouldBoost(Skills.Skill.HITPOINTS, 99)));
            // Passes only when both the boosted and the real level maps in the snapshot are
            // non-empty. The detail shows the boosted map's size.
            recordIfTrue("skills.snapshot.maps",
                    !state.boostedSkillLevels().isEmpty() && !state.realSkillLevels().isEmpty(),
                    "boosted=" + state.boostedSkillLevels().size());

            logSection("combat");
            Combat combat = api.combat();
            runValueProbe("combat.getCurrentHealth", () -> String.valueOf(combat.getCurrentHealth()));
            runValueProbe("combat.getMaxHealth", () -> String.valueOf(combat.getMaxHealth()));
            runValueProbe("combat.getMissingHealth", () -> String.valueOf(combat.getMissingHealth()));
            runValueProbe("combat.getHealthPercent", () -> String.valueOf(combat.getHealthPercent()));
            runValueProbe("combat.inCombat", () -> String.valueOf(combat.inCombat()));
            // The detail is "true" when asking for a name that is not expected to be present
            // returns null.
            runValueProbe("combat.getAttackableNPC(name)",
                    () -> String.valueOf(combat.getAttackableNPC("___missing___") == null));
            // If the snapshot carries the named varp, the accessor is read directly. Otherwise it
            // needs a widget that mentions "special" together with one of the on/off words. Both
            // special-attack accessors go through the same gate.
            runVarpProbeOrWidgetFallback(state, "combat.isSpecEnabled", "SPECIAL_ATTACK_ENABLED",
                    () -> String.valueOf(combat.isSpecEnabled()),
                    "Special", "on", "off", "enabled", "disabled");
            runVarpProbeOrWidgetFallback(state, "combat.specialEnabled", "SPECIAL_ATTACK_ENABLED",
                    () -> String.valueOf(combat.specialEnabled()),
                    "Special", "on", "off", "enabled", "disabled");
            // Falls back to the percentage rule: some widget must mention "special" alongside a
            // value such as 45%.
            runWidgetPercentProbeOrValue(state, "combat.getSpecEnergy", "SPECIAL_ATTACK_ENERGY",
                    () -> String.valueOf(combat.getSpecEnergy()),
                    "Special");
            recordSkip("combat.getAttackStyle",
                    "not independently verifiable; selected style index needs weapon-style mapping");
            // Needs a widget that mentions "auto retaliate" together with an on/off word.
            // Otherwise it is skipped.
            runWidgetProbeRequiringText(state, "combat.isRetaliating",
                    () -> String.valueOf(combat.isRetaliating()), "Auto retaliate", "on", "off", "enabled",
                    "disabled");
            // Poison and venom both depend on the POISON_STATUS varp. With no such varp in the
            // snapshot, both are skipped rather than trusting a default.
            runVarpProbe(state, "combat.isPoisoned", "POISON_STATUS",
                    () -> String.valueOf(combat.isPoisoned()));
            runVarpProbe(state, "combat.isVenomed", "POISON_STATUS",
                    () -> String.valueOf(combat.isVenomed()));
            recordSkip("combat.isAntifired", "not implemented; API currently returns false");
            recordSkip("combat.isSuperAntifired", "not implemented; API currently returns false");
            // Passes as long as neither hitpoint value in the snapshot is negative. Zero is
            // accepted.
            recordIfTrue("combat.vitals.snapshot",
                    state.maxHitpoints() >= 0 && state.hitpoints() >= 0,
                    state.hitpoints() + "/" + state.maxHitpoints());

            logSection("bank/shop/trade/tradingPost");
            Bank bank = api.bank();
            runValueProbe("bank.getClosestBank", () -> String.valueOf(bank.getClosestBank()));
            runValueProbe("bank.bankDistance", () -> String.valueOf(bank.bankDistance()));
            // These checks all go through runWidgetProbe, so when the snapshot has no widgets at
            // all they are skipped instead of reporting default values.
            runWidgetProbe(state, "bank.isOpen", () -> String.valueOf(bank.isOpen()));
            runWidgetProbe(state, "bank.isDepositBoxOpen", () -> String.valueOf(bank.isDepositBoxOpen()));
            runWidgetProbe(state, "bank.isNotedWithdrawMode", () -> String.valueOf(bank.isNotedWithdrawMode()));
            recordSkip("bank.currentTab", "not implemented; API currently returns 0");
            runWidgetProbe(state, "bank.getTabs", () -> "count=" + bank.getTabs().size());
            runWidgetProbe(state, "bank.getOccupiedSlots", () -> String.valueOf(bank.getOccupiedSlots()));
            runWidgetProbe(state, "bank.getFreeSlots", () -> String.valueOf(bank.getFreeSlots()));
            runWidgetProbe(state, "bank.getCapacity", () -> String.valueOf(bank.getCapacity()));
            runWidgetProbe(state, "bank.inventory", () -> "count=" + bank.inventory().count());
            runWidgetProbe(state, "bank.depositBox", () -> "count=" + bank.depositBox().count());
            runWidgetProbe(state, "shop.isOpen", () -> String.valueOf(api.shop().isOpen()));
            runWidgetProbe(state, "shop.query", () -> "count=" + api.shop().query().count());
            runWidgetProbe(state, "trade.isOpen", () -> String.valueOf(api.trade().isOpen()));
            runWidgetProbe(state, "trade.getTradeState", () -> String.valueOf(api.trade().getTradeState()));
            runWidgetProbe(state, "trade.getYourTradeValue",
                    () -> String.valueOf(api.trade().getYourTradeValue()));
            runWidgetProbe(state, "trade.getTheirTradeValue",
                    () -> String.valueOf(api.trade().getTheirTradeValue()));
            runWidgetProbe(state, "trade.waitingForYou", () -> String.valueOf(api.trade().waitingForYou()));
            runWidgetProbe(state, "trade.waitingForThem", () -> String.valueOf(api.trade().waitingForThem()));
            runWidgetProbe(state, "trade.hasActiveTradeRequest", () -> String.valueOf(api.trade().hasActiveTradeRequest()));
            runWidgetProbe(state, "trade.query(yours)", () -> "count=" + api.trade().query(true).count());
            runWidgetProbe(state, "trade.query(theirs)", () -> "count=" + api.trade().query(false).count());
            // Feeds a fixed trade-request chat line to the trade handler and records its return
            // value. Any return value passes as long as the call does not throw.
            runValueProbe("trade.onChatMessage",
                    () -> String.valueOf(api.trade().onChatMessage("Tester wishes to trade with you.")));
            runWidgetProbe(state, "tradingPost.isOpen", () -> String.valueOf(api.tradingPost().isOpen()));
            runWidgetProbe(state, "tradingPost.query", () -> "count=" + api.tradingPost().query().count());
            runWidgetProbe(state, "tradingPost.pendingPurchase",
                    () -> String.valueOf(api.tradingPost().pendingPurchase()));

            logSection("magic/prayer/teleporter");
            Magic magic = api.magic();
            runWidgetProbe(state, "magic.isAutoCasting", () -> String.valueOf(magic.isAutoCasting()));
            // Asks whether the home teleport spell is selected. The check is skipped when there
            // are no widgets.
            runWidgetProbe(state, "magic.isSpellSelected",
                    () -> String.valueOf(magic.isSpellSelected(Magic.Spell.HOME_TELEPORT)));
            runValueProbe("prayer.getPoints", () -> String.valueOf(api.prayer().getPoints()));
            runValueProbe("prayer.getMaxPoints", () -> String.valueOf(api.prayer().getMaxPoints()));
            recordSkip("prayer.isEnabled", "not implemented; API currently returns false");
            runWidgetProbe(state, "teleporter.isOpen", () -> String.valueOf(api.teleporter().isOpen()));

            logSection("user/antiBan");
            runValueProbe("user.getUsername", () -> api.user().getUsername());
            // Only the lengths of the token and the HWID string reach the log and report, never
            // their contents.
            runValueProbe("user.getToken", () -> String.valueOf(api.user().getToken().length()));
            runValueProbe("user.getHWID", () -> String.valueOf(api.user().getHWID().length()));
            runValueProbe("user.isAuthenticated", () -> String.valueOf(api.user().isAuthenticated()));
            // Records the staff list length, the answer for one fixed name, and the nearby count
            // and flag, as values only.
            runValueProbe("antiBan.getStaff", () -> String.valueOf(api.antiBan().getStaff().length));
            runValueProbe("antiBan.isStaffMember",
                    () -> String.valueOf(api.antiBan().isStaffMember("Mod Example")));
            runValueProbe("antiBan.nearbyStaff", () -> "count=" + api.antiBan().nearbyStaff().count());
            runValueProbe("antiBan.staffNearby", () -> String.valueOf(api.antiBan().staffNearby()));

            // Parsed as safeActions mode OR (single-probe run AND a probe starting with
            // "actions."). A lone actions.* probe therefore runs even in readOnly mode.
            if (currentMode().equals("safeActions") || singleProbe && probe.startsWith("actions.")) {
                logSection("safeActions");
                // otherProbeSelected is checked first, so in a single-probe run for a different id
                // no invoke happens. The skip it records is then discarded by record.
                if (otherProbeSelected("actions.api.invoke") || !configBoolean("allowInvokeActions", false)) {
                    recordSkip("actions.api.invoke", "allowInvokeActions=false");
                } else {
                    // Any integer setting that cannot be parsed falls back to 0 through configInt.
                    // The option and target strings have their own fallbacks.
                    recordActionResult("actions.api.invoke", api.invoke(
                            configInt("invokeIdentifier", 0),
                            configInt("invokeOpcode", 0),
                            configInt("invokeParam0", 0),
                            configInt("invokeParam1", 0),
                            configString("invokeOption", "Examine"),
                            configString("invokeTarget", "API smoke")));
                }
                String configuredNpcName = configString("npcName", "");
                String configuredNpcAction = configString("npcAction", "");
                // A blank name or action counts as not configured.
                if (otherProbeSelected("actions.npc") || configuredNpcName.isBlank() || configuredNpcAction.isBlank()) {
                    recordSkip("actions.npc", "npcName/npcAction not configured");
                } else if (!isActionAllowed(configuredNpcAction, false)) {
                    recordSkip("actions.npc", "blocked risky action: " + configuredNpcAction);
                } else {
                    // The nearest NPC that the query's withName accepts for the configured name.
                    Npc configuredNpc = api.npcs().query().withName(configuredNpcName).nearestFirst();
                    if (configuredNpc == null) {
                        recordSkip("actions.npc", "NPC not found: " + configuredNpcName);
                    } else {
                        recordActionResult("actions.npc", configuredNpc.interact(configuredNpcAction));
                    }
                }
                int configuredObjectId = configInt("objectId", -1);
                String configuredObjectAction = configString("objectAction", "");
                // The fallback of -1, and any id of 0 or below, count as not configured.
                if (otherProbeSelected("actions.object") || configuredObjectId <= 0 || configuredObjectAction.isBlank()) {
                    recordSkip("actions.object", "objectId/objectAction not configured");
                } else if (!isActionAllowed(configuredObjectAction, false)) {
                    recordSkip("actions.object", "blocked risky action: " + configuredObjectAction);
                } else {
                    // Uses the same nearest-object lookup as the object read probes, so it finds
                    // the object that those probes sampled.
                    GameObject targetObject = findConfiguredObject();
                    if (targetObject == null) {
                        recordSkip("actions.object", "object not found: " + configuredObjectId);
                    } else {
                        recordActionResult("actions.object", targetObject.interact(configuredObjectAction));
                    }
                }
                int configuredItemId = configInt("itemId", -1);
                String configuredItemAction = configString("itemAction", "");
                if (otherProbeSelected("actions.item") || configuredItemId <= 0 || configuredItemAction.isBlank()) {
                    recordSkip("actions.item", "itemId/itemAction not configured");
                } else if (!isActionAllowed(configuredItemAction, configBoolean("allowDropActions", false))) {
                    recordSkip("actions.item", "blocked risky action: " + configuredItemAction);
                } else {
                    // Searches the inventory only. An item that is equipped or on the ground is
                    // reported as not found.
                    Item configuredItem = api.inventory().query().withId(configuredItemId).first();
                    if (configuredItem == null) {
                        recordSkip("actions.item", "item not found: " + configuredItemId);
                    } else {
                        recordActionResult("actions.item", configuredItem.interact(configuredItemAction));
                    }
                }
                int configuredGroundItemId = configInt("groundItemId", -1);
                String configuredGroundItemAction = configString("groundItemAction", "");
                if (otherProbeSelected("actions.groundItem") || configuredGroundItemId <= 0
                        || configuredGroundItemAction.isBlank()) {
                    recordSkip("actions.groundItem", "groundItemId/groundItemAction not configured");
                } else if (!isActionAllowed(configuredGroundItemAction, false)) {
                    recordSkip("actions.groundItem",
                            "blocked risky action: " + configuredGroundItemAction);
                } else {
                    GroundItem configuredGroundItem = api.groundItems().query()
                            .withId(configuredGroundItemId)
                            .nearestFirst();
                    if (configuredGroundItem == null) {
                        recordSkip("actions.groundItem",
                                "ground item not found: " + configuredGroundItemId);
                    } else {
                        recordActionResult("actions.groundItem",
                                configuredGroundItem.interact(configuredGroundItemAction));
                    }
                }
                // Player interaction needs its own opt-in flag in addition to passing the
                // risky-word filter.
                if (otherProbeSelected("actions.player") || !configBoolean("allowPlayerActions", false)) {
                    recordSkip("actions.player", "allowPlayerActions=false");
                } else {
                    String playerAction = configString("playerAction", "");
                    if (playerAction.isBlank()) {
                        recordSkip("actions.player", "playerAction not configured");
                    } else if (normalizeText(playerAction).contains("trade")
                            || !isActionAllowed(playerAction, false)) {
                        recordSkip("actions.player", "blocked player action: " + playerAction);
                    } else {
                        // Picks the nearest other player who offers the configured option. The
                        // local player is filtered out so the script never targets itself.
                        Player configuredPlayer = api.players().query()
                                .filter(player -> !player.isLocalPlayer())
                                .withOption(playerAction)
                                .nearestFirst();
                        if (configuredPlayer == null) {
                            recordSkip("actions.player", "no nearby player with option: " + playerAction);
                        } else {
                            recordActionResult("actions.player", configuredPlayer.interact(playerAction));
                        }
                    }
                }
                if (otherProbeSelected("actions.keyboard.space") || !configBoolean("allowKeyboardActions", false)) {
                    recordSkip("actions.keyboard.space", "allowKeyboardActions=false");
                } else {
                    // Sends a space key only when keyboard actions are explicitly allowed.
                    recordActionResult("actions.keyboard.space", api.keyboard().sendSpace());
                }
                if (otherProbeSelected("actions.pathing.walkToTile") || !configBoolean("allowMovementActions", false)) {
                    recordSkip("actions.pathing.walkToTile", "allowMovementActions=false");
                } else {
                    // Walks to the player's current location, so the movement request is exercised
                    // without sending the character elsewhere.
                    recordActionResult("actions.pathing.walkToTile", api.pathing().walkToTile(api.game().getLocation()));
                }

                // The remaining interaction probes run only when named individually, never in a
                // full safeActions run. Each case is reached only when its id is the selected
                // probe.
                if (singleProbe) {
                    switch (probe) {
                        case "actions.inventory.wear(id)" ->
                                recordActionResult(probe, api.inventory().wear(configInt("itemId", -1)));
                        case "actions.inventory.use(id)" ->
                                recordActionResult(probe, api.inventory().use(configInt("itemId", -1)));
                        // Dropping by id needs either allowDropActions or allowRiskyActions.
                        case "actions.inventory.drop(id)" -> {
                            if (!configBoolean("allowDropActions", false) && !configBoolean("allowRiskyActions", false)) {
                                recordSkip(probe, "allowDropActions=false");
                            } else {
                                recordActionResult(probe, api.inventory().drop(configInt("itemId", -1)));
                            }
                        }
                        // Each item case finds the configured inventory item first and then
                        // applies the method reference to it.
                        case "actions.item.use" -> runItemAction(Item::use);
                        case "actions.item.eat" -> runItemAction(Item::eat);
                        case "actions.item.wear" -> runItemAction(Item::wear);
                        // The item id is converted to a string and passed to equip.
                        case "actions.equipment.equip" ->
                                recordActionResult(probe, api.equipment().equip(String.valueOf(configInt("itemId", -1))));
                        // openBank returns a boolean rather than an ActionResult, so pass and fail
                        // are recorded here with fixed details.
                        case "actions.bank.openBank" -> {
                            if (api.bank().openBank()) {
                                record("PASS", probe, "openBank accepted");
                            } else {
                                record("FAIL", probe, "openBank rejected");
                            }
                        }
                        case "actions.bank.openBankAction" -> recordActionResult(probe, api.bank().openBankAction());
                        case "actions.bank.close" -> recordActionResult(probe, api.bank().close());
                        // Passes false, so the call requests the non-noted withdraw mode.
                        case "actions.bank.setWithdrawMode" -> recordActionResult(probe, api.bank().setWithdrawMode(false));
                        case "actions.combat.special" -> recordActionResult(probe, api.combat().special(false));
                        case "actions.combat.enableSpecial" -> recordActionResult(probe, api.combat().enableSpecial());
                        case "actions.combat.setAttackStyle" -> recordActionResult(probe,
                                api.combat().setAttackStyle(Combat.AttackStyle.ACCURATE));
                        case "actions.combat.setRetaliate" -> recordActionResult(probe, api.combat().setRetaliate(false));
                        // Keyboard calls are wrapped in lambdas so that nothing is typed unless
                        // allowKeyboardActions is true.
                        case "actions.keyboard.enter" -> runKeyboardAction(probe, () -> api.keyboard().sendEnter());
                        case "actions.keyboard.type" -> runKeyboardAction(probe,
                                () -> api.keyboard().type(configString("keyboardText", "api smoke"), false));
                        case "actions.keyboard.chat" -> runKeyboardAction(probe,
                                () -> api.keyboard().sendChatMessage(configString("chatMessage", "api smoke")));
                        case "actions.magic.selectSpell" -> recordActionResult(probe,
                                api.magic().selectSpell(Magic.Spell.HOME_TELEPORT));
                        case "actions.magic.teleportHome" -> recordActionResult(probe, api.magic().teleportHome());
                        case "actions.magic.lastTeleport" -> recordActionResult(probe, api.magic().lastTeleport());
                        // Movement calls are deferred the same way and run only when
                        // allowMovementActions is true. Both walk probes target the player's
                        // current location.
                        case "actions.pathing.toggleRun" -> runMovementAction(probe, () -> api.pathing().toggleRun(false));
                        case "actions.pathing.walkPoint" -> runMovementAction(probe,
                                () -> api.pathing().walkPoint(api.game().getLocation()));
                        case "actions.pathing.walkMiniMap" -> runMovementAction(probe,
                                () -> api.pathing().walkMiniMap(api.game().getLocation()));
                        // All three prayer probes act on the same configured prayer name.
                        case "actions.prayer.enable" -> recordActionResult(probe,
                                api.prayer().enable(configString("prayerName", "Protect from Melee")));
                        case "actions.prayer.disable" -> recordActionResult(probe,
                                api.prayer().disable(configString("prayerName", "Protect from Melee")));
                        case "actions.prayer.setEnabled" -> recordActionResult(probe,
                                api.prayer().setEnabled(configString("prayerName", "Protect from Melee"), true));
                        case "actions.teleporter.open" -> recordActionResult(probe, api.teleporter().open());
                        case "actions.teleporter.lastTeleport" -> recordActionResult(probe, api.teleporter().lastTeleport());
                        case "actions.teleporter.teleport" -> recordActionResult(probe,
                                api.teleporter().teleport(
                                        configString("teleportCategory", "Training"),
                                        configString("teleportName", "Rock Crabs")));
                        // Clicking an arbitrary widget is gated on allowRiskyActions alone.
                        case "actions.widget.interact" -> {
                            if (!configBoolean("allowRiskyActions", false)) {
                                recordSkip(probe, "allowRiskyActions=false");
                            } else {
                                Widget widget = api.widgets().query().usable().first();
                                if (widget == null) {
                                    recordSkip(probe, "no usable widget in snapshot");
                                } else {
                                    // Interacts with the first usable widget using action index 1.
                                    recordActionResult(probe, widget.interact(1));
                                }
                            }
                        }
                        // Reached for actions.api.invoke, actions.npc and the other probes already
                        // handled above, and for unknown actions.* ids. In the unknown case,
                        // nothing is recorded and the check below reports the FAIL.
                        default -> {
                        }
                    }
                }
            } else {
                // In a single-probe run this skip is discarded by record, because
                // "actions.safeActions" is never the selected id.
                recordSkip("actions.safeActions", "mode is readOnly");
            }

            if (singleProbe && !probeMatched) {
                // Calls addResult directly, because record would discard a result under the
                // selected name only when it differs. Going through addResult guarantees a
                // single-probe run ends with exactly one result.
                addResult("FAIL", probe, "unknown API smoke probe");
            }

            // Each status is counted by exact string comparison with the values that record and
            // addResult store.
            long passed = results.stream().filter(result -> result.status().equals("PASS")).count();
            long skipped = results.stream().filter(result -> result.status().equals("SKIP")).count();
            long failed = results.stream().filter(result -> result.status().equals("FAIL")).count();
            logLine((singleProbe ? "API probe summary: " + probe : "API smoke summary")
                    + ": pass=" + passed + " skip=" + skipped + " fail=" + failed);

            // The report is written only on full runs. A single-probe run ends with the summary
            // line.
            if (!singleProbe && configBoolean("writeReport", true)) {
                String timestamp = REPORT_TIMESTAMP.format(Instant.now());
                // Substitutes the server id and the formatted timestamp into the configured path.
                // A path without placeholders is used as given and made unique below.
                Path configuredReportPath = Path.of(configString("outputPath",
                        "recordings/api-smoke-{server}-{timestamp}.txt")
                        .replace("{server}", context.server().id())
                        .replace("{timestamp}", timestamp));
                // Chooses a file name that does not yet exist, so a rerun never overwrites an
                // earlier report.
                Path reportPath = uniqueReportPath(configuredReportPath);
                Path parent = reportPath.getParent();
                // A bare file name has no parent and is written to the working directory.
                // Otherwise, missing folders are created first.
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                // One line per result in recorded order, encoded as UTF-8.
                Files.write(reportPath, reportLines(), StandardCharsets.UTF_8);
                logLine("API smoke report: " + reportPath.toAbsolutePath());
            }
        }

        // Appends -2, -3, ... before the extension until an unused file name is found.
        private Path uniqueReportPath(Path configuredReportPath) {
            // The configured path is used unchanged when nothing exists there yet.
            if (!Files.exists(configuredReportPath)) {
                return configuredReportPath;
            }

            String fileName = configuredReportPath.getFileName().toString();
            int extensionIndex = fileName.lastIndexOf('.');
            // Splits at the last dot. For example, "report.txt" becomes "report" and ".txt",
            // "report" keeps an empty extension, and ".txt" has its dot at index 0 and is treated
            // as having no extension.
            String base = extensionIndex <= 0 ? fileName : fileName.substring(0, extensionIndex);
            String extension = extensionIndex <= 0 ? "" : fileName.substring(extensionIndex);
            Path parent = configuredReportPath.getParent();
            // Tries report-2.txt, report-3.txt and so on through suffix 9999, then gives up with
            // an exception.
            for (int suffix = 2; suffix < 10_000; suffix++) {
                Path candidate = parent == null
                        ? Path.of(base + "-" + suffix + extension)
                        : parent.resolve(base + "-" + suffix + extension);
                if (!Files.exists(candidate)) {
                    return candidate;
                }
            }
            throw new IllegalStateException("Could not allocate unique report path for " + configuredReportPath);
        }

        private void runItemAction(ItemAction action) {
            // The item is looked up again by the configured id, and the probe field is used as the
            // result name because only the switch calls this.
            Item item = api.inventory().query().withId(configInt("itemId", -1)).first();
            if (item == null) {
                recordSkip(probe, "item not found: " + configInt("itemId", -1));
            } else if (probe.equals("actions.item.eat") && !item.hasAction("Eat")) {
                recordSkip(probe, "item has no Eat action: " + item.getName());
            } else {
                recordActionResult(probe, action.run(item));
            }
        }

        /**
         * The action is passed uninvoked, so the key press happens only after the flag check
         * passes.
         */
        private void runKeyboardAction(String name, ActionProbe action) {
            if (!configBoolean("allowKeyboardActions", false)) {
                recordSkip(name, "allowKeyboardActions=false");
            } else {
                recordActionResult(name, action.run());
            }
        }

        /**
         * Same deferred pattern as runKeyboardAction, gated by allowMovementActions.
         */
        private void runMovementAction(String name, ActionProbe action) {
            if (!configBoolean("allowMovementActions", false)) {
                recordSkip(name, "allowMovementActions=false");
            } else {
                recordActionResult(name, action.run());
            }
        }

        /**
         * Returns null when no positive objectId is configured, which lets callers fall back to
         * the nearest object or skip.
         */
        private GameObject findConfiguredObject() {
            int objectId = configInt("objectId", -1);
            if (objectId <= 0) {
                return null;
            }
            return api.gameObjects().query().withId(objectId).nearestFirst();
        }

        /**
         * Decides whether an action string may be sent. allowRiskyActions permits everything.
         * Otherwise the exact text "drop" is permitted when the caller allows drops, and any other
         * action is blocked if it contains a risky word.
         */
        private boolean isActionAllowed(String action, boolean dropAllowed) {
            if (configBoolean("allowRiskyActions", false)) {
                return true;
            }
            String normalized = normalizeText(action);
            // Requires an exact match after normalization. "Drop" passes when drops are allowed,
            // but "Drop-all" still falls through to the word filter and is blocked.
            if (dropAllowed && normalized.equals("drop")) {
                return true;
            }
            // Substring test over every risky word. For example, "Take" contains none and passes,
            // while "Attack" contains "attack" and is blocked.
            return RISKY_ACTION_WORDS.stream().noneMatch(normalized::contains);
        }

        /**
         * An accepted result becomes a PASS and anything else a FAIL. In both cases the result's
         * message is recorded as the detail.
         */
        private void recordActionResult(String name, ActionResult result) {
            if (result.accepted()) {
                record("PASS", name, result.message());
            } else {
                record("FAIL", name, result.message());
            }
        }

        /**
         * Each line has the form "STATUS name - detail", matching the log lines that addResult
         * writes.
         */
        private List<String> reportLines() {
            List<String> lines = new ArrayList<>();
            for (ProbeResult result : results) {
                lines.add(result.status() + " " + result.name() + " - " + result.detail());
            }
            return lines;
        }

        private static void logSection(String name) {
        }

        /**
         * PASS here means only that the call returned without throwing. The returned text becomes
         * the detail, and a RuntimeException becomes a FAIL carrying its root cause.
         */
        private void runValueProbe(String name, ValueProbe probe) {
            try {
                record("PASS", name, probe.run());
            } catch (RuntimeException ex) {
                record("FAIL", name, describeError(ex));
            }
        }

        /**
         * An empty widget list means widget-backed answers would only be defaults, so the probe is
         * skipped instead of passed.
         */
        private void runWidgetProbe(GameState state, String name, ValueProbe probe) {
            if (!hasWidgetSnapshot(state)) {
                recordSkip(name, "no widget snapshot; widget-backed result would be default-only");
                return;
            }
            runValueProbe(name, probe);
        }

        /**
         * Needs a non-empty widget snapshot and a widget whose text contains both the evidence
         * word and at least one additional word before the accessor is trusted.
         */
        private void runWidgetProbeRequiringText(GameState state, String name, ValueProbe probe, String evidence,
                                                 String... additionalEvidence) {
            if (!hasWidgetSnapshot(state)) {
                recordSkip(name, "no widget snapshot; widget-backed result would be default-only");
            } else if (!widgetTextMatches(state, evidence, additionalEvidence)) {
                recordSkip(name, "widget state evidence missing: " + evidence);
            } else {
                runValueProbe(name, probe);
            }
        }

        /**
         * A varp present in the snapshot is enough on its own. Without it, the decision falls to
         * the widget text rule.
         */
        private void runVarpProbeOrWidgetFallback(GameState state, String name, String varpName, ValueProbe probe,
                                                  String widgetEvidence, String... additionalEvidence) {
            if (state != null && state.varps().containsKey(varpName)) {
                runValueProbe(name, probe);
            } else {
                runWidgetProbeRequiringText(state, name, probe, widgetEvidence, additionalEvidence);
            }
        }

        /**
         * Like the varp fallback above, but the widget evidence must show a percentage rather than
         * an on/off word.
         */
        private void runWidgetPercentProbeOrValue(GameState state, String name, String varpName, ValueProbe probe,
                                                  String widgetEvidence) {
            if (state != null && state.varps().containsKey(varpName)) {
                runValueProbe(name, probe);
            } else {
                runWidgetPercentProbe(state, name, probe, widgetEvidence);
            }
        }

        /**
         * Runs the probe only when some widget mentions the evidence word and shows a percentage.
         */
        private void runWidgetPercentProbe(GameState state, String name, ValueProbe probe, String evidence) {
            if (!hasWidgetSnapshot(state)) {
                recordSkip(name, "no widget snapshot; widget-backed result would be default-only");
            } else if (!widgetPercentMatches(state, evidence)) {
                recordSkip(name, "widget percent evidence missing: " + evidence);
            } else {
                runValueProbe(name, probe);
            }
        }

        /**
         * A null state or an absent varp key skips the probe. The varp's value itself is never
         * inspected.
         */
        private void runVarpProbe(GameState state, String name, String varpName, ValueProbe probe) {
            if (state == null || !state.varps().containsKey(varpName)) {
                recordSkip(name, "varp missing: " + varpName);
            } else {
                runValueProbe(name, probe);
            }
        }

        /**
         * Takes a precomputed condition, so unlike runValueProbe the checked call has already run
         * before this method is entered.
         */
        private void recordIfTrue(String name, boolean condition, String detail) {
            if (condition) {
                record("PASS", name, detail);
            } else {
                record("FAIL", name, detail);
            }
        }

        // A single probe runs no other interaction; the skip recorded instead is filtered out.
        private boolean otherProbeSelected(String name) {
            return singleProbe && !probe.equals(name);
        }

        private void recordSkip(String name, String detail) {
            // Skips go through the same single-probe filter as PASS and FAIL results.
            record("SKIP", name, detail);
        }

        private void record(String kind, String name, String detail) {
            // In a single-probe run, results for any other name are dropped here before they reach
            // the list or the log.
            if (singleProbe && !probe.equals(name)) {
                return;
            }
            addResult(kind, name, detail);
        }

        private void recordSkipAll(String detail, String... names) {
            // Records the same skip reason for each dependent probe when their shared sample is
            // missing.
            for (String name : names) {
                recordSkip(name, detail);
            }
        }

        private void addResult(String kind, String name, String detail) {
            // The only place probeMatched is set, so the unknown-probe check depends on every
            // selected result passing through here.
            if (singleProbe && probe.equals(name)) {
                probeMatched = true;
            }
            // A null detail is stored as an empty string, so report and log lines never contain
            // "null" from a missing detail.
            ProbeResult result = new ProbeResult(kind, name, detail == null ? "" : detail);
            results.add(result);
            // logPassed=false hides only PASS lines from the log. The results themselves and the
            // report still include them.
            if (!kind.equals("PASS") || configBoolean("logPassed", true)) {
                logLine(kind + " " + name + " - " + result.detail());
            }
        }

        private void logLine(String line) {
            context.log(line);
        }

        private String currentMode() {
            String configuredMode = configString("mode", "readOnly");
            // Case-insensitive, and anything other than safeActions is treated as readOnly.
            // "SAFEACTIONS" selects safeActions, while "safe" reads as readOnly.
            return configuredMode.equalsIgnoreCase("safeActions") ? "safeActions" : "readOnly";
        }

        private String configString(String key, String fallback) {
            return context.config().get(key, fallback);
        }

        private int configInt(String key, int fallback) {
            try {
                // If getInt throws NumberFormatException for text such as "abc", the caller's
                // fallback is returned instead of aborting the run.
                return context.config().getInt(key, fallback);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        private boolean configBoolean(String key, boolean fallback) {
            return context.config().getBoolean(key, fallback);
        }

        private static boolean hasWidgetSnapshot(GameState state) {
            // The snapshot counts as having widgets only when it is non-null and its widget list
            // is non-empty.
            return state != null && !state.widgets().isEmpty();
        }

        private static boolean widgetTextMatches(GameState state, String evidence, String... additionalEvidence) {
            // Returns false when there are no additional words, so the main evidence word alone
            // never satisfies the check.
            if (state == null || evidence == null || additionalEvidence == null || additionalEvidence.length == 0) {
                return false;
            }
            String target = normalizeText(evidence);
            if (target.isBlank()) {
                return false;
            }
            return state.widgets().stream().anyMatch(widget -> {
                String haystack = combineWidgetText(widget.text(), widget.name(), widget.actions());
                // Matches are substrings of the combined text, so "on" also counts inside a longer
                // word such as "bonus".
                if (!haystack.contains(target)) {
                    return false;
                }
                for (String candidate : additionalEvidence) {
                    String normalized = normalizeText(candidate);
                    // Additional words that are blank after normalization are ignored. A single
                    // non-blank match is enough.
                    if (!normalized.isBlank() && haystack.contains(normalized)) {
                        return true;
                    }
                }
                return false;
            });
        }

        private static boolean widgetPercentMatches(GameState state, String evidence) {
            if (state == null || evidence == null) {
                return false;
            }
            String target = normalizeText(evidence);
            if (target.isBlank()) {
                return false;
            }
            return state.widgets().stream().anyMatch(widget -> {
                String haystack = combineWidgetText(widget.text(), widget.name(), widget.actions());
                // matches() must cover the whole string, hence the leading and trailing ".*". For
                // example, "run energy 87%" contains "run" and "87%" and matches, while "run
                // energy" alone does not.
                return haystack.contains(target) && haystack.matches(".*\\d{1,3}\\s*%.*");
            });
        }

        private static String combineWidgetText(String text, String name, List<String> actions) {
            // Joins text, name and actions with spaces, treats nulls as empty, and normalizes the
            // result once, so one search covers all three fields.
            return normalizeText((text == null ? "" : text)
                    + " "
                    + (name == null ? "" : name)
                    + " "
                    + String.join(" ", actions == null ? List.<String>of() : actions));
        }

        private static String normalizeText(String text) {
            if (text == null) {
                return "";
            }
            // Turns non-breaking spaces into spaces, strips angle-bracket tags, trims, and
            // lowercases with the root locale. For example, " <b>Run</b> 87% " becomes "run 87%".
            return text.replace('\u00a0', ' ')
                    .replaceAll("<[^>]+>", "")
                    .trim()
                    .toLowerCase(Locale.ROOT);
        }

        private static String describeError(Throwable throwable) {
            Throwable current = throwable;
            // Walks to the innermost cause, so a wrapper exception reports the underlying error's
            // class and message.
            while (current.getCause() != null) {
                current = current.getCause();
            }

            String message = current.getMessage();
            // The message is appended only when it is non-blank. For example, a wrapped
            // IllegalStateException("no client") becomes "IllegalStateException: no client".
            return current.getClass().getSimpleName()
                    + (message == null || message.isBlank() ? "" : ": " + message);
        }
    }

    @FunctionalInterface
    interface ValueProbe {
        String run();
    }

    @FunctionalInterface
    interface ActionProbe {
        ActionResult run();
    }

    @FunctionalInterface
    interface ItemAction {
        ActionResult run(Item item);
    }

    /**
     * One recorded outcome. The status is always "PASS", "SKIP" or "FAIL", and the detail is never
     * null.
     */
    record ProbeResult(String status, String name, String detail) {
    }

    /**
     * A catalogue entry. The label repeats the id, and the action flag marks interaction probes.
     */
    public record ProbeEntry(String id, String group, String label, boolean action) {
    }
}
