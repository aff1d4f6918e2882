/*
 * Tests how entity overlays and script paint are drawn. DEBUG_OVERLAY commands choose which entity
 * types DebugOverlayPanel draws. DebugRenderer draws only enabled types within range.
 * OverlayPainter draws a script's text box and can clear it. Drawing is checked by reading pixels
 * of an ARGB image, where 0 means nothing was painted. TileGrid maps tiles to 10-pixel squares, so
 * expected pixel positions follow from tile coordinates.
 */
package app.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.WorldPoint;
import com.raldanor.core.debug.DebugOverlayType;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DebugOverlayPanelTest {
    /**
     * JUnit makes a new instance for each test, so overlay state set by one test does not carry
     * into the next.
     */
    private final DebugOverlayPanel panel = new DebugOverlayPanel();

    @Test
    void overlayCommandsChooseTheDrawnTypesAndRejectAnUnknownType() {
        // These commands run in order on the same panel. objects adds four object types to the
        // NPCS already on, and NPCS with enabled=false then removes only NPCS.
        assertEquals("debug overlay updated: [NPCS]", overlay("npcs").message());
        assertEquals("debug overlay updated: [DECORATIVE_OBJECTS, GAME_OBJECTS, GROUND_OBJECTS, NPCS, WALL_OBJECTS]",
                overlay("objects").message());
        assertEquals("debug overlay updated: [DECORATIVE_OBJECTS, GAME_OBJECTS, GROUND_OBJECTS, WALL_OBJECTS]",
                overlay("NPCS", "enabled", "false").message());
        assertEquals("debug overlay updated: off", overlay("off").message());
        // An unknown type is refused with accepted false, not an exception.
        ActionResult unknown = overlay("bogus");
        assertFalse(unknown.accepted());
        assertEquals("Unknown debug overlay type: bogus", unknown.message());
    }

    @Test
    void theDebugLayerDrawsOnlyEnabledTypesWithinTheDistance() {
        // The local player stands at 3200,3200. Goblin is one tile off and Far nine tiles off, and
        // every non-NPC type returns Tester at 3203,3203.
        BaseHookAdapter source = new BaseHookAdapter(new TileGrid()) {
            @Override
            public WorldPoint localLocation() {
                return new WorldPoint(3200, 3200, 0);
            }

            @Override
            public List<Entity> entities(DebugOverlayType type) {
                return type == DebugOverlayType.NPCS
                        ? List.of(new Entity("Goblin", new WorldPoint(3201, 3201, 0)), new Entity("Far", new WorldPoint(3209, 3209, 0)))
                        : List.of(new Entity("Tester", new WorldPoint(3203, 3203, 0)));
            }
        };
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
        // Only NPCS is enabled, with range 5. Under TileGrid, Goblin's square starts at pixel
        // (10,10), so that pixel is painted. Far would sit at (90,90) and Tester, a disabled type,
        // at (30,30); both stay empty.
        DebugRenderer.render(image.createGraphics(), new OverlaySettings(Set.of(DebugOverlayType.NPCS), 5, false), source);

        assertFalse(image.getRGB(10, 10) == 0);
        assertEquals(0, image.getRGB(90, 90));
        assertEquals(0, image.getRGB(30, 30));
    }

    @Test
    void scriptPaintDrawsItsBoxAndClears() {
        BotAction paint = BotAction.builder(ActionType.SCRIPT_PAINT, "Woodcutter").attribute("text", "Logs: 12\nState: chopping")
                .attribute("x", 40).attribute("y", 30).build();
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        OverlayPainter.paint(graphics, OverlayPainter.parseConfig(paint));
        OverlayPainter.paint(graphics, OverlayPainter.parseConfig(BotAction.builder(ActionType.SCRIPT_PAINT, "Other")
                .attribute("enabled", false).attribute("x", 0).attribute("y", 0).build()));

        // The box starts at the configured (40,30), so a pixel just inside it is painted and one
        // just outside is not; the disabled second config leaves (1,1) empty.
        assertFalse(image.getRGB(41, 31) == 0);
        assertEquals(0, image.getRGB(39, 29));
        assertEquals(0, image.getRGB(1, 1));
        // A SCRIPT_PAINT with an empty target and no attributes clears the paint.
        assertEquals("script paint updated", panel.applyScriptPaint(paint).message());
        assertEquals("script paint cleared", panel.applyScriptPaint(BotAction.builder(ActionType.SCRIPT_PAINT, "")
                .build()).message());
    }

    /**
     * Attributes are name-value pairs; an odd count throws on the unpaired name.
     */
    private ActionResult overlay(String target, String... attributes) {
        BotAction.Builder builder = BotAction.builder(ActionType.DEBUG_OVERLAY, target);
        for (int i = 0; i < attributes.length; i += 2) {
            builder.attribute(attributes[i], attributes[i + 1]);
        }
        return panel.applyDebugCommand(builder.build());
    }

    /** A client whose tiles are 10 pixels square, from (3200, 3200) at the canvas's top left. */
    static final class TileGrid {
        /**
         * plane is ignored; for example, tile (3201, 3201) becomes the square from pixel (10,10)
         * to (20,20).
         */
        public Polygon getCanvasTilePoly(int x, int y, int plane) {
            Rectangle square = new Rectangle((x - 3200) * 10, (y - 3200) * 10, 10, 10);
            return new Polygon(new int[]{square.x, square.x + 10, square.x + 10, square.x},
                    new int[]{square.y, square.y, square.y + 10, square.y + 10}, 4);
        }
    }
}
