package com.raldanor.core;

/** x and y are in fine units of 128 per tile; location is the tile they fall on. */
public record GameProjectile(
        int id,
        int x,
        int y,
        int z,
        int remainingCycles,
        int startCycle,
        int endCycle,
        int slope,
        int startHeight,
        int endHeight,
        WorldPoint location
) {
}
