package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.WorldPoint;

import java.util.List;

public final class Player implements Interactable, Locatable {
    private final ScriptContext context;
    private final GamePlayer player;

    public Player(ScriptContext context, GamePlayer player) {
        this.context = context;
        this.player = player;
    }

    @Override
    public int getId() {
        return player.id();
    }

    @Override
    public String getName() {
        return player.name();
    }

    public boolean isLocalPlayer() {
        return player.localPlayer();
    }

    /**
     * -1 while the client shows no health bar.
     */
    public int getHealthPercent() {
        return player.healthPercent();
    }

    @Override
    public WorldPoint getWorldLocation() {
        return player.location();
    }

    @Override
    public List<String> getActions() {
        return player.actions();
    }

    /**
     * The clients need index, id and name all to match, and never act on the local player.
     */
    @Override
    public ActionResult interact(String action) {
        return context.submit(BotAction.builder(ActionType.INTERACT_PLAYER, getName())
                .attribute("index", player.index())
                .attribute("id", getId())
                .attribute("option", action)
                .build());
    }
}
