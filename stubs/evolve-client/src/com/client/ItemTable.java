// Stand-in for the Evolve game client: a container's slots; an empty slot holds item id -1.
package com.client;

import net.runelite.api.Item;
import net.runelite.api.ItemContainer;

public final class ItemTable implements ItemContainer {
    private final Item[] items;

    public ItemTable(int size) {
        items = new Item[size];
        java.util.Arrays.fill(items, new Item(-1, 0));
    }

    public ItemTable set(int slot, int id, int quantity) {
        items[slot] = new Item(id, quantity);
        return this;
    }

    @Override
    public Item[] getItems() {
        return items.clone();
    }
}
