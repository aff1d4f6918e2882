// Stand-in for the Evolve game client: an item stack lying on a tile.
package com.client;

public final class GroundItem extends Node {
    private final int id;
    private final int quantity;

    public GroundItem(int id, int quantity) {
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
