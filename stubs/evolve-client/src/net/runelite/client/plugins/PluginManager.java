// Stand-in for the Evolve game client: the loaded plugins.
package net.runelite.client.plugins;

import java.util.Collection;
import java.util.List;

public final class PluginManager {
    private final List<Object> plugins;

    public PluginManager(Object... plugins) {
        this.plugins = List.of(plugins);
    }

    public Collection<Object> getPlugins() {
        return plugins;
    }
}
