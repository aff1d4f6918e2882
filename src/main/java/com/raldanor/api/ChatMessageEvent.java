package com.raldanor.api;

/**
 * id counts the messages a client has read; type is the client's chat message type.
 */
public record ChatMessageEvent(int id, int type, String sender, String message, long timestamp) {
}
