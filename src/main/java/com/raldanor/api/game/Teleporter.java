package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.wrappers.Widget;
import com.raldanor.core.ActionResult;

import base.ScriptComponent;

public final class Teleporter extends ScriptComponent {
    public Teleporter(ScriptContext context) {
        super(context);
    }

    /**
     * Open while the teleporter lists destinations, i.e. some widget offers "Teleport".
     */
    public boolean isOpen() {
        return context.api().widgets().query().usable().filter(widget -> widget.hasAction("Teleport")).exists();
    }

    public ActionResult open() {
        Widget opener = context.api().widgets().query().usable()
                .filter(widget -> widget.hasAction("Open"))
                .containsText("Teleport")
                .first();
        return opener == null ? ActionResult.rejected("Teleporter widget not found") : opener.interact("Open");
    }

    public ActionResult lastTeleport() {
        return context.api().widgets().click("Last teleport");
    }

    /**
     * Takes one step per call, and the caller repeats it: open the teleporter, pick the category,
     * then teleport to the destination.
     */
    public ActionResult teleport(String category, String destination) {
        Widget target = context.api().widgets().query().usable()
                .filter(widget -> widget.hasAction("Teleport") && Widgets.isLabelled(widget, destination))
                .first();
        if (target != null) {
            return target.interact("Teleport");
        }
        if (!isOpen()) {
            return open();
        }
        Widget categoryWidget = context.api().widgets().labelled(category);
        if (categoryWidget == null) {
            return ActionResult.rejected("Teleport category not found: " + category);
        }
        return categoryWidget.interact(1);
    }
}
