// Stand-in for the Evolve game client: a player in the scene.
package com.client;

import net.runelite.api.coords.WorldPoint;
import net.runelite.rs.api.RSPlayer;

public final class Player extends Actor implements RSPlayer {
    public Player(int index, String name, int combatLevel, WorldPoint location) {
        super(index, name, combatLevel, location);
    }

    public int getPlayerId() {
        return getIndex();
    }
}
