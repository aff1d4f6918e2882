package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.queries.EntityQuery;
import com.raldanor.api.wrappers.Locatable;
import com.raldanor.api.wrappers.Npc;
import com.raldanor.api.wrappers.Tile;
import com.raldanor.core.WorldPoint;

import base.ScriptComponent;

public final class NPCs extends ScriptComponent {
    /**
     * Other players this close to an NPC are taken to be fighting it.
     */
    private static final int NEARBY_PLAYER_DISTANCE = 3;

    public NPCs(ScriptContext context) {
        super(context);
    }

    public EntityQuery<Npc> query() {
        return new EntityQuery<>(state().npcs().stream().map(npc -> new Npc(context, npc)).toList(),
                state().location());
    }

    public Npc nearest(String name) {
        return query().withName(name).nearestFirst();
    }

    /**
     * Walks the straight line of tiles between the local player and the NPC; a known tile on it
     * that blocks line of sight breaks it. Tiles the client did not report count as clear.
     */
    public boolean hasLOS(Npc npc) {
        WorldPoint from = state().location();
        WorldPoint to = npc.getWorldLocation();
        if (from.plane() != to.plane()) {
            return false;
        }
        Tiles tiles = context.api().tiles();
        int steps = Locatable.distance(from, to);
        for (int step = 1; step < steps; step++) {
            int x = from.x() + Math.round((float) (to.x() - from.x()) * step / steps);
            int y = from.y() + Math.round((float) (to.y() - from.y()) * step / steps);
            Tile tile = tiles.getAt(new WorldPoint(x, y, from.plane()));
            if (tile != null && tile.blocksLineOfSight()) {
                return false;
            }
        }
        return true;
    }

    public int getNearbyPlayerCount(Npc npc) {
        return context.api().players().query()
                .filter(player -> !player.isLocalPlayer())
                .filter(player -> player.distanceTo(npc.getWorldLocation()) <= NEARBY_PLAYER_DISTANCE)
                .count();
    }
}
