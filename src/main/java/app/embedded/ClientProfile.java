package app.embedded;

import java.nio.file.Path;

/**
 * A named set of client files (settings, plugins, patched classes) kept apart from the client
 * jar. Its directory holds one folder per server id; the files there come before the jar's.
 */
public record ClientProfile(String name, Path directory) {
}
