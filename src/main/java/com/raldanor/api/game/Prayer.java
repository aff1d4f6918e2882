package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;

import base.ScriptComponent;

public final class Prayer extends ScriptComponent {
    public Prayer(ScriptContext context) {
        super(context);
    }

    public int getPoints() {
        return context.api().skills().getBoostedLevel(Skills.Skill.PRAYER);
    }

    public int getMaxPoints() {
        return context.api().skills().getRealLevel(Skills.Skill.PRAYER);
    }

    /**
     * The clients only toggle a prayer and report no prayer as active, so enable and disable send
     * the same toggle; the caller decides when a prayer needs switching.
     */
    public ActionResult enable(String prayer) {
        return toggle(prayer);
    }

    public ActionResult disable(String prayer) {
        return toggle(prayer);
    }

    public ActionResult setEnabled(String prayer, boolean enabled) {
        return enabled ? enable(prayer) : disable(prayer);
    }

    private ActionResult toggle(String prayer) {
        return context.submit(BotAction.builder(ActionType.TOGGLE_PRAYER, prayer).build());
    }
}
