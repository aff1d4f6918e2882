package app.embedded;

import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugOverlayType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Map;

import javax.swing.Timer;

/**
 * Draws the enabled types of entities from a BaseHookAdapter. The static render draws into a
 * frame the client paints (the RuneLite overlay); an instance is the panel's own view, which
 * draws over the client's canvas after the client has painted it. Instance methods run on the
 * Swing thread.
 */
public final class DebugRenderer {
    private static final Map<DebugOverlayType, Color> colors = Map.of(
            DebugOverlayType.NPCS, Theme.colorHighlight,
            DebugOverlayType.PLAYERS, Theme.colorOnline,
            DebugOverlayType.GROUND_ITEMS, Theme.colorAccent,
            DebugOverlayType.GAME_OBJECTS, Theme.colorOffline,
            DebugOverlayType.WALL_OBJECTS, Theme.colorText,
            DebugOverlayType.DECORATIVE_OBJECTS, Theme.colorTextMuted,
            DebugOverlayType.GROUND_OBJECTS, Theme.colorAmber,
            DebugOverlayType.TILES, Theme.colorSeparator,
            DebugOverlayType.PROJECTILES, Color.MAGENTA,
            DebugOverlayType.GRAPHICS_OBJECTS, Color.CYAN);
    /** A heavyweight canvas cannot be covered by Swing, so the view redraws on it at this rate. */
    private static final int redrawMillis = 100;

    private final Timer redraw = new Timer(redrawMillis, event -> drawOnTarget());
    private Component canvas;
    private Component overlayTarget;
    private BaseHookAdapter dataSource;
    private OverlaySettings settings = OverlaySettings.disabled();

    public static void render(Graphics2D graphics, OverlaySettings settings, BaseHookAdapter source) {
        WorldPoint local = source.localLocation();
        graphics.setFont(Theme.consolasFont(Font.PLAIN, 11));
        for (DebugOverlayType type : DebugOverlayType.values()) {
            if (!settings.enabledTypes().contains(type)) {
                continue;
            }
            graphics.setColor(colors.get(type));
            for (BaseHookAdapter.Entity entity : source.entities(type)) {
                if (entity.location().plane() != local.plane()
                        || entity.location().distanceTo(local) > settings.maxDistance()) {
                    continue;
                }
                Polygon outline = source.tileOutline(entity.location());
                if (outline == null) {
                    continue;
                }
                graphics.drawPolygon(outline);
                if (settings.namesEnabled()) {
                    Rectangle bounds = outline.getBounds();
                    graphics.drawString(entity.name(), bounds.x, bounds.y - 2);
                }
            }
        }
    }

    public void setCanvas(Component canvas) {
        this.canvas = canvas;
        refresh();
    }

    /** Draws on this component, in the canvas's coordinates, instead of the canvas while it is set. */
    public void setOverlayTarget(Component target) {
        this.overlayTarget = target;
        refresh();
    }

    public void setDataSource(BaseHookAdapter source) {
        this.dataSource = source;
        refresh();
    }

    public void setSettings(OverlaySettings settings) {
        this.settings = settings;
        refresh();
    }

    public void clear() {
        setSettings(OverlaySettings.disabled());
    }

    private Component target() {
        return overlayTarget != null ? overlayTarget : canvas;
    }

    private void refresh() {
        boolean drawing = target() != null && dataSource != null && settings.anyEnabled();
        if (drawing) {
            redraw.start();
        } else {
            redraw.stop();
            // Lets the client paint over what the view drew last.
            if (target() != null) {
                target().repaint();
            }
        }
    }

    private void drawOnTarget() {
        Component target = target();
        Graphics graphics = target == null || !target.isShowing() ? null : target.getGraphics();
        if (graphics == null) {
            return;
        }
        try {
            render((Graphics2D) graphics, settings, dataSource);
        } finally {
            graphics.dispose();
        }
    }
}
