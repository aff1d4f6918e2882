package com.raldanor.api;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;

/**
 * What a running script sees: the server, the client's live state, its settings, and the one way
 * to act on the client.
 */
public interface ScriptContext {
    ServerProfile server();

    GameState state();

    RaldaNorApi api();

    ScriptConfig config();

    ActionResult submit(BotAction action);

    void log(String message);

    void requestStop(String reason);

    boolean stopRequested();
}
