/*
 * The states a client reports; the dashboard treats STOPPED and ERROR as inactive.
 */
package com.raldanor.core;

public enum ServerRuntimeState {
    DISCONNECTED,
    LAUNCHING,
    RUNNING,
    CONNECTED,
    STOPPED,
    ERROR
}
