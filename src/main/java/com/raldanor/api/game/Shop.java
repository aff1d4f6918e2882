package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.queries.ItemQuery;
import com.raldanor.api.wrappers.Widget;

import java.util.List;

import base.ScriptComponent;

public final class Shop extends ScriptComponent {
    public Shop(ScriptContext context) {
        super(context);
    }

    public boolean isOpen() {
        return context.api().widgets().labelled("Shop") != null;
    }

    /**
     * The shop's stock; empty while no shop is open.
     */
    public ItemQuery query() {
        Widget shop = context.api().widgets().labelled("Shop");
        return new ItemQuery(shop == null ? List.of() : context.api().widgets().getItems(shop));
    }
}
