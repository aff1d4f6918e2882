// Stand-in for the Evolve game client: when an overlay is drawn, in drawing order.
package net.runelite.client.ui.overlay;

public enum OverlayLayer {
    ABOVE_SCENE, ABOVE_WIDGETS
}
