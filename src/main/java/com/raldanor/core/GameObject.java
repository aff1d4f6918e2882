package com.raldanor.core;

import java.util.List;

/**
 * type is the scene slot (GAME_OBJECT, WALL_OBJECT, DECORATIVE_OBJECT or GROUND_OBJECT). identifier
 * is the client's object hash, 0 when the client gives none.
 */
public record GameObject(int id, String name, String type, WorldPoint location, List<String> actions, long identifier) {
    public GameObject(int id, String name, String type, WorldPoint location, List<String> actions) {
        this(id, name, type, location, actions, 0L);
    }
}
