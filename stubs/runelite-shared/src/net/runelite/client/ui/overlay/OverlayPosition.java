// Stand-in for the game clients (shared by the Delanor and Evolve stand-in jars): where an overlay is placed; every overlay draws in canvas coordinates.
package net.runelite.client.ui.overlay;

public enum OverlayPosition {
    DYNAMIC
}
