// Stand-in for the Delanor game client: the loaded region as tiles[plane][x][y].
package net.runelite.api;

public final class Scene {
    private final Tile[][][] tiles;

    public Scene(Tile[][][] tiles) {
        this.tiles = tiles;
    }

    public Tile[][][] getTiles() {
        return tiles;
    }
}
