package com.raldanor.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attribute values travel as strings; readers parse ints and booleans back from them.
 */
public record BotAction(ActionType type, String target, Map<String, String> attributes) {
    public static Builder builder(ActionType type, String target) {
        return new Builder(type, target);
    }

    public static final class Builder {
        private final ActionType type;
        private final String target;
        private final Map<String, String> attributes = new LinkedHashMap<>();

        private Builder(ActionType type, String target) {
            this.type = type;
            this.target = target;
        }

        public Builder attribute(String key, String value) {
            attributes.put(key, value);
            return this;
        }

        public Builder attribute(String key, int value) {
            return attribute(key, String.valueOf(value));
        }

        public Builder attribute(String key, boolean value) {
            return attribute(key, String.valueOf(value));
        }

        public BotAction build() {
            return new BotAction(type, target, Collections.unmodifiableMap(new LinkedHashMap<>(attributes)));
        }
    }
}
