package com.raldanor.api.wrappers;

import com.raldanor.core.WorldPoint;

public interface Locatable {
    WorldPoint getWorldLocation();

    default int distanceTo(WorldPoint point) {
        return distance(getWorldLocation(), point);
    }

    /**
     * Tiles along the longer axis, as a diagonal step is one tile. Another plane counts as
     * Integer.MAX_VALUE, since nothing there can be reached.
     */
    static int distance(WorldPoint from, WorldPoint to) {
        return from.plane() != to.plane() ? Integer.MAX_VALUE : from.distanceTo(to);
    }
}
