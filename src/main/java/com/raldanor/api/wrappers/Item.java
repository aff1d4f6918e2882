/*
 * Wraps a game item record together with a script context so that a script can read an inventory
 * item and act on it. The getters read straight from the record. `interact` builds an
 * `INTERACT_ITEM` action named after the item, tags it with the chosen option and submits it
 * through the context. `use`, `eat` and `wear` are shortcuts that call `interact` with a fixed
 * option.
 */
package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameItem;

import java.util.List;

public final class Item implements Interactable {
    private final ScriptContext context;
    private final GameItem gameItem;

    public Item(ScriptContext context, GameItem gameItem) {
        this.context = context;
        this.gameItem = gameItem;
    }

    public GameItem snapshot() {
        return gameItem;
    }

    public int getSlot() {
        return gameItem.slot();
    }

    @Override
    public int getId() {
        return gameItem.id();
    }

    @Override
    public String getName() {
        return gameItem.name();
    }

    public int getQuantity() {
        return gameItem.quantity();
    }

    public int getPrice() {
        return gameItem.price();
    }

    @Override
    public List<String> getActions() {
        return gameItem.actions();
    }

    @Override
    public ActionResult interact(String action) {
        BotAction.Builder builder = BotAction.builder(ActionType.INTERACT_ITEM, getName())
                .attribute("option", action);
        // Negative values are left out of the action, so a slot of -1 yields an action without a
        // slot attribute. The id gets the same treatment below.
        if (getSlot() >= 0) {
            builder.attribute("slot", getSlot());
        }
        if (getId() >= 0) {
            builder.attribute("id", getId());
        }
        // The result comes back from the context unchanged, and this wrapper keeps no record of
        // the action.
        return context.submit(builder.build());
    }

    public ActionResult use() {
        return interact("Use");
    }

    public ActionResult eat() {
        return interact("Eat");
    }

    public ActionResult wear() {
        return interact("Wear");
    }

    @Override
    public String toString() {
        return "Item[slot=" + getSlot() + ", id=" + getId() + ", name=" + getName() + "]";
    }
}
