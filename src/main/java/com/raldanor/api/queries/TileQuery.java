package com.raldanor.api.queries;

import com.raldanor.api.wrappers.Tile;
import com.raldanor.core.WorldPoint;

import java.util.List;

public final class TileQuery extends Query<Tile, TileQuery> {
    private final WorldPoint origin;

    public TileQuery(List<Tile> tiles, WorldPoint origin) {
        super(tiles);
        this.origin = origin;
    }

    /**
     * Tiles at most distance tiles from the local player.
     */
    public TileQuery within(int distance) {
        return filter(tile -> tile.distanceTo(origin) <= distance);
    }

    public TileQuery walkable() {
        return filter(Tile::isWalkable);
    }
}
