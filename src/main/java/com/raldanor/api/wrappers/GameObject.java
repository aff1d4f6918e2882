package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.WorldPoint;

import java.util.List;

public final class GameObject implements Interactable, Locatable {
    private final ScriptContext context;
    private final com.raldanor.core.GameObject object;

    public GameObject(ScriptContext context, com.raldanor.core.GameObject object) {
        this.context = context;
        this.object = object;
    }

    @Override
    public int getId() {
        return object.id();
    }

    @Override
    public String getName() {
        return object.name();
    }

    /**
     * The scene slot: GAME_OBJECT, WALL_OBJECT, DECORATIVE_OBJECT or GROUND_OBJECT.
     */
    public String getType() {
        return object.type();
    }

    @Override
    public WorldPoint getWorldLocation() {
        return object.location();
    }

    @Override
    public List<String> getActions() {
        return object.actions();
    }

    /**
     * The clients need id, position and name all to match.
     */
    @Override
    public ActionResult interact(String action) {
        WorldPoint location = getWorldLocation();
        return context.submit(BotAction.builder(ActionType.INTERACT_OBJECT, getName())
                .attribute("id", getId())
                .attribute("x", location.x())
                .attribute("y", location.y())
                .attribute("plane", location.plane())
                .attribute("option", action)
                .build());
    }

    @Override
    public String toString() {
        return "GameObject[id=" + getId() + ", name=" + getName() + ", loc=" + getWorldLocation() + "]";
    }
}
