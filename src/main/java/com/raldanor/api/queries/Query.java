package com.raldanor.api.queries;

import java.util.List;
import java.util.function.Predicate;

/**
 * A filter chain over one snapshot of entities; each filter narrows this query and returns it.
 */
public abstract class Query<T, Q extends Query<T, Q>> {
    private List<T> results;

    protected Query(List<T> results) {
        this.results = results;
    }

    public Q filter(Predicate<? super T> predicate) {
        results = results.stream().filter(predicate).toList();
        return self();
    }

    public List<T> list() {
        return results;
    }

    public int count() {
        return results.size();
    }

    public boolean exists() {
        return !results.isEmpty();
    }

    /**
     * Null when nothing matched.
     */
    public T first() {
        return results.isEmpty() ? null : results.get(0);
    }

    @SuppressWarnings("unchecked")
    private Q self() {
        return (Q) this;
    }
}
