// Stand-in for the Delanor game client: an object placed on a tile (game, wall or ground object).
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public final class TileObject {
    private final int id;
    private final WorldPoint location;

    public TileObject(int id, WorldPoint location) {
        this.id = id;
        this.location = location;
    }

    public int getId() {
        return id;
    }

    public WorldPoint getWorldLocation() {
        return location;
    }
}
