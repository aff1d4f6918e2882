package com.raldanor.api;

import java.util.Map;

/**
 * A script run by ScriptRunner. The hooks with defaults are the ones a script may leave out.
 */
public interface BotScript {
    ScriptManifest manifest();

    Map<String, String> defaultConfig();

    ScriptConfiguration configuration();

    void onStart(ScriptContext context);

    ScriptLoopResult onLoop(ScriptContext context) throws Exception;

    default ScriptManifest resolvedManifest() {
        return manifest();
    }

    default void onPause(ScriptContext context) {
    }

    default void onResume(ScriptContext context) {
    }

    default void onStop(ScriptContext context) {
    }

    default void onChatMessage(ChatMessageEvent event) {
    }

    default ScriptTracker tracker() {
        return ScriptTracker.disabled();
    }
}
