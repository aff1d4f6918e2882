package app.embedded;

import com.raldanor.core.GameObject;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.GroundItem;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugOverlayType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The debug layer's view of the Delanor client, read through the same hooks that build its game
 * state.
 */
public final class ClientDebugOverlay extends BaseHookAdapter {
    private final EmbeddedDelanorClient.ClientHooks hooks;

    public ClientDebugOverlay(ClassLoader loader, Object client) throws ReflectiveOperationException {
        super(client);
        this.hooks = new EmbeddedDelanorClient.ClientHooks(loader, client);
    }

    @Override
    public WorldPoint localLocation() {
        return EmbeddedDelanorClient.toWorldPoint(EmbeddedDelanorClient.invokeGetter(hooks.client, "getLocalPlayer"));
    }

    @Override
    public List<Entity> entities(DebugOverlayType type) {
        WorldPoint local = localLocation();
        List<Entity> entities = new ArrayList<>();
        switch (type) {
            case NPCS -> hooks.readNpcs().forEach(npc -> entities.add(new Entity(npc.name(), npc.location())));
            case PLAYERS -> {
                for (GamePlayer player : hooks.readPlayers()) {
                    entities.add(new Entity(player.name(), player.location()));
                }
            }
            case GROUND_ITEMS -> {
                for (GroundItem item : hooks.readGroundItems(local)) {
                    entities.add(new Entity(item.name() + " x" + item.quantity(), item.location()));
                }
            }
            case GAME_OBJECTS, WALL_OBJECTS, DECORATIVE_OBJECTS, GROUND_OBJECTS -> {
                // GameObject.type names the scene slot in the singular, e.g. WALL_OBJECT.
                String slot = type.name().substring(0, type.name().length() - 1);
                for (GameObject object : hooks.readObjects(local)) {
                    if (object.type().equals(slot)) {
                        entities.add(new Entity(object.name() + " (" + object.id() + ")", object.location()));
                    }
                }
            }
            case TILES -> addTiles(entities, local);
            case GRAPHICS_OBJECTS, PROJECTILES -> {
                boolean graphics = type == DebugOverlayType.GRAPHICS_OBJECTS;
                for (Object node : hooks.readDequeNodes(graphics ? hooks.graphicsObjects : hooks.projectiles)) {
                    WorldPoint location = graphics ? EmbeddedDelanorClient.toWorldPoint(node) : projectileTile(node, local);
                    entities.add(new Entity(type.name().toLowerCase(Locale.ROOT) + " "
                            + EmbeddedDelanorClient.invokeIntGetter(node, "getId", -1), location));
                }
            }
        }
        return entities;
    }

    private void addTiles(List<Entity> entities, WorldPoint local) {
        Object tiles = hooks.readTiles();
        if (tiles == null || !tiles.getClass().isArray() || local.plane() >= Array.getLength(tiles)) {
            return;
        }
        Object plane = Array.get(tiles, local.plane());
        for (int x = 0; plane != null && x < Array.getLength(plane); x++) {
            Object column = Array.get(plane, x);
            for (int y = 0; column != null && y < Array.getLength(column); y++) {
                WorldPoint location = EmbeddedDelanorClient.toWorldPoint(Array.get(column, y));
                entities.add(new Entity(location.x() + "," + location.y(), location));
            }
        }
    }

    /** Projectile coordinates are in 1/128 tile units from the scene base. */
    private WorldPoint projectileTile(Object node, WorldPoint local) {
        Object x = EmbeddedDelanorClient.invokeGetter(node, "getX");
        Object y = EmbeddedDelanorClient.invokeGetter(node, "getY");
        if (!(x instanceof Number fineX) || !(y instanceof Number fineY)) {
            return WorldPoint.ZERO;
        }
        return new WorldPoint(EmbeddedDelanorClient.invokeIntGetter(hooks.client, "getBaseX", 0) + ((int) Math.round(fineX.doubleValue()) >> 7),
                EmbeddedDelanorClient.invokeIntGetter(hooks.client, "getBaseY", 0) + ((int) Math.round(fineY.doubleValue()) >> 7),
                local.plane());
    }
}
