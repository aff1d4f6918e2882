package app.embedded;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Runs batches of synthetic input on the Swing thread, one whole batch after another. A client
 * key handler that opens a modal dialog runs a nested event loop, in which the next batch would
 * otherwise start before the current one has sent its last key.
 */
final class InputDispatcher {
    private static final Deque<Runnable> pending = new ArrayDeque<>();
    private static boolean dispatching;

    private InputDispatcher() {
    }

    static void dispatch(Runnable batch) {
        pending.addLast(batch);
        if (dispatching) {
            return;
        }
        dispatching = true;
        try {
            for (Runnable next = pending.pollFirst(); next != null; next = pending.pollFirst()) {
                next.run();
            }
        } finally {
            dispatching = false;
        }
    }
}
