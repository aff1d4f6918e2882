// Stand-in for the Evolve game client: the client's look and feel.
package net.runelite.client.ui.skin;

import javax.swing.plaf.metal.MetalLookAndFeel;

public final class SubstanceRuneLiteLookAndFeel extends MetalLookAndFeel {
    @Override
    public String getName() {
        return "Substance RuneLite";
    }

    @Override
    public String getID() {
        return "SubstanceRuneLite";
    }

    @Override
    public String getDescription() {
        return "Evolve client look and feel (stand-in)";
    }
}
