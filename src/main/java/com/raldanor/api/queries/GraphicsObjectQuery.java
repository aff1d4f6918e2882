package com.raldanor.api.queries;

import com.raldanor.core.GameGraphicsObject;

import java.util.List;

public final class GraphicsObjectQuery extends Query<GameGraphicsObject, GraphicsObjectQuery> {
    public GraphicsObjectQuery(List<GameGraphicsObject> graphicsObjects) {
        super(graphicsObjects);
    }
}
