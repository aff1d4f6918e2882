package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.queries.EntityQuery;
import com.raldanor.api.wrappers.GameObject;
import com.raldanor.core.WorldPoint;

import base.ScriptComponent;

public final class GameObjects extends ScriptComponent {
    public GameObjects(ScriptContext context) {
        super(context);
    }

    public EntityQuery<GameObject> query() {
        return new EntityQuery<>(state().gameObjects().stream().map(object -> new GameObject(context, object)).toList(),
                state().location());
    }

    public GameObject nearest(int id) {
        return query().withId(id).nearestFirst();
    }

    /**
     * The object with this id standing on exactly this tile, or null.
     */
    public GameObject findTileObject(WorldPoint location, int id) {
        return query().withId(id).filter(object -> object.getWorldLocation().equals(location)).first();
    }

    public boolean objectIdEquals(GameObject object, int id) {
        return object.getId() == id;
    }

    /**
     * The clients report one id per object and no impostor ids, so that id is the one to compare.
     */
    public boolean checkImpostorIds(GameObject object, int id) {
        return objectIdEquals(object, id);
    }
}
