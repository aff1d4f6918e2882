// Stand-in for the Evolve game client: one line of the chat box.
package com.client;

import net.runelite.api.ChatMessageType;

public final class ChatMessage {
    private final int id;
    private final ChatMessageType type;
    private final String name;
    private final String value;
    private final int timestamp;

    public ChatMessage(int id, ChatMessageType type, String name, String value, int timestamp) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.value = value;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public ChatMessageType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public int getTimestamp() {
        return timestamp;
    }
}
