// Stand-in for the Evolve game client: the chat messages, oldest first, up to the last 100.
package com.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.runelite.rs.api.RSIterableNodeHashTable;

public final class MessageTable implements RSIterableNodeHashTable {
    private final List<ChatMessage> messages = new ArrayList<>();

    synchronized void add(ChatMessage message) {
        messages.add(message);
        if (messages.size() > 100) {
            messages.remove(0);
        }
    }

    synchronized List<ChatMessage> latest(int count) {
        return List.copyOf(messages.subList(Math.max(0, messages.size() - count), messages.size()));
    }

    @Override
    public synchronized Iterator<Object> iterator() {
        return List.<Object>copyOf(messages).iterator();
    }
}
