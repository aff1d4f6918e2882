/*
 * An item in a slot, with id, name, quantity, price and menu actions; GameState uses it for both
 * inventory and equipment.
 */
package com.raldanor.core;

import java.util.List;

public record GameItem(int slot, int id, String name, int quantity, int price, List<String> actions) {
    /** An item whose price is unknown (0). */
    public GameItem(int slot, int id, String name, int quantity, List<String> actions) {
        this(slot, id, name, quantity, 0, actions);
    }
}
