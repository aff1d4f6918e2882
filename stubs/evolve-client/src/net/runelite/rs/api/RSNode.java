// Stand-in for the Evolve game client: a node of a linked deque.
package net.runelite.rs.api;

public interface RSNode {
    RSNode getNext();
}
