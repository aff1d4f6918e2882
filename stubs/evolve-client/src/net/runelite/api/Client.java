// Stand-in for the Evolve game client: the client as the injector hands it out.
package net.runelite.api;

import java.awt.Polygon;

public interface Client {
    GameState getGameState();

    /** The world tile's square on the game view, or null when the tile is not on it. */
    Polygon getCanvasTilePoly(int x, int y, int plane);

    /** The sprite's frame index (1 to 4), or null when the client has no such sprite. */
    SpritePixels getSprite(int spriteId, int index);
}
