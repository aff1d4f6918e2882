package com.raldanor.api;

import java.util.Set;

/**
 * protocols names the ServerProfile protocols the script is written for.
 */
public record ScriptManifest(String id, String name, String description, Set<String> protocols) {
}
