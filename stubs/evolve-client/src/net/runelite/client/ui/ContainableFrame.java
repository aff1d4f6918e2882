// Stand-in for the Evolve game client: the client's top-level window type.
package net.runelite.client.ui;

import javax.swing.JFrame;

public final class ContainableFrame extends JFrame {
    public ContainableFrame(String title) {
        super(title);
    }
}
