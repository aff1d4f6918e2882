package com.raldanor.core;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/**
 * One server the dashboard can launch. Client settings live in properties under "client.*":
 * "client.jar" and "client.workingDirectory" are paths, the rest are read by the client that
 * uses them.
 */
public record ServerProfile(String id, String displayName, String protocol, String endpoint, Map<String, String> properties) {
    public Optional<Path> clientJar() {
        return pathProperty("client.jar");
    }

    public Optional<Path> workingDirectory() {
        return pathProperty("client.workingDirectory");
    }

    public String property(String key, String fallback) {
        return properties.getOrDefault(key, fallback);
    }

    public boolean getBooleanProperty(String key, boolean fallback) {
        String value = properties.get(key);
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private Optional<Path> pathProperty(String key) {
        return Optional.ofNullable(properties.get(key)).filter(value -> !value.isBlank()).map(Path::of);
    }
}
