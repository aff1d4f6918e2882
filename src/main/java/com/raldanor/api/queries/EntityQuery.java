package com.raldanor.api.queries;

import com.raldanor.api.Text;
import com.raldanor.api.wrappers.Interactable;
import com.raldanor.api.wrappers.Locatable;
import com.raldanor.core.WorldPoint;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * NPCs, players, objects or ground items around the local player, whose location is the origin
 * for nearestFirst.
 */
public final class EntityQuery<T extends Locatable & Interactable> extends Query<T, EntityQuery<T>> {
    private final WorldPoint origin;

    public EntityQuery(List<T> results, WorldPoint origin) {
        super(results);
        this.origin = origin;
    }

    public EntityQuery<T> withId(int... ids) {
        return filter(entity -> Arrays.stream(ids).anyMatch(id -> entity.getId() == id));
    }

    public EntityQuery<T> withName(String name) {
        String wanted = Text.normalize(name);
        return filter(entity -> Text.normalize(entity.getName()).equals(wanted));
    }

    public EntityQuery<T> withOption(String option) {
        return filter(entity -> entity.hasAction(option));
    }

    /**
     * The nearest match, the earlier one on a tie; null when nothing matched.
     */
    public T nearestFirst() {
        return list().stream().min(Comparator.comparingInt(entity -> entity.distanceTo(origin))).orElse(null);
    }
}
