// Stand-in for the Evolve game client: whether the health bar above the local player is drawn.
package com.client.content.bars;

public final class PlayerBarManager {
    public static volatile boolean draw = true;

    private PlayerBarManager() {
    }
}
