// Stand-in for the game clients (shared by the Delanor and Evolve stand-in jars): drawing order within a layer, lowest first.
package net.runelite.client.ui.overlay;

public enum OverlayPriority {
    LOW, HIGH, HIGHEST
}
