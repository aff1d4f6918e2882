package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;

import base.ScriptComponent;

/**
 * A script's tracker panel. No script calls it yet; scripts report through BotScript.tracker().
 */
public final class Tracker extends ScriptComponent {
    public Tracker(ScriptContext context) {
        super(context);
    }
}
