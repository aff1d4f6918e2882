package com.raldanor.api;

import java.util.List;

public record ScriptOption(String key, List<String> choices) {
}
