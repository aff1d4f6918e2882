package com.raldanor.api.wrappers;

import com.raldanor.core.GameTile;
import com.raldanor.core.WorldPoint;

public final class Tile implements Locatable {
    /**
     * The client's collision bits for a blocking object, floor decoration and floor.
     */
    private static final int BLOCK_MOVEMENT_FULL = 0x100 | 0x40000 | 0x200000;
    private static final int BLOCK_LINE_OF_SIGHT = 0x20000;

    private final GameTile tile;

    public Tile(GameTile tile) {
        this.tile = tile;
    }

    @Override
    public WorldPoint getWorldLocation() {
        return tile.location();
    }

    public int getCollisionFlags() {
        return tile.flags();
    }

    public boolean isWalkable() {
        return (tile.flags() & BLOCK_MOVEMENT_FULL) == 0;
    }

    public boolean blocksLineOfSight() {
        return (tile.flags() & BLOCK_LINE_OF_SIGHT) != 0;
    }
}
