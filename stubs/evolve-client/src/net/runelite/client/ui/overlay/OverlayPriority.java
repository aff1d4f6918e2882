// Stand-in for the Evolve game client: drawing order within a layer, lowest first.
package net.runelite.client.ui.overlay;

public enum OverlayPriority {
    LOW, HIGH, HIGHEST
}
