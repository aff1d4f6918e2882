// Stand-in for the Evolve game client: the client's connection state.
package net.runelite.api;

public enum GameState {
    UNKNOWN,
    STARTING,
    LOGIN_SCREEN,
    LOGGED_IN
}
