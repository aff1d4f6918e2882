package com.raldanor.api;

public enum ScriptState {
    STOPPED,
    RUNNING,
    PAUSED,
    ERROR
}
