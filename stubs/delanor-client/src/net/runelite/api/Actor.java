// Stand-in for the Delanor game client: what players and NPCs share (position, health, animation).
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

/**
 * An abstract class here, unlike RuneLite's Actor interface; getGraphic always returns -1 instead
 * of the actor's current graphic.
 */
public abstract class Actor {
    private final int index;
    private final String name;
    private final int combatLevel;
    private volatile WorldPoint location;
    volatile int healthRatio = -1;
    volatile int animation = -1;

    Actor(int index, String name, int combatLevel, WorldPoint location) {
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

    public WorldPoint getWorldLocation() {
        return location;
    }

    void setWorldLocation(WorldPoint location) {
        this.location = location;
    }

    public int getHealthRatio() {
        return healthRatio;
    }

    /** A ratio of -1 means no health bar is showing. */
    public int getHealthScale() {
        return healthRatio < 0 ? -1 : 30;
    }

    public int getAnimation() {
        return animation;
    }

    public int getGraphic() {
        return -1;
    }
}
