// Stand-in for the Delanor game client: a spot animation shown on a tile.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public final class GraphicsObject extends Node {
    private final int id;
    private final WorldPoint location;

    public GraphicsObject(int id, WorldPoint location) {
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
