// Stand-in for the Evolve game client: a node of a circular deque.
package com.client;

import net.runelite.rs.api.RSNode;

public class Node implements RSNode {
    Node next = this;
    Node previous = this;

    @Override
    public Node getNext() {
        return next;
    }
}
