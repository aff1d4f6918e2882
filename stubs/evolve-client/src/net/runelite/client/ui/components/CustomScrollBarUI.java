// Stand-in for the Evolve game client: the client's dark scroll bar.
package net.runelite.client.ui.components;

import java.awt.Color;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

public final class CustomScrollBarUI extends BasicScrollBarUI {
    public static ComponentUI createUI(JComponent component) {
        return new CustomScrollBarUI();
    }

    @Override
    protected void configureScrollBarColors() {
        super.configureScrollBarColors();
        thumbColor = new Color(0x4b4b4b);
        trackColor = new Color(0x1e1e1e);
    }
}
