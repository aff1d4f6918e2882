// Stand-in for the game clients (shared by the Delanor and Evolve stand-in jars): a stack of items, in a container or on the ground.
package net.runelite.api;

public final class Item {
    private final int id;
    private final int quantity;

    public Item(int id, int quantity) {
        this.id = id;
        this.quantity = quantity;
    }

    public int getId() {
        return id;
    }

    public int getQuantity() {
        return quantity;
    }
}
