package com.raldanor.api.game;

import com.raldanor.api.ScriptContext;
import com.raldanor.api.queries.GraphicsObjectQuery;

import base.ScriptComponent;

public final class GraphicsObjects extends ScriptComponent {
    public GraphicsObjects(ScriptContext context) {
        super(context);
    }

    public GraphicsObjectQuery query() {
        return new GraphicsObjectQuery(state().graphicsObjects());
    }
}
