package com.raldanor.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The options a script declares for the options table, in declaration order.
 */
public record ScriptConfiguration(List<ScriptOption> options) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<ScriptOption> options = new ArrayList<>();

        private Builder() {
        }

        /**
         * With no choices the value is free text.
         */
        public Builder option(String key, String... choices) {
            options.add(new ScriptOption(key, List.of(choices)));
            return this;
        }

        public ScriptConfiguration build() {
            return new ScriptConfiguration(List.copyOf(options));
        }
    }
}
