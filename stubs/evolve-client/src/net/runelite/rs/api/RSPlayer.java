// Stand-in for the Evolve game client: a player as the client exposes it.
package net.runelite.rs.api;

import net.runelite.api.coords.WorldPoint;

public interface RSPlayer {
    String getName();

    int getIndex();

    WorldPoint getWorldLocation();
}
