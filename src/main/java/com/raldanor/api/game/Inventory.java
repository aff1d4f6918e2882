package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.Text;
import com.raldanor.api.queries.ItemQuery;
import com.raldanor.api.wrappers.Item;
import com.raldanor.core.ActionResult;

import java.util.function.Predicate;

import base.ScriptComponent;

public final class Inventory extends ScriptComponent {
    private static final int CAPACITY = 28;

    public Inventory(ScriptContext context) {
        super(context);
    }

    public ItemQuery query() {
        return new ItemQuery(state().inventoryItems().stream().map(item -> new Item(context, item)).toList());
    }

    /**
     * Occupied slots.
     */
    public int size() {
        return state().inventoryItems().size();
    }

    public int getEmptySlots() {
        return Math.max(0, CAPACITY - size());
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean isFull() {
        return size() >= CAPACITY;
    }

    public boolean contains(Predicate<Item> predicate) {
        return query().filter(predicate).exists();
    }

    public boolean contains(int id) {
        return getItem(id) != null;
    }

    public boolean contains(String name) {
        return getItem(name) != null;
    }

    public Item getItem(int id) {
        return query().withId(id).first();
    }

    public Item getItem(String name) {
        String wanted = Text.normalize(name);
        return query().filter(item -> Text.normalize(item.getName()).equals(wanted)).first();
    }

    /**
     * Adds the stacks of every slot holding the item.
     */
    public int getCount(int id) {
        return query().withId(id).list().stream().mapToInt(Item::getQuantity).sum();
    }

    public ActionResult wear(int id) {
        Item item = getItem(id);
        return item == null ? notCarried(id) : item.wear();
    }

    public ActionResult use(int id) {
        Item item = getItem(id);
        return item == null ? notCarried(id) : item.use();
    }

    public ActionResult drop(int id) {
        Item item = getItem(id);
        return item == null ? notCarried(id) : item.interact("Drop");
    }

    private static ActionResult notCarried(int id) {
        return ActionResult.rejected("Inventory item not found: " + id);
    }
}
