// Stand-in for the Evolve game client: an item container such as the inventory or equipment.
package net.runelite.api;

public interface ItemContainer {
    Item[] getItems();
}
