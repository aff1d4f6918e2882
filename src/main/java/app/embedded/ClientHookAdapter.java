package app.embedded;

import com.raldanor.core.GameGraphicsObject;
import com.raldanor.core.GameObject;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.GameProjectile;
import com.raldanor.core.GameTile;
import com.raldanor.core.GroundItem;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugOverlayType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The debug layer's view of the Evolve client, read through the hooks that build its game state,
 * under the member names that the launch's hook analysis resolved.
 */
final class ClientHookAdapter extends BaseHookAdapter {
    private final Object client;
    private final EvolveServer.ClientHooks hooks;
    private final String localPlayerGetter;

    ClientHookAdapter(ClassLoader loader, Object client, Map<String, String> hookNames)
            throws ReflectiveOperationException {
        super(client);
        this.client = client;
        this.hooks = new EvolveServer.ClientHooks(loader, client, hookNames);
        this.localPlayerGetter = hookNames.getOrDefault("snapshot.local-player", "getLocalPlayer");
    }

    @Override
    public WorldPoint localLocation() {
        return hooks.readWorldPoint(EvolveServer.invokeGetter(client, localPlayerGetter));
    }

    @Override
    public List<Entity> entities(DebugOverlayType type) {
        Object localPlayer = EvolveServer.invokeGetter(client, localPlayerGetter);
        WorldPoint local = hooks.readWorldPoint(localPlayer);
        List<Entity> entities = new ArrayList<>();
        try {
            switch (type) {
                case NPCS -> hooks.readNpcs(localPlayer)
                        .forEach(npc -> entities.add(new Entity(npc.name(), npc.location())));
                case PLAYERS -> {
                    for (GamePlayer player : hooks.readPlayers(localPlayer)) {
                        entities.add(new Entity(player.name(), player.location()));
                    }
                }
                case GROUND_ITEMS -> {
                    for (GroundItem item : hooks.findGroundItems(local)) {
                        entities.add(new Entity(item.name() + " x" + item.quantity(), item.location()));
                    }
                }
                case GAME_OBJECTS, WALL_OBJECTS, DECORATIVE_OBJECTS, GROUND_OBJECTS -> {
                    // GameObject.type names the scene slot in the singular, e.g. WALL_OBJECT.
                    String slot = type.name().substring(0, type.name().length() - 1);
                    for (GameObject object : hooks.readObjects(local)) {
                        if (object.type().equals(slot)) {
                            entities.add(new Entity(object.name(), object.location()));
                        }
                    }
                }
                case TILES -> {
                    for (GameTile tile : hooks.readTiles(local)) {
                        entities.add(new Entity(tile.location().x() + "," + tile.location().y(), tile.location()));
                    }
                }
                case GRAPHICS_OBJECTS -> {
                    for (GameGraphicsObject graphic : hooks.readGraphicsObjects(local)) {
                        entities.add(new Entity(label(type, graphic.id()), graphic.location()));
                    }
                }
                case PROJECTILES -> {
                    for (GameProjectile projectile : hooks.readProjectiles(local)) {
                        entities.add(new Entity(label(type, projectile.id()), projectile.location()));
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return List.of();
        }
        return entities;
    }

    private static String label(DebugOverlayType type, int id) {
        return type.name().toLowerCase(Locale.ROOT) + " " + id;
    }
}
