package com.raldanor.ui;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The main window. For now it holds only the activity log that the clients and the script runner
 * write to.
 */
public final class DashboardFrame {
    private DashboardFrame() {
    }

    /**
     * Keeps every entry and hands each new one to the listeners on the thread that wrote it, which
     * is often a client or script thread.
     */
    public static final class ActivityLog {
        public enum Level { INFO, WARN, ERROR }

        /**
         * source is the profile or script id that wrote the entry; error is null except for errors.
         */
        public record Entry(Instant time, Level level, String source, String message, Throwable error) {
        }

        private final List<Entry> entries = new ArrayList<>();
        private final List<Consumer<Entry>> listeners = new CopyOnWriteArrayList<>();

        public void log(String source, String message) {
            add(new Entry(Instant.now(), Level.INFO, source, message, null));
        }

        public void info(String source, String message) {
            log(source, message);
        }

        public void warn(String source, String message) {
            add(new Entry(Instant.now(), Level.WARN, source, message, null));
        }

        public void error(String source, String message, Throwable error) {
            add(new Entry(Instant.now(), Level.ERROR, source, message, error));
        }

        public synchronized List<Entry> entries() {
            return List.copyOf(entries);
        }

        public void addListener(Consumer<Entry> listener) {
            listeners.add(listener);
        }

        private void add(Entry entry) {
            synchronized (this) {
                entries.add(entry);
            }
            listeners.forEach(listener -> listener.accept(entry));
        }
    }
}
