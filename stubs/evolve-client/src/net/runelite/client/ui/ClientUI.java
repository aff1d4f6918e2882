// Stand-in for the Evolve game client: owns the client window. The frame is built with its
// content and never packed or shown, so a host can take the content over.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public final class ClientUI {
    private final JFrame frame;

    public ClientUI(Component gameView) {
        JPanel content = new JPanel(new BorderLayout());
        content.add(gameView, BorderLayout.CENTER);
        frame = new ContainableFrame("Evolve");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setContentPane(content);
    }

    public JFrame getFrame() {
        return frame;
    }
}
