// Stand-in for the Delanor game client: one scene tile with its objects and ground items.
package net.runelite.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.runelite.api.coords.WorldPoint;

public final class Tile {
    private final WorldPoint location;
    private final TileObject[] gameObjects = new TileObject[5];
    private final List<Item> groundItems = new CopyOnWriteArrayList<>();
    private TileObject wallObject;
    private TileObject groundObject;

    public Tile(WorldPoint location) {
        this.location = location;
    }

    public WorldPoint getWorldLocation() {
        return location;
    }

    public TileObject[] getGameObjects() {
        return gameObjects.clone();
    }

    public TileObject getWallObject() {
        return wallObject;
    }

    public TileObject getGroundObject() {
        return groundObject;
    }

    /**
     * Always null in this stub; RuneLite returns the tile's decorative object when it has one.
     */
    public TileObject getDecorativeObject() {
        return null;
    }

    public List<Item> getGroundItems() {
        return groundItems;
    }

    void addGameObject(TileObject object) {
        for (int i = 0; i < gameObjects.length; i++) {
            if (gameObjects[i] == null) {
                gameObjects[i] = object;
                return;
            }
        }
    }

    void setWallObject(TileObject object) {
        wallObject = object;
    }

    void setGroundObject(TileObject object) {
        groundObject = object;
    }
}
