// Stand-in for the Delanor game client: a player in the scene.
package net.runelite.api;

import net.runelite.api.coords.WorldPoint;

public final class Player extends Actor {
    public Player(int index, String name, int combatLevel, WorldPoint location) {
        super(index, name, combatLevel, location);
    }

    public int getPlayerId() {
        return getIndex();
    }
}
