package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.queries.TileQuery;
import com.raldanor.api.wrappers.Tile;
import com.raldanor.core.WorldPoint;

import base.ScriptComponent;

public final class Tiles extends ScriptComponent {
    public Tiles(ScriptContext context) {
        super(context);
    }

    public TileQuery query() {
        return new TileQuery(state().tiles().stream().map(Tile::new).toList(), state().location());
    }

    /**
     * Null for a tile the client did not report.
     */
    public Tile getAt(WorldPoint location) {
        return query().filter(tile -> tile.getWorldLocation().equals(location)).first();
    }
}
