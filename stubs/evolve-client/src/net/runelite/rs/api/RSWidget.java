// Stand-in for the Evolve game client: the client's widget type of the newer interface system.
package net.runelite.rs.api;

import net.runelite.api.widgets.Widget;

public interface RSWidget extends Widget {
}
