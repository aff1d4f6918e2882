/*
 * Runs one bot script at a time on a single daemon scheduler thread, driving its onStart, onLoop,
 * onPause, onResume and onStop callbacks and recording elapsed run time. A runId counter is bumped
 * by every start and stop, and together with the script reference it identifies the live run. Each
 * scheduled task, context and failure handler compares its captured pair through isCurrent and
 * returns quietly once that pair is stale. Lifecycle methods are synchronized, but script and
 * listener code in the loop runs outside the lock, so state is volatile and is re-checked after
 * every callback. Each callback gets a fresh RunContext, which validates actions and forwards them
 * to the ServerClient.
 */
package app.embedded;

import com.raldanor.api.BotScript;
import com.raldanor.api.ChatMessageEvent;
import com.raldanor.api.ScriptConfig;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.ScriptLoopResult;
import com.raldanor.api.ScriptState;
import com.raldanor.api.ScriptTracker;
import com.raldanor.api.RaldaNorApi;
import com.raldanor.core.ActionResult;
import com.raldanor.core.ActionType;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;
import com.raldanor.ui.DashboardFrame;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns script lifecycle: starts, pauses, resumes and stops a script and hands it a context for submitting actions.
 */
public final class ScriptRunner implements AutoCloseable {
    /**
     * A single thread means loop iterations and the auth check never overlap. The daemon flag
     * keeps this thread from holding the JVM open if close is never called.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "raldanor-script-loop");
        thread.setDaemon(true);
        return thread;
    });
    final ActionValidator validator = new ActionValidator();
    final DashboardFrame.ActivityLog dashboard;
    private final Runnable stateListener;
    final TrackerListener trackerListener;
    /**
     * Handle of the next pending loop iteration; each reschedule replaces it and cancelLoop clears
     * it.
     */
    private ScheduledFuture<?> loopFuture;
    /**
     * Periodic remote verification task, present only while a run was started with a non-null
     * RemoteRuntime.
     */
    private ScheduledFuture<?> authCheckFuture;
    private BotScript script;
    private RemoteRuntime remoteRuntime;
    private ServerClient adapter;
    private ScriptConfig config = new ScriptConfig(Map.of());
    private ScriptTracker tracker = ScriptTracker.disabled();
    /**
     * Earliest wall-clock time for the next unforced tracker snapshot; 0 lets the next call
     * through.
     */
    private long nextSnapshotTime;
    /**
     * Set once a tracker failure is logged, so repeated failures stay quiet until a snapshot
     * succeeds.
     */
    private boolean trackerErrorReported;
    public volatile ScriptState state = ScriptState.STOPPED;
    public volatile String stopReason = "";
    /**
     * Run time banked from earlier RUNNING stretches; runStartMillis marks the start of the
     * current stretch, or is 0 when none is open.
     */
    private volatile long accumulatedRunMillis;
    private volatile long runStartMillis;
    /**
     * Incremented by every start and stop and never reset, so a captured value matches only the
     * run it was read in.
     */
    private long runId;

    public ScriptRunner(DashboardFrame.ActivityLog dashboard, Runnable stateListener, TrackerListener trackerListener) {
        this.dashboard = dashboard;
        this.stateListener = stateListener;
        // A null listener becomes a no-op, so later update calls need no null check; stateListener
        // is instead null-tested in notifyStateChanged.
        this.trackerListener = trackerListener != null ? trackerListener : state -> { };
    }

    public synchronized void start(
            BotScript script, ServerClient adapter, Map<String, String> approvedSettings) {
        startWithRuntime(script, adapter, approvedSettings, null);
    }

    public synchronized void startWithRuntime(
            BotScript script,
            ServerClient adapter,
            Map<String, String> approvedSettings,
            RemoteRuntime remoteRuntime
    ) {
        Objects.requireNonNull(script, "script");
        Objects.requireNonNull(adapter, "adapter");
        // When authorization is denied, any current run is left untouched and only the runtime
        // handed in here is closed, because otherwise this runner would never own or close it.
        if (!AuthService.allows("script.run")) {
            dashboard.warn(script.resolvedManifest().id(), "RaldaNor auth does not allow script execution.");
            if (remoteRuntime != null) {
                try {
                    remoteRuntime.close();
                } catch (RuntimeException e) {
                    dashboard.error("Script", "Failed to clear remote script runtime", e);
                }
            }
            return;
        }
        // stop ends any previous run and bumps runId, then start bumps it again. For example,
        // runId 4 becomes 5 in stop and 6 here, so callbacks from the old run see a mismatch.
        stop();
        long startingRunId = ++runId;
        this.script = script;
        this.remoteRuntime = remoteRuntime;
        this.adapter = adapter;
        config = new ScriptConfig(approvedSettings);
        stopReason = "";
        accumulatedRunMillis = 0;
        runStartMillis = System.currentTimeMillis();
        tracker = ScriptTracker.disabled();
        nextSnapshotTime = 0;
        trackerErrorReported = false;
        // Every field is set before onStart, so the context built below is current and actions
        // submitted from onStart are accepted.
        state = ScriptState.RUNNING;
        trackerListener.update(TrackerState.disabled());
        notifyStateChanged();
        try {
            RunContext context = createContext(script, adapter, config, startingRunId);
            // The drained messages are discarded, so chat received before the start is never
            // delivered to onChatMessage.
            adapter.drainChatMessages();
            script.onStart(context);
            // onStart may call requestStop or otherwise end the run; in that case nothing is
            // scheduled.
            if (!isCurrent(script, startingRunId) || state != ScriptState.RUNNING) {
                return;
            }
            // The tracker is read only after onStart succeeds, and a null tracker throws and is
            // handled as a start failure. The forced update gives an immediate first snapshot.
            tracker = Objects.requireNonNull(script.tracker(), "script tracker");
            updateTracker(script, context, startingRunId, true);
        } catch (Exception | LinkageError e) {
            handleFailure(script, startingRunId, e);
            return;
        }
        if (!isCurrent(script, startingRunId) || state != ScriptState.RUNNING) {
            return;
        }
        dashboard.info(script.resolvedManifest().id(), "Script started.");
        scheduleLoop(0, startingRunId);
        if (remoteRuntime != null) {
            // Verification runs every 45 seconds after a first delay of 45 seconds. The captured
            // runtime and run id keep a check that fires after a restart from stopping the new
            // run.
            authCheckFuture = executor.scheduleAtFixedRate(() -> {
                // Here remoteRuntime is the method parameter, not the field, so the comparison
                // below detects a field that has since been replaced or cleared.
                RemoteRuntime runtime = remoteRuntime;
                long activeRunId = startingRunId;
                synchronized (this) {
                    if (runId != activeRunId || this.remoteRuntime != runtime || state == ScriptState.STOPPED) {
                        return;
                    }
                }
                try {
                    // verify runs outside the lock so a slow check does not block lifecycle calls;
                    // any exception it throws is treated as revoked access.
                    runtime.verify();
                } catch (Exception e) {
                    synchronized (this) {
                        if (runId != activeRunId || this.remoteRuntime != runtime) {
                            return;
                        }
                        dashboard.warn("Auth", "Script access was revoked: " + e.getMessage());
                        // The reason is set before stop, so it survives the stop; only the next
                        // start clears it.
                        stopReason = "Script access revoked";
                        stop();
                    }
                }
            }, 45, 45, TimeUnit.SECONDS);
        }
    }

    public synchronized void pause() {
        if (state != ScriptState.RUNNING || script == null) {
            return;
        }
        // This must run while state is still RUNNING, because accumulateRunTime only banks time in
        // that state.
        accumulateRunTime();
        state = ScriptState.PAUSED;
        cancelLoop();
        // pause does not bump runId. A loop iteration still in progress therefore stays current
        // but sees state PAUSED and does not reschedule.
        long pausingRunId = runId;
        BotScript currentScript = script;
        ServerClient currentAdapter = adapter;
        ScriptConfig currentConfig = config;
        try {
            currentScript.onPause(createContext(currentScript, currentAdapter, currentConfig, pausingRunId));
        } catch (Exception | LinkageError e) {
            // If onPause throws, the run goes to ERROR rather than staying PAUSED. No run time is
            // added there, because the state is already PAUSED.
            handleFailure(currentScript, pausingRunId, e);
            return;
        }
        dashboard.info(currentScript.resolvedManifest().id(), "Script paused.");
        notifyStateChanged();
    }

    public synchronized void resume() {
        if (state != ScriptState.PAUSED || script == null) {
            return;
        }
        // A new timing stretch starts here; time banked before the pause stays in
        // accumulatedRunMillis.
        runStartMillis = System.currentTimeMillis();
        state = ScriptState.RUNNING;
        long resumingRunId = runId;
        BotScript currentScript = script;
        ServerClient currentAdapter = adapter;
        ScriptConfig currentConfig = config;
        try {
            RunContext context = createContext(currentScript, currentAdapter, currentConfig, resumingRunId);
            currentAdapter.drainChatMessages();
            currentScript.onResume(context);
            // Clearing the throttle and forcing the update refreshes the tracker right after the
            // pause.
            nextSnapshotTime = 0;
            updateTracker(currentScript, context, resumingRunId, true);
        } catch (Exception | LinkageError e) {
            handleFailure(currentScript, resumingRunId, e);
            return;
        }
        // onResume and the tracker run script and listener code that can stop the run.
        if (!isCurrent(currentScript, resumingRunId) || state != ScriptState.RUNNING) {
            return;
        }
        dashboard.info(currentScript.resolvedManifest().id(), "Script resumed.");
        notifyStateChanged();
        scheduleLoop(0, resumingRunId);
    }

    public synchronized void stop() {
        cancelLoop();
        cancelAuthCheck();
        BotScript currentScript = script;
        ServerClient currentAdapter = adapter;
        ScriptConfig currentConfig = config;
        // The id is bumped before onStop, so contexts from earlier callbacks already count as
        // stale. The context given to onStop still matches, so it can submit final actions.
        long stoppingRunId = ++runId;
        // With no script (already stopped or failed), only the reset below runs, so repeated calls
        // just repeat the reset and notification.
        if (currentScript != null) {
            try {
                currentScript.onStop(createContext(currentScript, currentAdapter, currentConfig, stoppingRunId));
            } catch (Exception | LinkageError e) {
                // A failing onStop is logged, and the cleanup below still runs.
                dashboard.error(currentScript.resolvedManifest().id(), "Script stop failed", e);
            }
            dashboard.info(currentScript.resolvedManifest().id(), "Script stopped.");
        }
        trackerListener.update(TrackerState.disabled());
        tracker = ScriptTracker.disabled();
        nextSnapshotTime = 0;
        trackerErrorReported = false;
        // Clearing script makes every outstanding RunContext stale through isCurrent.
        script = null;
        adapter = null;
        closeRemoteRuntime();
        state = ScriptState.STOPPED;
        // Run time resets to 0 on stop, whereas handleFailure keeps the time reached before the
        // error.
        accumulatedRunMillis = 0;
        runStartMillis = 0;
        notifyStateChanged();
    }

    /**
     * Reads volatile fields without the lock. While RUNNING, the open stretch is added: for
     * example, 5000 ms banked plus a stretch started 1200 ms ago gives 6200. Math.max keeps a
     * clock that moved backwards from subtracting time.
     */
    public long getRunTimeMillis() {
        long total = accumulatedRunMillis;
        long start = runStartMillis;
        if (state == ScriptState.RUNNING && start > 0) {
            total += Math.max(0, System.currentTimeMillis() - start);
        }
        return total;
    }

    @Override
    public void close() {
        // stop runs first, so onStop and the remote cleanup happen on the caller's thread before
        // shutdownNow interrupts any task in progress.
        stop();
        executor.shutdownNow();
    }

    /**
     * Each iteration reschedules itself through this method, so a run has at most one pending loop
     * task. Returning early here ends the chain.
     */
    private synchronized void scheduleLoop(long delayMillis, long scheduledRunId) {
        if (runId != scheduledRunId || state != ScriptState.RUNNING || script == null) {
            return;
        }
        // This cancels the previous handle, which during self-rescheduling is the iteration now
        // running; cancel(false) does not interrupt it.
        cancelLoop();
        loopFuture = executor.schedule(() -> {
            BotScript currentScript;
            ServerClient currentAdapter;
            ScriptConfig currentConfig;
            // Fields are copied under the lock, and script code then runs outside it, so a long
            // onLoop does not block lifecycle calls from other threads.
            synchronized (this) {
                if (runId != scheduledRunId) {
                    return;
                }
                currentScript = script;
                currentAdapter = adapter;
                currentConfig = config;
            }
            if (currentScript == null || currentAdapter == null || state != ScriptState.RUNNING) {
                return;
            }
            try {
                RunContext context = createContext(currentScript, currentAdapter, currentConfig, scheduledRunId);
                // Chat events are delivered before onLoop, and the run is re-checked after each
                // one, because a handler can stop or pause it.
                for (ChatMessageEvent event : currentAdapter.drainChatMessages()) {
                    currentScript.onChatMessage(event);
                    if (!isCurrent(currentScript, scheduledRunId) || state != ScriptState.RUNNING) {
                        return;
                    }
                }
                if (!context.api().game().isConnected()) {
                    // While disconnected, skip the script's loop and retry after a second.
                    updateTracker(currentScript, context, scheduledRunId, false);
                    if (isCurrent(currentScript, scheduledRunId) && state == ScriptState.RUNNING) {
                        scheduleLoop(1000, scheduledRunId);
                    }
                    return;
                }
                ScriptLoopResult result = currentScript.onLoop(context);
                updateTracker(currentScript, context, scheduledRunId, false);
                if (isCurrent(currentScript, scheduledRunId) && state == ScriptState.RUNNING) {
                    // A null result throws into handleFailure only while the run is still current.
                    Objects.requireNonNull(result, "script loop result");
                    // The configured delay is floored at 100 ms: loopMillis 50 gives 100, and an
                    // absent setting gives 600. An explicit delayMillis is passed through
                    // unchanged.
                    long nextDelay = result.usesConfiguredDelay()
                            ? Math.max(100, currentConfig.getInt("loopMillis", 600))
                            : result.delayMillis();
                    scheduleLoop(nextDelay, scheduledRunId);
                }
            } catch (Exception | LinkageError e) {
                handleFailure(currentScript, scheduledRunId, e);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private RunContext createContext(
            BotScript owner, ServerClient ownerAdapter, ScriptConfig ownerConfig, long ownerRunId
    ) {
        return new RunContext(owner, ownerAdapter, ownerConfig, ownerRunId);
    }

    /**
     * Throttles snapshots to the tracker's refreshMillis unless force is set, and logs only the
     * first failure since the last success or reset.
     */
    private void updateTracker(
            BotScript owner, RunContext context, long ownerRunId, boolean force
    ) {
        long now = System.currentTimeMillis();
        ScriptTracker snapshotProvider;
        synchronized (this) {
            if (!isCurrent(owner, ownerRunId)) {
                return;
            }
            snapshotProvider = tracker;
            if (!snapshotProvider.enabled() || (!force && now < nextSnapshotTime)) {
                return;
            }
            // The next time is reserved before the snapshot is taken, so a failing snapshot is
            // also retried only after refreshMillis. For example, now 10000 with refreshMillis
            // 2000 lets the next unforced call through at 12000.
            nextSnapshotTime = now + snapshotProvider.refreshMillis();
        }
        // The snapshot and listener run outside the lock because they call script and UI code.
        try {
            TrackerState snapshot = TrackerState.fromSnapshot(snapshotProvider.snapshot(context));
            synchronized (this) {
                if (!isCurrent(owner, ownerRunId)) {
                    return;
                }
                trackerErrorReported = false;
            }
            trackerListener.update(snapshot);
        } catch (RuntimeException | LinkageError e) {
            boolean report;
            synchronized (this) {
                report = isCurrent(owner, ownerRunId) && !trackerErrorReported;
                trackerErrorReported = true;
            }
            if (!report) {
                return;
            }
            String reason = e.getMessage();
            dashboard.warn(owner.resolvedManifest().id(), "Tracker update failed: "
                    + e.getClass().getSimpleName()
                    + (reason == null || reason.isBlank() ? "" : ": " + reason));
        }
    }

    private synchronized void cancelLoop() {
        if (loopFuture != null) {
            loopFuture.cancel(false);
            loopFuture = null;
        }
    }

    private synchronized void cancelAuthCheck() {
        if (authCheckFuture != null) {
            authCheckFuture.cancel(false);
            authCheckFuture = null;
        }
    }

    /**
     * Unlike stop, this leaves state as ERROR, does not call onStop and does not bump runId.
     * Clearing script is what makes older contexts stale, and banked run time is kept.
     */
    private synchronized void handleFailure(BotScript owner, long ownerRunId, Throwable error) {
        if (!isCurrent(owner, ownerRunId)) {
            return;
        }
        accumulateRunTime();
        state = ScriptState.ERROR;
        cancelLoop();
        String scriptId = owner == null ? "script" : owner.resolvedManifest().id();
        dashboard.error(scriptId, "Script failed", error);
        trackerListener.update(TrackerState.disabled());
        tracker = ScriptTracker.disabled();
        nextSnapshotTime = 0;
        trackerErrorReported = false;
        script = null;
        adapter = null;
        cancelAuthCheck();
        closeRemoteRuntime();
        notifyStateChanged();
    }

    /**
     * The field is cleared before close, so even a close that throws leaves no runtime attached.
     */
    private void closeRemoteRuntime() {
        RemoteRuntime runtime = remoteRuntime;
        remoteRuntime = null;
        if (runtime == null) {
            return;
        }
        try {
            runtime.close();
        } catch (RuntimeException e) {
            dashboard.error("Script", "Failed to clear remote script runtime", e);
        }
    }

    private void notifyStateChanged() {
        if (stateListener != null) {
            stateListener.run();
        }
    }

    /**
     * Only time spent in RUNNING is banked, so callers must invoke this before changing state.
     * Resetting runStartMillis to 0 keeps the same stretch from being added twice.
     */
    private void accumulateRunTime() {
        if (state == ScriptState.RUNNING && runStartMillis > 0) {
            accumulatedRunMillis += Math.max(0, System.currentTimeMillis() - runStartMillis);
            runStartMillis = 0;
        }
    }

    /**
     * A run is live only when both the script instance and the generation match. The id alone
     * would accept a run whose script handleFailure cleared, and the script alone would accept a
     * restart of the same instance.
     */
    synchronized boolean isCurrent(BotScript owner, long ownerRunId) {
        return script == owner && runId == ownerRunId;
    }

    /**
     * Bound to the script and runId it was created for, so every call checks that binding rather
     * than the runner's current fields.
     */
    final class RunContext implements ScriptContext {
        private final BotScript script;
        private final ServerClient adapter;
        private final ScriptConfig config;
        private final RaldaNorApi api;
        private final long runId;

        RunContext(BotScript script, ServerClient adapter, ScriptConfig config, long runId) {
            this.script = script;
            this.adapter = adapter;
            this.config = config;
            this.runId = runId;
            this.api = new RaldaNorApi(this);
        }

        @Override
        public ServerProfile server() {
            return adapter.getProfile();
        }

        @Override
        public GameState state() {
            return adapter.getGameState();
        }

        @Override
        public RaldaNorApi api() {
            return api;
        }

        @Override
        public ScriptConfig config() {
            return config;
        }

        @Override
        public ActionResult submit(BotAction action) {
            // Actions from a stopped, failed or replaced run are rejected without reaching the
            // validator or adapter.
            if (!isCurrent(script, runId)) {
                return ActionResult.rejected("Stale script runtime");
            }
            // Losing authorization mid-run stops the run through requestStop, which also records
            // the reason.
            if (!AuthService.allows("script.run")) {
                requestStop("RaldaNor auth expired");
                return ActionResult.rejected("RaldaNor auth expired");
            }
            ActionResult validation = validator.validate(action);
            if (!validation.accepted()) {
                dashboard.warn(script.resolvedManifest().id(), validation.message());
                return validation;
            }
            // Tracker actions only update the listener and never reach the adapter.
            if (action.type() == ActionType.TRACKER) {
                TrackerState tracker = TrackerState.fromAction(action);
                trackerListener.update(tracker);
                return ActionResult.accepted(tracker.enabled() ? "tracker updated" : "tracker cleared");
            }
            ActionResult result = adapter.performAction(action);
            // Results of every other adapter action, accepted or not, go to the activity log;
            // SCRIPT_PAINT results are left out.
            if (action.type() != ActionType.SCRIPT_PAINT) {
                dashboard.info(script.resolvedManifest().id(), result.message());
            }
            return result;
        }

        @Override
        public void log(String message) {
            dashboard.info(script.resolvedManifest().id(), message);
        }

        @Override
        public void requestStop(String reason) {
            // Locks the outer runner, so the staleness check and the stop happen atomically with
            // respect to lifecycle calls.
            synchronized (ScriptRunner.this) {
                if (!isCurrent(script, runId)) {
                    return;
                }
                stopReason = reason;
                dashboard.warn(script.resolvedManifest().id(), "Stop requested: " + reason);
                stop();
            }
        }

        @Override
        public boolean stopRequested() {
            // This stays true after any stop that set a reason, because stopReason is not cleared
            // until the next start. A stale context reports true regardless.
            return !isCurrent(script, runId) || !stopReason.isBlank();
        }
    }
}
