// Stand-in for the game clients (shared by the Delanor and Evolve stand-in jars): when an overlay is drawn, in drawing order.
package net.runelite.client.ui.overlay;

public enum OverlayLayer {
    ABOVE_SCENE, ABOVE_WIDGETS
}
