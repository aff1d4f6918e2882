package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.queries.EntityQuery;
import com.raldanor.api.wrappers.Locatable;
import com.raldanor.api.wrappers.Player;
import com.raldanor.core.WorldPoint;

import base.ScriptComponent;

public final class Players extends ScriptComponent {
    public Players(ScriptContext context) {
        super(context);
    }

    public EntityQuery<Player> query() {
        return new EntityQuery<>(state().players().stream().map(player -> new Player(context, player)).toList(),
                state().location());
    }

    /**
     * Null when the client lists no local player.
     */
    public Player getLocal() {
        return query().filter(Player::isLocalPlayer).first();
    }

    public int distanceTo(WorldPoint point) {
        return Locatable.distance(state().location(), point);
    }
}
