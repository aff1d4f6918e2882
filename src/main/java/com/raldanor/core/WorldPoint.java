package com.raldanor.core;

public record WorldPoint(int x, int y, int plane) {
    public static final WorldPoint ZERO = new WorldPoint(0, 0, 0);

    /** Tiles apart on the larger axis; the plane is not compared. */
    public int distanceTo(WorldPoint other) {
        return Math.max(Math.abs(x - other.x), Math.abs(y - other.y));
    }
}
