// Stand-in for the Delanor game client: a link of a sentinel-headed circular list.
package net.runelite.api;

public class Node {
    Node next = this;
    Node previous = this;

    public Node getNext() {
        return next;
    }
}
