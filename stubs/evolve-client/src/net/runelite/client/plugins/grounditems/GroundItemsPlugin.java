// Stand-in for the Evolve game client: the ground-items plugin. It collects nothing here, so
// readers fall back to the client's ground-item deques.
package net.runelite.client.plugins.grounditems;

import com.google.common.collect.Table;

public final class GroundItemsPlugin {
    private final Table<Object, Object, Object> collected = new Table<>();

    public Table<Object, Object, Object> getCollectedGroundItems() {
        return collected;
    }
}
