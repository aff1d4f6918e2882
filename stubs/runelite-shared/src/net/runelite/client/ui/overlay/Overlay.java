// Stand-in for the game clients (shared by the Delanor and Evolve stand-in jars): a layer drawn over the game canvas on every frame.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay {
    private OverlayPosition position = OverlayPosition.DYNAMIC;
    private OverlayLayer layer = OverlayLayer.ABOVE_SCENE;
    private OverlayPriority priority = OverlayPriority.LOW;

    public abstract Dimension render(Graphics2D graphics);

    public String getName() {
        return getClass().getSimpleName();
    }

    public OverlayPosition getPosition() {
        return position;
    }

    public void setPosition(OverlayPosition position) {
        this.position = position;
    }

    public OverlayLayer getLayer() {
        return layer;
    }

    public void setLayer(OverlayLayer layer) {
        this.layer = layer;
    }

    public OverlayPriority getPriority() {
        return priority;
    }

    public void setPriority(OverlayPriority priority) {
        this.priority = priority;
    }
}
