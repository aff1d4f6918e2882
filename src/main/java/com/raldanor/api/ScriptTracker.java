package com.raldanor.api;

import java.util.Map;
import java.util.function.Function;

/**
 * A script's tracker: every refreshMillis the runner takes a snapshot, label to value in display
 * order.
 */
public record ScriptTracker(boolean enabled, long refreshMillis, Function<ScriptContext, Map<String, String>> source) {
    public static ScriptTracker disabled() {
        return new ScriptTracker(false, 0, context -> Map.of());
    }

    public Map<String, String> snapshot(ScriptContext context) {
        return source.apply(context);
    }
}
