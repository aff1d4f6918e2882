// Stand-in for the Evolve game client: an NPC in the scene.
package com.client;

import net.runelite.api.coords.WorldPoint;

public final class Npc extends Actor {
    private final NpcDefinition definition;

    public Npc(int index, NpcDefinition definition, WorldPoint location) {
        super(index, definition.getName(), definition.getCombatLevel(), location);
        this.definition = definition;
    }

    public int getId() {
        return definition.getId();
    }

    public NpcDefinition getComposition() {
        return definition;
    }

    public boolean isDead() {
        return false;
    }
}
