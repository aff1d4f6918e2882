package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.Text;
import com.raldanor.api.queries.WidgetQuery;
import com.raldanor.api.wrappers.Item;
import com.raldanor.api.wrappers.Widget;
import com.raldanor.core.ActionResult;
import com.raldanor.core.GameItem;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import base.ScriptComponent;

public final class Widgets extends ScriptComponent {
    private static final Pattern PERCENT = Pattern.compile("(\\d{1,3})\\s*%");
    private static final Pattern TOGGLE_WORD = Pattern.compile("(?<![a-z0-9])(on|off|enabled|disabled)(?![a-z0-9])");

    public Widgets(ScriptContext context) {
        super(context);
    }

    public int PACK(int groupId, int childId) {
        return groupId << 16 | childId;
    }

    public int TO_GROUP(int widgetId) {
        return widgetId >>> 16;
    }

    public int TO_CHILD(int widgetId) {
        return widgetId & 0xFFFF;
    }

    public WidgetQuery query() {
        return new WidgetQuery(state().widgets().stream().map(widget -> new Widget(context, widget)).toList());
    }

    /**
     * Item container widgets repeat one id per slot; this returns the first.
     */
    public Widget getWidget(int widgetId) {
        return query().filter(widget -> widget.getId() == widgetId).first();
    }

    public Widget getWidget(int groupId, int childId) {
        return query().filter(widget -> widget.getGroupId() == groupId && widget.getChildId() == childId).first();
    }

    public boolean isUsable(Widget widget) {
        return widget != null && widget.isUsable();
    }

    public boolean isUsable(int widgetId) {
        return isUsable(getWidget(widgetId));
    }

    /**
     * The items shown in the widget's interface: the widgets of its group that hold an item.
     */
    public List<Item> getItems(Widget parent) {
        return query()
                .filter(widget -> widget.getGroupId() == parent.getGroupId() && widget.getItemId() >= 0)
                .list()
                .stream()
                .map(widget -> new Item(context, new GameItem(widget.getIndex(), widget.getItemId(), widget.getName(),
                        widget.getItemQuantity(), widget.getActions())))
                .toList();
    }

    /**
     * The parent's siblings from child id parent + offset, at most count of them, in child order;
     * the parent itself is left out.
     */
    public List<Widget> getChildWithOffset(Widget parent, int offset, int count) {
        int first = parent.getChildId() + offset;
        return query()
                .filter(widget -> widget.getGroupId() == parent.getGroupId() && widget.getId() != parent.getId())
                .filter(widget -> widget.getChildId() >= first && widget.getChildId() < first + count)
                .list()
                .stream()
                .sorted(Comparator.comparingInt(Widget::getChildId))
                .toList();
    }

    /**
     * The first usable widget whose text or name holds the label as whole words.
     */
    Widget labelled(String label) {
        return query().usable().filter(widget -> isLabelled(widget, label)).first();
    }

    /**
     * Clicks the first action of the labelled widget.
     */
    ActionResult click(String label) {
        Widget widget = labelled(label);
        return widget == null ? ActionResult.rejected("Widget not found: " + label) : widget.interact(1);
    }

    /**
     * Reads a percentage such as "Run on 100%" from the first labelled widget that shows one.
     */
    OptionalInt percent(String label) {
        for (Widget widget : query().filter(candidate -> isLabelled(candidate, label)).list()) {
            Matcher matcher = PERCENT.matcher(widget.getText() + " " + widget.getName());
            if (matcher.find()) {
                return OptionalInt.of(Integer.parseInt(matcher.group(1)));
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Reads on/off from the first labelled widget that shows one of on, off, enabled or disabled,
     * such as "Auto retaliate on".
     */
    Optional<Boolean> toggle(String label) {
        for (Widget widget : query().filter(candidate -> isLabelled(candidate, label)).list()) {
            Matcher matcher = TOGGLE_WORD.matcher(Text.normalize(widget.getText() + " " + widget.getName()));
            if (matcher.find()) {
                String word = matcher.group(1);
                return Optional.of(word.equals("on") || word.equals("enabled"));
            }
        }
        return Optional.empty();
    }

    static boolean isLabelled(Widget widget, String label) {
        return Text.containsPhrase(widget.getText(), label) || Text.containsPhrase(widget.getName(), label);
    }
}
