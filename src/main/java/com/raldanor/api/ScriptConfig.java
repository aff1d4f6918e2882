package com.raldanor.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings a run was started with. A blank value is an unset number or switch, so getInt and
 * getBoolean fall back for it; get returns it as it is.
 */
public final class ScriptConfig {
    private final Map<String, String> values;

    public ScriptConfig(Map<String, String> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public String get(String key, String fallback) {
        String value = values.get(key);
        return value == null ? fallback : value;
    }

    /**
     * A value that is not a number throws NumberFormatException, as Integer.parseInt does.
     */
    public int getInt(String key, int fallback) {
        String value = values.get(key);
        return value == null || value.isBlank() ? fallback : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(String key, boolean fallback) {
        String value = values.get(key);
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }
}
