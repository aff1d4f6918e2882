package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;

import java.util.Map;

import base.ScriptComponent;

/**
 * A script's tracker panel, set from the script at any time; BotScript.tracker() refreshes it on a
 * timer instead.
 */
public final class Tracker extends ScriptComponent {
    public Tracker(ScriptContext context) {
        super(context);
    }

    /**
     * Shows the values, label to value in display order. With no values it clears, as clear() does.
     */
    public ActionResult update(Map<String, String> values) {
        BotAction.Builder action = BotAction.builder(ActionType.TRACKER, "update");
        values.forEach(action::attribute);
        return context.submit(action.build());
    }

    public ActionResult clear() {
        return context.submit(BotAction.builder(ActionType.TRACKER, "clear").build());
    }
}
