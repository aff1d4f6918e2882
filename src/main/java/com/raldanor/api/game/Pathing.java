package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.wrappers.Locatable;
import com.raldanor.api.wrappers.Tile;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.WorldPoint;

import base.ScriptComponent;

public final class Pathing extends ScriptComponent {
    public Pathing(ScriptContext context) {
        super(context);
    }

    public WorldPoint getLocation() {
        return state().location();
    }

    public int distanceTo(WorldPoint point) {
        return Locatable.distance(getLocation(), point);
    }

    /**
     * The run orb's percentage, e.g. 100 for "Run on 100%"; 0 while no run widget shows one.
     */
    public int getRunEnergy() {
        return context.api().widgets().percent("Run").orElse(0);
    }

    public boolean isRunEnabled() {
        return context.api().widgets().toggle("Run").orElse(false);
    }

    /**
     * False for a tile the client did not report.
     */
    public boolean walkable(WorldPoint point) {
        Tile tile = context.api().tiles().getAt(point);
        return tile != null && tile.isWalkable();
    }

    public ActionResult walkToTile(WorldPoint point) {
        return moveTo(point);
    }

    public ActionResult walkPoint(WorldPoint point) {
        return moveTo(point);
    }

    public ActionResult walkMiniMap(WorldPoint point) {
        return moveTo(point);
    }

    /**
     * Clicks the run orb only when run is not already as wanted.
     */
    public ActionResult toggleRun(boolean enabled) {
        if (isRunEnabled() == enabled) {
            return ActionResult.accepted("Run already " + (enabled ? "on" : "off"));
        }
        return context.api().widgets().click("Run");
    }

    /**
     * The client finds the path itself, so every walk is one MOVE_TO to the destination.
     */
    private ActionResult moveTo(WorldPoint point) {
        return context.submit(BotAction.builder(ActionType.MOVE_TO, point.x() + "," + point.y() + "," + point.plane())
                .attribute("x", point.x())
                .attribute("y", point.y())
                .attribute("plane", point.plane())
                .build());
    }
}
