package app.embedded;

import com.raldanor.core.debug.DebugOverlayType;

import java.util.EnumSet;
import java.util.Set;

/**
 * What the debug overlay draws: the enabled entity types, up to maxDistance tiles from the local
 * player, with or without their names.
 */
public record OverlaySettings(Set<DebugOverlayType> enabledTypes, int maxDistance, boolean namesEnabled) {
    // The range within which the client reads the scene.
    private static final int defaultDistance = 32;
    private static final Set<DebugOverlayType> objectTypes = EnumSet.of(DebugOverlayType.GAME_OBJECTS,
            DebugOverlayType.WALL_OBJECTS, DebugOverlayType.DECORATIVE_OBJECTS, DebugOverlayType.GROUND_OBJECTS);

    public OverlaySettings {
        enabledTypes = Set.copyOf(enabledTypes);
    }

    public static OverlaySettings disabled() {
        return new OverlaySettings(Set.of(), defaultDistance, true);
    }

    public boolean anyEnabled() {
        return !enabledTypes.isEmpty();
    }

    public OverlaySettings with(DebugOverlayType type, boolean enabled) {
        return withTypes(Set.of(type), enabled);
    }

    /** The four object kinds of a tile (game, wall, decorative and ground objects) at once. */
    public OverlaySettings withObjects(boolean enabled) {
        return withTypes(objectTypes, enabled);
    }

    private OverlaySettings withTypes(Set<DebugOverlayType> types, boolean enabled) {
        EnumSet<DebugOverlayType> updated = EnumSet.noneOf(DebugOverlayType.class);
        updated.addAll(enabledTypes);
        if (enabled) {
            updated.addAll(types);
        } else {
            updated.removeAll(types);
        }
        return new OverlaySettings(updated, maxDistance, namesEnabled);
    }
}
