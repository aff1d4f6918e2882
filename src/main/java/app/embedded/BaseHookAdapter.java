package app.embedded;

import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugOverlayType;

import java.awt.Polygon;
import java.lang.reflect.Method;
import java.util.List;

/**
 * What the debug layer reads from a live client: the local player's tile, the entities of each
 * overlay type, and where a tile lies on the client's canvas. Reads run on the Swing thread while
 * the client changes its world, so a failed read gives nothing instead of throwing.
 */
public abstract class BaseHookAdapter {
    private final Object client;
    private final Method canvasTilePoly;

    protected BaseHookAdapter(Object client) {
        this.client = client;
        this.canvasTilePoly = EmbeddedDelanorClient.findMethodOrNull(client.getClass(), "getCanvasTilePoly",
                int.class, int.class, int.class);
    }

    public abstract WorldPoint localLocation();

    public abstract List<Entity> entities(DebugOverlayType type);

    /** The tile's outline on the client's canvas, or null when the tile is not on screen. */
    public Polygon tileOutline(WorldPoint location) {
        if (canvasTilePoly == null) {
            return null;
        }
        try {
            return canvasTilePoly.invoke(client, location.x(), location.y(), location.plane()) instanceof Polygon polygon
                    ? polygon
                    : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    public record Entity(String name, WorldPoint location) {
    }
}
