package com.raldanor.api.queries;

import com.raldanor.api.Text;
import com.raldanor.api.wrappers.Widget;

import java.util.List;

public final class WidgetQuery extends Query<Widget, WidgetQuery> {
    public WidgetQuery(List<Widget> widgets) {
        super(widgets);
    }

    public WidgetQuery usable() {
        return filter(Widget::isUsable);
    }

    /**
     * Case-insensitive part of the text or the name, so "Note" finds "Noted withdrawal".
     */
    public WidgetQuery containsText(String text) {
        String wanted = Text.normalize(text);
        return filter(widget -> Text.normalize(widget.getText()).contains(wanted)
                || Text.normalize(widget.getName()).contains(wanted));
    }
}
