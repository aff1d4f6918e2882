package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.queries.EntityQuery;
import com.raldanor.api.wrappers.GroundItem;

import java.util.List;

import base.ScriptComponent;

public final class GroundItems extends ScriptComponent {
    public GroundItems(ScriptContext context) {
        super(context);
    }

    public EntityQuery<GroundItem> query() {
        return new EntityQuery<>(state().groundItems().stream().map(item -> new GroundItem(context, item)).toList(),
                state().location());
    }

    /**
     * The ground items that can be picked up now: those offering "Take".
     */
    public List<GroundItem> LOOT_LIST() {
        return query().withOption("Take").list();
    }

    public GroundItem nearest(String name) {
        return query().withName(name).nearestFirst();
    }
}
