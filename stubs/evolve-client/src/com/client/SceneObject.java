// Stand-in for the Evolve game client: an object placed on a tile.
package com.client;

public final class SceneObject {
    private final int id;

    public SceneObject(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
