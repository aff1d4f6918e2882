// Stand-in for the Evolve game client: the injector that hands out the client's singletons.
package com.google.inject;

import java.util.Map;

public final class Injector {
    private final Map<Class<?>, Object> bindings;

    public Injector(Map<Class<?>, Object> bindings) {
        this.bindings = Map.copyOf(bindings);
    }

    public <T> T getInstance(Class<T> type) {
        return type.cast(bindings.get(type));
    }
}
