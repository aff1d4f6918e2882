package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.wrappers.Player;
import com.raldanor.core.WorldPoint;

import base.ScriptComponent;

public final class Game extends ScriptComponent {
    public Game(ScriptContext context) {
        super(context);
    }

    public boolean isConnected() {
        return state().connected();
    }

    public String getPlayerName() {
        return state().playerName();
    }

    public WorldPoint getLocation() {
        return state().location();
    }

    public long getTick() {
        return state().tick();
    }

    public Player getLocalPlayer() {
        return context.api().players().getLocal();
    }
}
