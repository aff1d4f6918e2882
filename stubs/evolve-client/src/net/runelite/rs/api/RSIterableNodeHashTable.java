// Stand-in for the Evolve game client: the table that holds the chat messages.
package net.runelite.rs.api;

public interface RSIterableNodeHashTable extends Iterable<Object> {
}
