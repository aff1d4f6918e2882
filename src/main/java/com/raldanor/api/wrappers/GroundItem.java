package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.WorldPoint;

import java.util.List;

public final class GroundItem implements Interactable, Locatable {
    private final ScriptContext context;
    private final com.raldanor.core.GroundItem item;

    public GroundItem(ScriptContext context, com.raldanor.core.GroundItem item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public int getId() {
        return item.id();
    }

    @Override
    public String getName() {
        return item.name();
    }

    public int getQuantity() {
        return item.quantity();
    }

    @Override
    public WorldPoint getWorldLocation() {
        return item.location();
    }

    @Override
    public List<String> getActions() {
        return item.actions();
    }

    /**
     * The clients need id, position and name all to match.
     */
    @Override
    public ActionResult interact(String action) {
        WorldPoint location = getWorldLocation();
        return context.submit(BotAction.builder(ActionType.INTERACT_GROUND_ITEM, getName())
                .attribute("id", getId())
                .attribute("x", location.x())
                .attribute("y", location.y())
                .attribute("plane", location.plane())
                .attribute("option", action)
                .build());
    }
}
