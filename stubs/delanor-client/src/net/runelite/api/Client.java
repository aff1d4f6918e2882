// Stand-in for the Delanor game client: the client object with its small world and menu-action entry.
package net.runelite.api;

import java.awt.Color;
import java.awt.Polygon;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import net.runelite.api.coords.WorldPoint;

public final class Client {
    public static final int BASE_X = 3200;
    public static final int BASE_Y = 3200;
    public static final int SCENE_SIZE = 20;
    public static final int TILE_SIZE = 20;
    public static final String ACTION_LOG = "delanor-actions.log";
    private static final int INVENTORY = 93;
    private static final int EQUIPMENT = 94;
    private static final String[] CHATTER = {"Selling logs, 4 gp each", "Anyone seen the goblin?", "Nice altar"};

    private final Path actionLog;
    private final Map<Integer, ItemComposition> items = new HashMap<>();
    private final Map<Integer, ObjectComposition> objects = new HashMap<>();
    private final Tile[][][] tiles = new Tile[1][SCENE_SIZE][SCENE_SIZE];
    private final Scene scene = new Scene(tiles);
    private final Player localPlayer = new Player(1, "Aldric", 3, point(3210, 3210));
    private final List<Player> players = List.of(localPlayer, new Player(2, "Tester", 12, point(3211, 3212)));
    private final List<NPC> npcs;
    private final Item[] inventory = new Item[28];
    private final Item[] equipment = new Item[14];
    private final Map<Skill, Integer> levels = new HashMap<>();
    private final Deque graphicsObjects = new Deque();
    private final Deque projectiles = new Deque();
    private final Widget chatLine = new Widget(162 << 16 | 1, 4, "Chat", "", new String[0]);
    private final Widget[] widgetRoots;
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private final List<String> recorded = new CopyOnWriteArrayList<>();
    private final Random random = new Random(7);
    private volatile int tick;
    private volatile int boostedHitpoints = 10;

    public Client(Path workingDirectory) {
        actionLog = workingDirectory.resolve(ACTION_LOG);
        for (int x = 0; x < SCENE_SIZE; x++) {
            for (int y = 0; y < SCENE_SIZE; y++) {
                tiles[0][x][y] = new Tile(point(BASE_X + x, BASE_Y + y));
            }
        }
        item(995, "Coins", 1, null, null, null, null, "Drop");
        item(526, "Bones", 1, "Bury", null, null, null, "Drop");
        item(1351, "Bronze axe", 16, null, "Wield", null, null, "Drop");
        item(1277, "Bronze sword", 26, null, "Wield", null, null, "Drop");
        item(2550, "Ring of recoil", 900, null, "Wear", null, null, "Drop");
        item(2309, "Bread", 12, "Eat", null, null, null, "Drop");
        item(590, "Tinderbox", 1, null, null, null, null, "Drop");
        item(1511, "Logs", 4, null, null, null, null, "Drop");
        int[][] carried = {{1351, 1}, {2550, 1}, {2309, 1}, {995, 120}, {590, 1}, {1511, 1}};
        for (int slot = 0; slot < carried.length; slot++) {
            inventory[slot] = new Item(carried[slot][0], carried[slot][1]);
        }
        equipment[3] = new Item(1277, 1);
        tile(3208, 3208).getGroundItems().add(new Item(995, 25));
        tile(3212, 3205).getGroundItems().add(new Item(526, 1));

        TileObject altar = object(31858, "Altar", 3213, 3213, "Pray-at", null, null, null, null);
        tile(3213, 3213).addGameObject(altar);
        tile(3205, 3214).addGameObject(object(10355, "Bank booth", 3205, 3214, "Bank", "Collect", null, null, null));
        tile(3215, 3207).addGameObject(object(1276, "Tree", 3215, 3207, "Chop down", null, null, null, null));
        tile(3209, 3205).setWallObject(object(1530, "Door", 3209, 3205, "Open", null, null, null, null));
        tile(3204, 3206).setGroundObject(object(882, "Manhole", 3204, 3206, "Climb-down", null, null, null, null));
        graphicsObjects.addLast(new GraphicsObject(86, altar.getWorldLocation()));

        npcs = List.of(
                new NPC(0, new NPCComposition(2148, "Trading Clerk", 0, "Talk-to", "Bank", null, null, null), point(3206, 3212)),
                new NPC(1, new NPCComposition(3029, "Goblin", 2, null, "Attack", null, null, null), point(3213, 3206)),
                new NPC(2, new NPCComposition(1173, "Chicken", 1, null, "Attack", null, null, null), point(3203, 3203)));

        levels.put(Skill.HITPOINTS, 10);
        levels.put(Skill.ATTACK, 4);
        levels.put(Skill.STRENGTH, 3);
        levels.put(Skill.WOODCUTTING, 7);
        widgetRoots = new Widget[] {
            new Widget(160 << 16, 0, "Minimap orbs", "", new String[0],
                    new Widget(160 << 16 | 1, 4, "Run", "Run: on 100%", new String[] {"Toggle Run"}),
                    new Widget(160 << 16 | 2, 4, "Special", "Special attack: off 100%", new String[] {"Use Special Attack"})),
            new Widget(593 << 16, 0, "Combat options", "", new String[0],
                    new Widget(593 << 16 | 1, 4, "Auto retaliate", "Auto retaliate: on", new String[] {"Auto retaliate"})),
            new Widget(162 << 16, 0, "Chatbox", "", new String[0], chatLine)
        };
    }

    private static WorldPoint point(int x, int y) {
        return new WorldPoint(x, y, 0);
    }

    private Tile tile(int x, int y) {
        return tiles[0][x - BASE_X][y - BASE_Y];
    }

    private void item(int id, String name, int price, String... actions) {
        items.put(id, new ItemComposition(id, name, price, actions));
    }

    private TileObject object(int id, String name, int x, int y, String... actions) {
        objects.put(id, new ObjectComposition(id, name, actions));
        return new TileObject(id, point(x, y));
    }

    /** One game tick: the goblin wanders and fights, hitpoints drain and recover, a player talks. */
    public void tick() {
        int now = ++tick;
        NPC goblin = npcs.get(1);
        WorldPoint at = goblin.getWorldLocation();
        int x = Math.max(3210, Math.min(3216, at.getX() + random.nextInt(3) - 1));
        int y = Math.max(3203, Math.min(3208, at.getY() + random.nextInt(3) - 1));
        goblin.setWorldLocation(point(x, y));
        boolean fighting = now % 10 < 5;
        goblin.healthRatio = fighting ? 30 - (now % 10) * 6 : -1;
        goblin.animation = fighting ? 6184 : -1;
        boostedHitpoints = 10 - now / 5 % 3;
        if (now % 15 == 0) {
            addChat("Tester: " + CHATTER[now / 15 % CHATTER.length]);
        }
    }

    public int getTick() {
        return tick;
    }

    /** The menu-action entry point; each call is recorded in the window and in the working directory. */
    public void doAction(int unused, int param0, int param1, int opcode, int identifier, int itemId,
                         String option, String target, int canvasX, int canvasY) {
        record(String.format("doAction(%d, %d, %d, %d, %d, %d, \"%s\", \"%s\", %d, %d)",
                unused, param0, param1, opcode, identifier, itemId, option, target, canvasX, canvasY));
    }

    public void sendChat(String text) {
        addChat(localPlayer.getName() + ": " + text);
        record("chat \"" + text + "\"");
    }

    public void recordKey(String key) {
        record("key " + key);
    }

    private void addChat(String line) {
        chat.add(line);
        chatLine.setText(line);
    }

    private void record(String line) {
        recorded.add(line);
        try {
            Files.writeString(actionLog, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public List<String> getRecordedActions() {
        return List.copyOf(recorded);
    }

    public List<String> getChatMessages() {
        return List.copyOf(chat);
    }

    public Player getLocalPlayer() {
        return localPlayer;
    }

    public List<Player> getPlayers() {
        return players;
    }

    public List<NPC> getNpcs() {
        return npcs;
    }

    public Scene getScene() {
        return scene;
    }

    public int getPlane() {
        return 0;
    }

    public int getBaseX() {
        return BASE_X;
    }

    public int getBaseY() {
        return BASE_Y;
    }

    public ItemContainer getItemContainer(int id) {
        return id == INVENTORY ? new ItemContainer(inventory) : id == EQUIPMENT ? new ItemContainer(equipment) : null;
    }

    public ItemComposition getItemComposition(int id) {
        return items.get(id);
    }

    public ObjectComposition getObjectDefinition(int id) {
        return objects.get(id);
    }

    public Deque getGraphicsObjectDeque() {
        return graphicsObjects;
    }

    public Deque getProjectilesDeque() {
        return projectiles;
    }

    public Widget[] getWidgetRoots() {
        return widgetRoots.clone();
    }

    public int getRealSkillLevel(Skill skill) {
        return levels.getOrDefault(skill, 1);
    }

    public int getBoostedSkillLevel(Skill skill) {
        return skill == Skill.HITPOINTS ? boostedHitpoints : getRealSkillLevel(skill);
    }

    public int getSkillExperience(Skill skill) {
        return switch (getRealSkillLevel(skill)) {
            case 3 -> 174;
            case 4 -> 276;
            case 7 -> 650;
            case 10 -> 1154;
            default -> 0;
        };
    }

    /** The tile's square on the canvas, or null for a tile outside the scene. */
    public Polygon getCanvasTilePoly(int x, int y, int plane) {
        int sceneX = x - BASE_X;
        int sceneY = y - BASE_Y;
        if (plane != 0 || sceneX < 0 || sceneY < 0 || sceneX >= SCENE_SIZE || sceneY >= SCENE_SIZE) {
            return null;
        }
        int left = 8 + sceneX * TILE_SIZE;
        int top = 8 + (SCENE_SIZE - 1 - sceneY) * TILE_SIZE;
        return new Polygon(new int[] {left, left + TILE_SIZE, left + TILE_SIZE, left},
                new int[] {top, top, top + TILE_SIZE, top + TILE_SIZE}, 4);
    }

    /** Item sprites: a disc in the item's colour; index 1 to 4 picks a frame, each one darker. */
    public SpritePixels getSprite(int spriteId, int index) {
        if (!items.containsKey(spriteId) || index < 1 || index > 4) {
            return null;
        }
        int size = 32;
        int argb = Color.HSBtoRGB(spriteId % 97 / 97f, 0.6f, 1f - (index - 1) * 0.2f);
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                double dx = x - 15.5;
                double dy = y - 15.5;
                pixels[y * size + x] = dx * dx + dy * dy <= 196 ? argb : 0;
            }
        }
        return new SpritePixels(size, size, pixels);
    }
}
