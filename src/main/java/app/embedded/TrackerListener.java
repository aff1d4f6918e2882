package app.embedded;

/**
 * Receives what a script's tracker shows; TrackerState.disabled() when there is nothing to show.
 */
@FunctionalInterface
public interface TrackerListener {
    void update(TrackerState state);
}
