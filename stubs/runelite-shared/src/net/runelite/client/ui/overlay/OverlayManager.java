// Stand-in for the game clients (shared by the Delanor and Evolve stand-in jars): the registered overlays, in drawing order.
package net.runelite.client.ui.overlay;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OverlayManager {
    private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

    public boolean add(Overlay overlay) {
        return overlays.add(overlay);
    }

    public boolean remove(Overlay overlay) {
        return overlays.remove(overlay);
    }

    public List<Overlay> getOverlays() {
        return overlays.stream()
                .sorted(Comparator.comparing(Overlay::getLayer).thenComparing(Overlay::getPriority))
                .toList();
    }
}
