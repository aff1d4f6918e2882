/*
 * An item lying at a world point, with its quantity and menu actions.
 */
package com.raldanor.core;

import java.util.List;

public record GroundItem(int id, String name, int quantity, WorldPoint location, List<String> actions) {
}
