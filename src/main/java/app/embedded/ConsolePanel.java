package app.embedded;

import com.raldanor.core.ServerProfile;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The panel of a client run as a separate process: its output, one line at a time.
 */
public final class ConsolePanel extends JPanel {
    private final JTextArea output = new JTextArea();

    public ConsolePanel(ServerProfile profile) {
        super(new BorderLayout());
        setBackground(Theme.colorBackground);
        JLabel title = new JLabel(profile.displayName() + " console");
        title.setForeground(Theme.colorTextDim);
        title.setFont(Theme.barlowFont(Font.BOLD, 11));
        title.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        output.setEditable(false);
        output.setBackground(Theme.colorInput);
        output.setForeground(Theme.colorText);
        output.setFont(Theme.consolasFont(Font.PLAIN, 11));
        output.setBorder(BorderFactory.createEmptyBorder(8, 9, 8, 9));
        JScrollPane scrollPane = new JScrollPane(output);
        Theme.styleScrollPane(scrollPane);
        add(title, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Call on the event dispatch thread. The view follows the newest line.
     */
    public void appendLine(String line) {
        output.append(line + System.lineSeparator());
        output.setCaretPosition(output.getDocument().getLength());
    }
}
