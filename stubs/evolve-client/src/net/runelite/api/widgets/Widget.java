// Stand-in for the Evolve game client: a widget of the newer interface system, which this
// client leaves empty (its interfaces live in RSInterface.interfaceCache).
package net.runelite.api.widgets;

public interface Widget {
    int getId();
}
