package com.raldanor.api;

/**
 * When usesConfiguredDelay is set, the runner waits the run's "loopMillis" and ignores delayMillis.
 */
public record ScriptLoopResult(boolean usesConfiguredDelay, long delayMillis) {
    public static ScriptLoopResult afterMillis(long delayMillis) {
        return new ScriptLoopResult(false, delayMillis);
    }
}
