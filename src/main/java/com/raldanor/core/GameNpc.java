/*
 * One NPC in a snapshot: index, id, name, combat level, health percent, animation, graphics id,
 * state flags, location and menu actions.
 */
package com.raldanor.core;

import java.util.List;

public record GameNpc(
        int index,
        int id,
        String name,
        int combatLevel,
        int healthPercent,
        int animation,
        int graphicsId,
        boolean dead,
        boolean interactingWithLocalPlayer,
        WorldPoint location,
        List<String> actions
) {
}
