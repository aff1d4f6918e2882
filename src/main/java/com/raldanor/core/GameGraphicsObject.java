/*
 * Pairs a graphics object id with the world point it sits on.
 */
package com.raldanor.core;

public record GameGraphicsObject(int id, WorldPoint location) {
}
