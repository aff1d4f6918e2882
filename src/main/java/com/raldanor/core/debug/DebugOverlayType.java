package com.raldanor.core.debug;

/**
 * What the debug overlay can draw. The wire name a script sends as the target is the constant's
 * name in lower case (for example "ground_items"), matched in any letter case.
 */
public enum DebugOverlayType {
    NPCS,
    PLAYERS,
    GROUND_ITEMS,
    GAME_OBJECTS,
    WALL_OBJECTS,
    DECORATIVE_OBJECTS,
    GROUND_OBJECTS,
    TILES,
    PROJECTILES,
    GRAPHICS_OBJECTS;

    public static DebugOverlayType fromWireName(String wireName) {
        for (DebugOverlayType type : values()) {
            if (type.name().equalsIgnoreCase(wireName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown debug overlay type: " + wireName);
    }
}
