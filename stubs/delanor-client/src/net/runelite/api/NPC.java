// Stand-in for the Delanor game client: a non-player character in the scene.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public final class NPC extends Actor {
    private final NPCComposition composition;

    public NPC(int index, NPCComposition composition, WorldPoint location) {
        super(index, composition.getName(), composition.getCombatLevel(), location);
        this.composition = composition;
    }

    public int getId() {
        return composition.getId();
    }

    public NPCComposition getTransformedComposition() {
        return composition;
    }
}
