// Stand-in for the Evolve game client: one tile of the scene with the objects on it.
package com.client;

import net.runelite.api.coords.WorldPoint;

public final class Tile {
    private final WorldPoint location;
    private final int sceneX;
    private final int sceneY;
    private SceneObject[] gameObjects = new SceneObject[0];

    public Tile(WorldPoint location, int sceneX, int sceneY) {
        this.location = location;
        this.sceneX = sceneX;
        this.sceneY = sceneY;
    }

    // Readers ask any positioned thing for its path first; a tile has none, so they fall back to
    // its scene x and y.
    public int[] getPathX() {
        return null;
    }

    public int[] getPathY() {
        return null;
    }

    public int getX() {
        return sceneX;
    }

    public int getY() {
        return sceneY;
    }

    public WorldPoint getWorldLocation() {
        return location;
    }

    // This scene has no walls, decorations or ground decorations; those slots stay empty.
    public SceneObject getWallObject() {
        return null;
    }

    public SceneObject getDecorativeObject() {
        return null;
    }

    public SceneObject getGroundObject() {
        return null;
    }

    public SceneObject[] getGameObjects() {
        return gameObjects.clone();
    }

    void addGameObject(SceneObject object) {
        gameObjects = java.util.Arrays.copyOf(gameObjects, gameObjects.length + 1);
        gameObjects[gameObjects.length - 1] = object;
    }
}
