// Stand-in for the Evolve game client: a circular deque; walking from the sentinel's next node
// back to the sentinel visits every entry.
package net.runelite.rs.api;

public interface RSNodeDeque {
    RSNode getSentinel();
}
