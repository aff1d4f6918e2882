package com.raldanor.api.queries;

import com.raldanor.api.wrappers.Item;

import java.util.Arrays;
import java.util.List;

public final class ItemQuery extends Query<Item, ItemQuery> {
    public ItemQuery(List<Item> items) {
        super(items);
    }

    public ItemQuery withId(int... ids) {
        return filter(item -> Arrays.stream(ids).anyMatch(id -> item.getId() == id));
    }

    public ItemQuery withoutId(int... ids) {
        return filter(item -> Arrays.stream(ids).noneMatch(id -> item.getId() == id));
    }
}
