package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;

import base.ScriptComponent;

public final class Keyboard extends ScriptComponent {
    public Keyboard(ScriptContext context) {
        super(context);
    }

    public ActionResult sendSpace() {
        return key("space");
    }

    public ActionResult sendEnter() {
        return key("enter");
    }

    public ActionResult type(String text, boolean pressEnter) {
        return context.submit(BotAction.builder(ActionType.KEYBOARD, "type")
                .attribute("event", "type")
                .attribute("text", text)
                .attribute("sendEnter", pressEnter)
                .build());
    }

    public ActionResult sendChatMessage(String message) {
        return type(message, true);
    }

    private ActionResult key(String event) {
        return context.submit(BotAction.builder(ActionType.KEYBOARD, event).attribute("event", event).build());
    }
}
