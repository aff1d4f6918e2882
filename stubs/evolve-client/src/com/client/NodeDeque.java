// Stand-in for the Evolve game client: a circular deque around a sentinel node.
package com.client;

import net.runelite.rs.api.RSNodeDeque;

public final class NodeDeque implements RSNodeDeque {
    private final Node sentinel = new Node();

    @Override
    public Node getSentinel() {
        return sentinel;
    }

    public void addLast(Node node) {
        node.previous = sentinel.previous;
        node.next = sentinel;
        sentinel.previous.next = node;
        sentinel.previous = node;
    }
}
