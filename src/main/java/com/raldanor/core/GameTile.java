/*
 * A world tile's location paired with its integer flags.
 */
package com.raldanor.core;

public record GameTile(WorldPoint location, int flags) {
}
