package app.embedded;

import com.raldanor.core.BotAction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the tracker shows: label to value, in display order.
 */
public record TrackerState(boolean enabled, Map<String, String> values) {
    public static TrackerState disabled() {
        return new TrackerState(false, Map.of());
    }

    public static TrackerState fromSnapshot(Map<String, String> snapshot) {
        return new TrackerState(true, Collections.unmodifiableMap(new LinkedHashMap<>(snapshot)));
    }

    /**
     * A TRACKER action carries the values as its attributes; one without attributes clears the
     * tracker.
     */
    public static TrackerState fromAction(BotAction action) {
        return action.attributes().isEmpty() ? disabled() : fromSnapshot(action.attributes());
    }
}
