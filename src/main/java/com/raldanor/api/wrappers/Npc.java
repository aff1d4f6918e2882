package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameNpc;
import com.raldanor.core.WorldPoint;

import java.util.List;

public final class Npc implements Interactable, Locatable {
    private final ScriptContext context;
    private final GameNpc npc;

    public Npc(ScriptContext context, GameNpc npc) {
        this.context = context;
        this.npc = npc;
    }

    public GameNpc snapshot() {
        return npc;
    }

    public int getIndex() {
        return npc.index();
    }

    @Override
    public int getId() {
        return npc.id();
    }

    @Override
    public String getName() {
        return npc.name();
    }

    /**
     * -1 while the client shows no health bar.
     */
    public int getHealthPercentage() {
        return npc.healthPercent();
    }

    @Override
    public WorldPoint getWorldLocation() {
        return npc.location();
    }

    @Override
    public List<String> getActions() {
        return npc.actions();
    }

    /**
     * The clients look the NPC up by index, then id, then name.
     */
    @Override
    public ActionResult interact(String action) {
        return context.submit(BotAction.builder(ActionType.INTERACT_NPC, getName())
                .attribute("index", getIndex())
                .attribute("id", getId())
                .attribute("option", action)
                .build());
    }

    @Override
    public String toString() {
        return "Npc[index=" + getIndex() + ", id=" + getId() + ", name=" + getName() + "]";
    }
}
