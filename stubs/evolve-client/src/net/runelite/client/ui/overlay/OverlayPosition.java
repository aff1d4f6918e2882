// Stand-in for the Evolve game client: where an overlay is placed; every overlay draws in canvas coordinates.
package net.runelite.client.ui.overlay;

public enum OverlayPosition {
    DYNAMIC
}
