package com.raldanor.core;

import java.util.List;

public record GamePlayer(
        int index,
        int id,
        String name,
        int combatLevel,
        int healthPercent,
        int animation,
        int graphicId,
        boolean localPlayer,
        WorldPoint location,
        List<String> actions
) {
    /** The local player when the client gives only its name and position. */
    public static GamePlayer local(String name, WorldPoint location) {
        return new GamePlayer(-1, -1, name, -1, -1, -1, -1, true, location, List.of());
    }
}
