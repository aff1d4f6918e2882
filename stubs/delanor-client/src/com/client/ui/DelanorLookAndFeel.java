// Stand-in for the Delanor game client: the client's own look and feel, installed by main.
package com.client.ui;

import javax.swing.plaf.metal.MetalLookAndFeel;

public final class DelanorLookAndFeel extends MetalLookAndFeel {
    @Override
    public String getName() {
        return "Delanor";
    }

    @Override
    public String getID() {
        return "Delanor";
    }

    @Override
    public String getDescription() {
        return "Delanor client look and feel (stand-in)";
    }
}
