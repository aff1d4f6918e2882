// Stand-in for the Delanor game client: a circular list whose sentinel links to itself when empty.
package net.runelite.api;

public final class Deque {
    private final Node sentinel = new Node();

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
