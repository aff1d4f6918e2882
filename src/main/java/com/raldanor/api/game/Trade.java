package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.Text;
import com.raldanor.api.queries.ItemQuery;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Widget;
import com.raldanor.core.GameItem;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import base.ScriptComponent;

public final class Trade extends ScriptComponent {
    private static final int COINS = 995;
    private static final Pattern TRADE_REQUEST = Pattern.compile("(?i).+ wishes to trade with you\\.?");
    private boolean tradeRequested;

    /**
     * OFFER is the first screen, where items are added; CONFIRM the second, which asks "Are you
     * sure".
     */
    public enum TradeState {
        CLOSED,
        OFFER,
        CONFIRM
    }

    public Trade(ScriptContext context) {
        super(context);
    }

    public boolean isOpen() {
        return root() != null;
    }

    public TradeState getTradeState() {
        if (!isOpen()) {
            return TradeState.CLOSED;
        }
        return showsText("Are you sure") ? TradeState.CONFIRM : TradeState.OFFER;
    }

    public boolean waitingForYou() {
        return showsText("Other player has accepted");
    }

    public boolean waitingForThem() {
        return showsText("Waiting for other player");
    }

    /**
     * Your side of the trade holds the items you can take back ("Remove"), the other side the rest.
     * Empty while no trade is open.
     */
    public ItemQuery query(boolean yours) {
        Widget root = root();
        if (root == null) {
            return new ItemQuery(List.of());
        }
        return new ItemQuery(context.api().widgets().getItems(root)).filter(item -> item.getActions().stream()
                .anyMatch(action -> Text.normalize(action).startsWith("remove")) == yours);
    }

    public long getYourTradeValue() {
        return offerValue(true);
    }

    public long getTheirTradeValue() {
        return offerValue(false);
    }

    /**
     * Records a request from a chat line such as "Tester wishes to trade with you."; true when the
     * line was one.
     */
    public boolean onChatMessage(String message) {
        boolean request = TRADE_REQUEST.matcher(message.trim()).matches();
        if (request) {
            tradeRequested = true;
        }
        return request;
    }

    /**
     * A recorded request counts until a trade window opens.
     */
    public boolean hasActiveTradeRequest() {
        if (isOpen()) {
            tradeRequested = false;
        }
        return tradeRequested;
    }

    /**
     * Coins count at face value, other items at the price the client reports for them in the
     * inventory or equipment; items priced nowhere count 0.
     */
    private long offerValue(boolean yours) {
        List<GameItem> priced = Stream.concat(state().inventoryItems().stream(), state().equipmentItems().stream())
                .toList();
        long value = 0;
        for (Item item : query(yours).list()) {
            int unitPrice = item.getId() == COINS ? 1 : priced.stream()
                    .filter(known -> known.id() == item.getId())
                    .mapToInt(GameItem::price)
                    .findFirst()
                    .orElse(0);
            value += (long) unitPrice * item.getQuantity();
        }
        return value;
    }

    private boolean showsText(String text) {
        Widget root = root();
        return root != null && context.api().widgets().query().usable()
                .filter(widget -> widget.getGroupId() == root.getGroupId())
                .filter(widget -> Text.containsPhrase(widget.getText(), text))
                .exists();
    }

    private Widget root() {
        return context.api().widgets().labelled("Trade");
    }
}
