// Stand-in for the Evolve game client: the loaded scene.
package net.runelite.rs.api;

public interface RSScene {
    /** Indexed [plane][sceneX][sceneY]; tiles outside the loaded area are null. */
    Object[][][] getTiles();
}
