// Stand-in for the Evolve game client: a two-key table; the ground-items plugin keeps its
// (here always empty) collection in one.
package com.google.common.collect;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Table<R, C, V> {
    private final Map<Map.Entry<R, C>, V> cells = new LinkedHashMap<>();

    public Collection<V> values() {
        return cells.values();
    }
}
