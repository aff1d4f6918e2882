// Stand-in for the Delanor game client: the injector lookup (null until the client has started).
package net.runelite.client;

import java.util.Map;
import net.runelite.api.Client;
import net.runelite.client.ui.overlay.OverlayManager;

public final class RuneLite {
    private static volatile Injector injector;

    private RuneLite() {
    }

    public static Injector getInjector() {
        return injector;
    }

    public static void start(Client client, OverlayManager overlayManager) {
        injector = new Injector(Map.of(Client.class, client, OverlayManager.class, overlayManager));
    }

    public static final class Injector {
        private final Map<Class<?>, Object> bindings;

        Injector(Map<Class<?>, Object> bindings) {
            this.bindings = bindings;
        }

        /**
         * Unbound types give null here; Guice builds them just in time or throws.
         */
        public <T> T getInstance(Class<T> type) {
            return type.cast(bindings.get(type));
        }
    }
}
