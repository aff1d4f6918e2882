// Stand-in for the Delanor game client: an item definition.
package net.runelite.api;

public final class ItemComposition {
    private static final String[] GROUND_ACTIONS = {null, null, "Take", null, null};
    private final int id;
    private final String name;
    private final int price;
    private final String[] inventoryActions;

    public ItemComposition(int id, String name, int price, String... inventoryActions) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.inventoryActions = inventoryActions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public String[] getInventoryActions() {
        return inventoryActions.clone();
    }

    /**
     * Same for every item here; RuneLite takes ground actions from each item's definition.
     */
    public String[] getGroundActions() {
        return GROUND_ACTIONS.clone();
    }
}
