package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.Text;
import com.raldanor.api.queries.ItemQuery;
import com.raldanor.api.wrappers.Widget;

import java.util.List;

import base.ScriptComponent;

public final class TradingPost extends ScriptComponent {
    public TradingPost(ScriptContext context) {
        super(context);
    }

    public boolean isOpen() {
        return root() != null;
    }

    /**
     * The listings on show; empty while the trading post is closed.
     */
    public ItemQuery query() {
        Widget root = root();
        return new ItemQuery(root == null ? List.of() : context.api().widgets().getItems(root));
    }

    /**
     * True while the trading post asks to confirm a purchase: one of its widgets offers or shows
     * "Confirm".
     */
    public boolean pendingPurchase() {
        Widget root = root();
        return root != null && context.api().widgets().query().usable()
                .filter(widget -> widget.getGroupId() == root.getGroupId())
                .filter(widget -> Text.containsPhrase(widget.getText(), "Confirm")
                        || widget.getActions().stream().anyMatch(action -> Text.containsPhrase(action, "Confirm")))
                .exists();
    }

    private Widget root() {
        return context.api().widgets().labelled("Trading Post");
    }
}
