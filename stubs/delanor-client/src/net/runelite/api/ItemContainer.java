// Stand-in for the Delanor game client: an item container (inventory, equipment); null slots are empty.
package net.runelite.api;

public final class ItemContainer {
    private final Item[] items;

    public ItemContainer(Item[] items) {
        this.items = items;
    }

    public Item[] getItems() {
        return items.clone();
    }
}
