// Stand-in for the Evolve game client: holds the injector once the client has started.
package net.runelite.client;

import com.google.inject.Injector;

public final class RuneLite {
    private static volatile Injector injector;

    private RuneLite() {
    }

    public static Injector getInjector() {
        return injector;
    }

    public static void start(Injector started) {
        injector = started;
    }
}
