// Stand-in for the Evolve game client: an item's definition.
package net.runelite.api;

public interface ItemComposition {
    int getId();

    String getName();

    int getPrice();

    String[] getInventoryActions();

    String[] getGroundActions();
}
