package com.raldanor.api.wrappers;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.Text;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameWidget;

import java.util.List;

public final class Widget implements Interactable {
    private final ScriptContext context;
    private final GameWidget widget;

    public Widget(ScriptContext context, GameWidget widget) {
        this.context = context;
        this.widget = widget;
    }

    /**
     * The packed id, group << 16 | child.
     */
    @Override
    public int getId() {
        return widget.id();
    }

    public int getGroupId() {
        return widget.groupId();
    }

    public int getChildId() {
        return widget.childId();
    }

    /**
     * The slot inside an item container widget, otherwise the client's child index.
     */
    public int getIndex() {
        return widget.index();
    }

    public String getText() {
        return widget.text();
    }

    @Override
    public String getName() {
        return widget.name();
    }

    /**
     * -1 for a widget that shows no item.
     */
    public int getItemId() {
        return widget.itemId();
    }

    public int getItemQuantity() {
        return widget.itemQuantity();
    }

    @Override
    public List<String> getActions() {
        return widget.actions();
    }

    public boolean isUsable() {
        return widget.visible() && !widget.hidden();
    }

    @Override
    public ActionResult interact(String action) {
        List<String> actions = getActions();
        String wanted = Text.normalize(action);
        for (int i = 0; i < actions.size(); i++) {
            if (Text.normalize(actions.get(i)).equals(wanted)) {
                return interact(i + 1);
            }
        }
        return ActionResult.rejected("Widget action not found: " + action + " on " + getId());
    }

    /**
     * The clients send the option number as the menu identifier unless one is given, so the
     * number and its action text are what a plain widget click carries.
     */
    @Override
    public ActionResult interact(int option) {
        BotAction.Builder builder = BotAction.builder(ActionType.INTERACT_WIDGET, getName())
                .attribute("widgetId", getId())
                .attribute("index", getIndex())
                .attribute("option", option);
        if (option >= 1 && option <= getActions().size()) {
            builder.attribute("optionText", getActions().get(option - 1));
        }
        return context.submit(builder.build());
    }
}
