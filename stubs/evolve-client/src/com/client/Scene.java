// Stand-in for the Evolve game client: the 104 x 104 tiles around the player on four planes.
package com.client;

import net.runelite.rs.api.RSScene;

public final class Scene implements RSScene {
    private final Tile[][][] tiles = new Tile[4][104][104];

    @Override
    public Tile[][][] getTiles() {
        return tiles;
    }
}
