// Stand-in for the Evolve game client: an item's definition; null actions are empty menu slots.
package com.client;

import net.runelite.api.ItemComposition;

public final class ItemDefinition implements ItemComposition {
    private final int id;
    private final String name;
    private final int price;
    private final String[] inventoryActions;

    public ItemDefinition(int id, String name, int price, String... inventoryActions) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.inventoryActions = inventoryActions;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getPrice() {
        return price;
    }

    @Override
    public String[] getInventoryActions() {
        return inventoryActions.clone();
    }

    /**
     * Fixed for every item in this stub, unlike RuneLite, which returns each item's own ground
     * actions.
     */
    @Override
    public String[] getGroundActions() {
        return new String[]{null, null, "Take", null, null};
    }
}
