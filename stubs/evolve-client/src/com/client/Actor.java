// Stand-in for the Evolve game client: what players and NPCs share.
package com.client;

import net.runelite.api.coords.WorldPoint;

public abstract class Actor {
    private final int index;
    private final String name;
    private final int combatLevel;
    private final int healthScale = 30;
    private volatile int healthRatio = 30;
    private volatile WorldPoint location;

    protected Actor(int index, String name, int combatLevel, WorldPoint location) {
        this.index = index;
        this.name = name;
        this.combatLevel = combatLevel;
        this.location = location;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getCombatLevel() {
        return combatLevel;
    }

    public int getHealthScale() {
        return healthScale;
    }

    public int getHealthRatio() {
        return healthRatio;
    }

    /**
     * Always -1 in this stub, so no actor is ever seen animating, unlike a running client.
     */
    public int getAnimation() {
        return -1;
    }

    /** Nobody in this world is fighting or following anyone. */
    public Actor getInteracting() {
        return null;
    }

    public WorldPoint getWorldLocation() {
        return location;
    }

    void setWorldLocation(WorldPoint location) {
        this.location = location;
    }
}
