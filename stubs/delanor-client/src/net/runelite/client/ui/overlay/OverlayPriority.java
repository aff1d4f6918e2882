// Stand-in for the Delanor game client: drawing order within a layer, lowest first.
package net.runelite.client.ui.overlay;

public enum OverlayPriority {
    LOW, HIGH, HIGHEST
}
