// Stand-in for the Delanor game client: the entry point the launcher invokes.

import com.client.Configuration;
import com.client.ui.GameCanvas;
import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.ui.overlay.OverlayManager;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.SwingUtilities;

public final class Application {
    private Application() {
    }

    public static void main(String[] args) throws Exception {
        // user.dir is read, not the process's directory: the launcher points it at the working
        // directory before calling main.
        Client client = new Client(Path.of(System.getProperty("user.dir")));
        OverlayManager overlays = new OverlayManager();
        SwingUtilities.invokeAndWait(() -> {
            GameCanvas canvas = new GameCanvas(client, overlays);
            JPanel content = new JPanel(new BorderLayout());
            content.add(canvas, BorderLayout.CENTER);
            JFrame frame = new JFrame("Delanor" + (Configuration.SERVER_BETA ? " (beta)" : "")
                    + (Configuration.DEVELOPER_MODE ? " [dev]" : ""));
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setContentPane(content);
            frame.pack();
            Timer ticker = new Timer(600, event -> {
                client.tick();
                canvas.repaint();
            });
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent event) {
                    ticker.stop();
                }
            });
            ticker.start();
            frame.setVisible(true);
        });
        RuneLite.start(client, overlays);
    }
}
