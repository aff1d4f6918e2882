// Stand-in for the Evolve game client: the client singleton with a small world around the local
// player. doAction, doWalkTo, isDialogueOpen and the keys typed into the game view are recorded:
// in recordedCalls(), in the game view, and in evolve-client-calls.log in the working directory.
package com.client;

import com.client.graphics.interfaces.RSInterface;
import com.client.utilities.settings.Settings;

import com.google.inject.Injector;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.runelite.api.ChatMessageType;
import net.runelite.api.GameState;
import net.runelite.api.ItemComposition;
import net.runelite.api.ItemContainer;
import net.runelite.api.Skill;
import net.runelite.api.SpritePixels;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.widgets.Widget;
import net.runelite.client.RuneLite;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.grounditems.GroundItemsPlugin;
import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.rs.api.RSIterableNodeHashTable;
import net.runelite.rs.api.RSNodeDeque;
import net.runelite.rs.api.RSPlayer;
import net.runelite.rs.api.RSScene;
import net.runelite.rs.api.RSWidget;

public final class Client implements net.runelite.api.Client {
    public static Client instance;
    public static String server = "127.0.0.1";
    public static int openInterfaceID = -1;
    public static int tabID;
    public static int[] tabInterfaceIDs = new int[14];

    static final int BANK_INTERFACE = 5292;
    static final int BANK_ITEMS = 5382;
    static final int PRAYER_TAB = 5608;
    // Opcode of the fifth ("-X") option on an interface item, which asks for an amount.
    private static final int ITEM_OPTION_X = 53;
    private static final Settings userSettings = new Settings();
    private static final String[] PRAYERS = {"Thick Skin", "Burst of Strength", "Clarity of Thought",
            "Rock Skin", "Superhuman Strength", "Improved Reflexes", "Rapid Restore", "Rapid Heal",
            "Protect Item", "Steel Skin", "Ultimate Strength", "Incredible Reflexes", "Protect from Magic",
            "Protect from Missiles", "Protect from Melee"};

    private final Path callLog;
    private final int baseX = 3041;
    private final int baseY = 3441;
    private final int plane = 0;
    private final Scene scene = new Scene();
    private final RSNodeDeque[][][] groundItems = new RSNodeDeque[4][104][104];
    private final NodeDeque graphicsObjects = new NodeDeque();
    private final NodeDeque projectiles = new NodeDeque();
    private final Player localPlayer;
    private final List<Player> players;
    private final List<Npc> npcs;
    private final Map<Integer, ItemDefinition> items = Map.of(
            995, new ItemDefinition(995, "Coins", 1, null, null, null, null, "Drop"),
            2550, new ItemDefinition(2550, "Ring of recoil", 2_000, null, "Wear", null, null, "Drop"),
            385, new ItemDefinition(385, "Shark", 1_000, "Eat", null, null, null, "Drop"),
            526, new ItemDefinition(526, "Bones", 100, "Bury", null, null, null, "Drop"),
            1511, new ItemDefinition(1511, "Logs", 50, null, null, null, null, "Drop"),
            560, new ItemDefinition(560, "Death rune", 200, null, null, null, null, "Drop"),
            4151, new ItemDefinition(4151, "Abyssal whip", 120_000, null, "Wield", null, null, "Drop"),
            1163, new ItemDefinition(1163, "Rune full helm", 20_000, null, "Wear", null, null, "Drop"));
    private final Map<Integer, ItemTable> containers = Map.of(
            3214, new ItemTable(28).set(0, 2550, 1).set(1, 385, 1).set(2, 385, 1).set(3, 995, 5_000).set(4, 526, 1),
            94, new ItemTable(14).set(0, 1163, 1).set(3, 4151, 1));
    private final int[] realLevels = new int[Skill.values().length];
    private final int[] boostedLevels = new int[Skill.values().length];
    private final int[] varps = new int[2_000];
    private final int[] varbits = new int[6_000];
    private final MessageTable messages = new MessageTable();
    private final List<String> calls = new ArrayList<>();
    private int callRepeats = 1;
    private int nextMessageId;
    private volatile GameState gameState = GameState.STARTING;
    private volatile int gameCycle;
    private volatile boolean dialogueOpen;
    private volatile String input = "";
    private volatile GameView view;

    private Client(Path workingDirectory) {
        callLog = workingDirectory.resolve("evolve-client-calls.log");
        WorldPoint start = new WorldPoint(baseX + 52, baseY + 52, plane);
        localPlayer = new Player(1, "Evolve Tester", 110, start);
        players = List.of(localPlayer, new Player(2, "Stand-in Friend", 64, offset(start, 1, 3)));
        npcs = List.of(
                new Npc(1, new NpcDefinition(3227, "Trading Clerk", 0, "Talk-to", "Bank", "Collect", null, null),
                        offset(start, -3, 1)),
                new Npc(2, new NpcDefinition(3029, "Goblin", 2, null, "Attack", null, null, null),
                        offset(start, 2, -2)));
        for (int x = 46; x <= 58; x++) {
            for (int y = 46; y <= 58; y++) {
                scene.getTiles()[plane][x][y] = new Tile(new WorldPoint(baseX + x, baseY + y, plane), x, y);
            }
        }
        placeObject(-3, 2, 24101);
        placeObject(3, 2, 31858);
        placeObject(4, -3, 1276);
        dropItem(1, -1, 995, 100);
        dropItem(-1, -2, 526, 1);
        for (Skill skill : Skill.values()) {
            realLevels[skill.ordinal()] = switch (skill) {
                case ATTACK -> 75;
                case STRENGTH -> 80;
                case DEFENCE, RANGED -> 70;
                case HITPOINTS -> 82;
                case PRAYER -> 52;
                case MAGIC -> 64;
                default -> 30;
            };
            boostedLevels[skill.ordinal()] = realLevels[skill.ordinal()];
        }
        boostedLevels[Skill.HITPOINTS.ordinal()] = 76;
        boostedLevels[Skill.PRAYER.ordinal()] = 43;
        varps[300] = 1_000;
        varps[301] = 0;
        varps[1359] = 0;
        varbits[5451] = 1;
        varbits[5453] = 1;
        buildInterfaces();
        addMessage(ChatMessageType.GAMEMESSAGE, "", "Welcome to Evolve.");
    }

    private static WorldPoint offset(WorldPoint point, int dx, int dy) {
        return new WorldPoint(point.getX() + dx, point.getY() + dy, point.getPlane());
    }

    private void placeObject(int dx, int dy, int id) {
        scene.getTiles()[plane][52 + dx][52 + dy].addGameObject(new SceneObject(id));
    }

    private void dropItem(int dx, int dy, int id, int quantity) {
        NodeDeque deque = new NodeDeque();
        deque.addLast(new GroundItem(id, quantity));
        groundItems[plane][52 + dx][52 + dy] = deque;
    }

    private void buildInterfaces() {
        RSInterface.add(BANK_INTERFACE, 0).children = new int[]{5383, BANK_ITEMS, 5384};
        RSInterface.add(5383, 4).message = "The Bank of Evolve";
        RSInterface bankItems = RSInterface.add(BANK_ITEMS, 2);
        bankItems.actions = new String[]{"Withdraw-1", "Withdraw-5", "Withdraw-10", "Withdraw-All", "Withdraw-X"};
        bankItems.inventoryItemId = new int[]{1512, 386, 561};
        bankItems.inventoryAmounts = new int[]{250, 40, 1_000};
        RSInterface.add(5384, 5).tooltip = "Close";
        int[] prayerIds = new int[PRAYERS.length + 2];
        for (int i = 0; i < PRAYERS.length; i++) {
            prayerIds[i] = 5609 + i;
            RSInterface.add(prayerIds[i], 5).tooltip = "Activate " + PRAYERS[i];
        }
        prayerIds[PRAYERS.length] = 19829;
        RSInterface.add(19829, 5).tooltip = "Activate Rigour";
        prayerIds[PRAYERS.length + 1] = 19831;
        RSInterface.add(19831, 5).tooltip = "Activate Augury";
        RSInterface.add(PRAYER_TAB, 0).children = prayerIds;
        openInterfaceID = BANK_INTERFACE;
        tabID = 5;
        tabInterfaceIDs[tabID] = PRAYER_TAB;
    }

    /**
     * Builds the client, its never-shown window and the injector, then logs in. The world ticks
     * every 600 ms and the view repaints every 100 ms until the view is taken off screen.
     */
    public static void start(Path workingDirectory) throws InterruptedException, InvocationTargetException {
        Client client = new Client(workingDirectory);
        instance = client;
        OverlayManager overlays = new OverlayManager();
        SwingUtilities.invokeAndWait(() -> {
            GameView view = new GameView(client, overlays);
            ClientUI ui = new ClientUI(view);
            client.view = view;
            RuneLite.start(new Injector(Map.of(ClientUI.class, ui, OverlayManager.class, overlays,
                    PluginManager.class, new PluginManager(new GroundItemsPlugin()),
                    net.runelite.api.Client.class, client, Client.class, client)));
            Timer ticker = new Timer(600, null);
            ticker.addActionListener(event -> {
                if (view.detached()) {
                    ticker.stop();
                }
                client.tick();
            });
            Timer painter = new Timer(100, null);
            painter.addActionListener(event -> {
                if (view.detached()) {
                    painter.stop();
                }
                view.repaint();
            });
            ticker.start();
            painter.start();
        });
        // The client is marked logged in as soon as the view and timers exist, without contacting
        // any server; a real client reaches this state only after a login.
        client.gameState = GameState.LOGGED_IN;
    }

    /** Advances one game tick; every five ticks a chat message arrives. */
    private void tick() {
        int cycle = ++gameCycle;
        if (cycle % 10 == 0) {
            addMessage(ChatMessageType.PUBLICCHAT, "Stand-in Friend", "Hello at cycle " + cycle + ".");
        } else if (cycle % 10 == 5) {
            addMessage(ChatMessageType.GAMEMESSAGE, "", "Cycle " + cycle + ": the world is running.");
        }
    }

    private synchronized void addMessage(ChatMessageType type, String name, String text) {
        messages.add(new ChatMessage(++nextMessageId, type, name, text, (int) (System.currentTimeMillis() / 1000)));
    }

    public Socket openSocket(int port) throws IOException {
        return new Socket(server, port);
    }

    @Override
    public GameState getGameState() {
        return gameState;
    }

    public int getGameCycle() {
        return gameCycle;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public List<Npc> getNpcs() {
        return npcs;
    }

    public RSNodeDeque getGraphicsObjectDeque() {
        return graphicsObjects;
    }

    public RSNodeDeque getProjectilesDeque() {
        return projectiles;
    }

    public RSPlayer getLocalPlayer() {
        return localPlayer;
    }

    public int getLocalPlayerIndex() {
        return localPlayer.getIndex();
    }

    public RSScene getScene() {
        return scene;
    }

    /**
     * This and getWidgetRoots always return empty arrays here, even though buildInterfaces
     * registers the bank and prayer interfaces; a real client returns the widgets it has loaded.
     */
    public RSWidget[][] getWidgets() {
        return new RSWidget[0][];
    }

    public Widget[] getWidgetRoots() {
        return new Widget[0];
    }

    public ItemContainer getItemContainer(int id) {
        return containers.get(id);
    }

    public ItemComposition getItemComposition(int id) {
        return items.get(id);
    }

    public RSNodeDeque[][][] getGroundItemDeque() {
        return groundItems;
    }

    public int[] getVarps() {
        return varps.clone();
    }

    public int getVarpValue(int id) {
        return varps[id];
    }

    public int getVarbitValue(int id) {
        return varbits[id];
    }

    public RSIterableNodeHashTable getMessages() {
        return messages;
    }

    public int getBoostedSkillLevel(Skill skill) {
        return boostedLevels[skill.ordinal()];
    }

    public int getRealSkillLevel(Skill skill) {
        return realLevels[skill.ordinal()];
    }

    /**
     * Gives the least experience for the real level, not the player's own total as a client would:
     * the sum of floor(l + 300 * 2^(l/7)) over each level below it, divided by four. Level 1 gives
     * 0, and level 2 gives floor(332 / 4) = 83.
     */
    public int getSkillExperience(Skill skill) {
        double points = 0;
        for (int level = 1; level < realLevels[skill.ordinal()]; level++) {
            points += Math.floor(level + 300 * Math.pow(2, level / 7.0));
        }
        return (int) (points / 4);
    }

    public int getPlane() {
        return plane;
    }

    public int getBaseX() {
        return baseX;
    }

    public int getBaseY() {
        return baseY;
    }

    @Override
    public Polygon getCanvasTilePoly(int x, int y, int plane) {
        GameView current = view;
        if (current == null || plane != this.plane) {
            return null;
        }
        Point centre = current.toCanvas(new WorldPoint(x, y, plane));
        int half = GameView.TILE_SIZE / 2;
        Polygon square = new Polygon(new int[]{-half, half, half, -half}, new int[]{-half, -half, half, half}, 4);
        square.translate(centre.x, centre.y);
        return square.intersects(0, 0, current.getWidth(), current.getHeight()) ? square : null;
    }

    /** Item sprites: a square in the item's colour; index 1 to 4 picks a frame, each one darker. */
    @Override
    public SpritePixels getSprite(int spriteId, int index) {
        if (!items.containsKey(spriteId) || index < 1 || index > 4) {
            return null;
        }
        int size = 32;
        int argb = Color.HSBtoRGB(spriteId % 89 / 89f, 0.7f, 1f - (index - 1) * 0.2f);
        int[] pixels = new int[size * size];
        for (int y = 4; y < size - 4; y++) {
            for (int x = 4; x < size - 4; x++) {
                pixels[y * size + x] = x < 6 || y < 6 || x >= size - 6 || y >= size - 6 ? 0xff000000 : argb;
            }
        }
        return new SpritePixels(size, size, pixels);
    }

    public static Settings getUserSettings() {
        return userSettings;
    }

    public void doAction(int unused, int param0, int param1, int opcode, long identifier, int itemId,
                         String option, String target, int canvasX, int canvasY) {
        // Only records the call instead of performing the menu action as a game client would;
        // opcode 53 also clears the typed input and opens the amount dialogue, which Enter in
        // keyTyped closes.
        record("doAction(" + unused + ", " + param0 + ", " + param1 + ", " + opcode + ", " + identifier + ", "
                + itemId + ", \"" + option + "\", \"" + target + "\", " + canvasX + ", " + canvasY + ")", false);
        if (opcode == ITEM_OPTION_X) {
            input = "";
            dialogueOpen = true;
        }
    }

    /**
     * Walks the local player to the scene tile (destX, destY). A tile holding an object is
     * blocked unless the call asks to ignore collision (ignoreCollisionX not 0).
     */
    public boolean doWalkTo(int type, int startX, int startY, int unused1, int ignoreCollisionX, int unused2,
                            int ignoreCollisionY, int unused3, int destY, boolean unused4, int destX) {
        // Scene coordinates run from 0 to 103; a destination outside them, such as destX 104, is
        // refused with false but is still recorded.
        boolean inScene = destX >= 0 && destY >= 0 && destX < 104 && destY < 104;
        Tile tile = inScene ? scene.getTiles()[plane][destX][destY] : null;
        boolean blocked = tile != null && tile.getGameObjects().length > 0 && ignoreCollisionX == 0;
        boolean accepted = inScene && !blocked;
        // The move is instant: the player lands on the destination during this call instead of
        // walking there over ticks.
        if (accepted) {
            localPlayer.setWorldLocation(new WorldPoint(baseX + destX, baseY + destY, plane));
        }
        record("doWalkTo(" + type + ", " + startX + ", " + startY + ", " + unused1 + ", " + ignoreCollisionX
                + ", " + unused2 + ", " + ignoreCollisionY + ", " + unused3 + ", " + destY + ", " + unused4
                + ", " + destX + ") -> " + accepted, false);
        return accepted;
    }

    public boolean isDialogueOpen() {
        boolean open = dialogueOpen;
        record("isDialogueOpen() -> " + open, true);
        return open;
    }

    /** A character typed into the game view: Enter submits the amount dialogue or the chat line. */
    void keyTyped(char character) {
        // Enter takes the whole line and clears it first; with the amount dialogue open, the line
        // is recorded as the amount even when it is blank, and otherwise a non-blank line is
        // recorded and posted as the local player's public chat.
        if (character == '\n' || character == '\r') {
            String line = input;
            input = "";
            if (dialogueOpen) {
                dialogueOpen = false;
                record("amount entered: " + line, false);
            } else if (!line.isBlank()) {
                record("typed: " + line, false);
                addMessage(ChatMessageType.PUBLICCHAT, localPlayer.getName(), line);
            }
        } else if (character == '\b') {
            input = input.isEmpty() ? "" : input.substring(0, input.length() - 1);
        } else if (!Character.isISOControl(character)) {
            input = input + character;
        }
    }

    void keyPressed(String keyText) {
        record("key pressed: " + keyText, false);
    }

    /** Each call is kept; consecutive polls with the same answer are counted on one entry. */
    private synchronized void record(String call, boolean collapseRepeats) {
        // A repeated poll such as isDialogueOpen() -> false matches the previous entry by prefix,
        // whether plain or already ending in x2, and becomes x3 and so on. These repeats return
        // before the file write, so the log file gets one line per run.
        if (collapseRepeats && !calls.isEmpty() && calls.get(calls.size() - 1).startsWith(call)) {
            callRepeats++;
            calls.set(calls.size() - 1, call + " x" + callRepeats);
            return;
        }
        callRepeats = 1;
        calls.add(call);
        // At most 500 entries are kept by dropping the oldest; the log file itself is not trimmed.
        if (calls.size() > 500) {
            calls.remove(0);
        }
        try {
            Files.writeString(callLog, call + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException error) {
            System.err.println("Evolve stand-in could not write " + callLog + ": " + error.getMessage());
        }
    }

    public synchronized List<String> recordedCalls() {
        return List.copyOf(calls);
    }

    // Read by the game view.
    Player localPlayer() {
        return localPlayer;
    }

    List<ChatMessage> latestMessages(int count) {
        return messages.latest(count);
    }

    boolean dialogueOpen() {
        return dialogueOpen;
    }

    String input() {
        return input;
    }

    List<SceneObject> objectsAt(int sceneX, int sceneY) {
        Tile tile = scene.getTiles()[plane][sceneX][sceneY];
        return tile == null ? List.of() : List.of(tile.getGameObjects());
    }

    List<GroundItem> groundItemsAt(int sceneX, int sceneY) {
        List<GroundItem> found = new ArrayList<>();
        RSNodeDeque deque = groundItems[plane][sceneX][sceneY];
        if (deque != null) {
            for (Node node = (Node) deque.getSentinel().getNext(); node != deque.getSentinel(); node = node.next) {
                found.add((GroundItem) node);
            }
        }
        return found;
    }

    String itemName(int id) {
        ItemDefinition definition = items.get(id);
        return definition == null ? String.valueOf(id) : definition.getName();
    }
}
