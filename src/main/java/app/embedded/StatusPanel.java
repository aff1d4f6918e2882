/*
 * Shows a live snapshot of game state as a row of six summary cells above a scrolling, read-only
 * text dump. Each update call rebuilds every label and the whole dump from the given ServerProfile
 * and GameState, so no state is kept between calls except the components themselves. Cells are
 * HTML labels built by formatCell, which escapes only the value part.
 */
package app.embedded;

import com.raldanor.core.GameItem;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class StatusPanel extends JPanel {
    /**
     * Field initializers run before the constructor body, so the labels exist when the constructor
     * adds them. createLabel is static because it is called from these initializers.
     */
    private final JLabel connectionLabel = createLabel("Connection", "offline");
    private final JLabel tickLabel = createLabel("Tick", "-");
    private final JLabel playerLabel = createLabel("Player", "-");
    private final JLabel hpLabel = createLabel("HP", "-");
    private final JLabel locationLabel = createLabel("Location", "-");
    private final JLabel entitiesLabel = createLabel("Entities", "-");
    private final JTextArea detailsArea = new JTextArea();

    public StatusPanel() {
        super(new BorderLayout(8, 8));
        setBackground(Theme.colorBackground);
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // One row of six columns matches the six labels and gives each cell the same width.
        JPanel summaryPanel = new JPanel(new GridLayout(1, 6, 6, 0));
        summaryPanel.setOpaque(false);
        summaryPanel.add(connectionLabel);
        summaryPanel.add(tickLabel);
        summaryPanel.add(playerLabel);
        summaryPanel.add(hpLabel);
        summaryPanel.add(locationLabel);
        summaryPanel.add(entitiesLabel);

        detailsArea.setEditable(false);
        detailsArea.setLineWrap(true);
        detailsArea.setWrapStyleWord(true);
        detailsArea.setBackground(Theme.colorInput);
        detailsArea.setForeground(Theme.colorText);
        // A matching caret color keeps the caret readable on the input background.
        detailsArea.setCaretColor(detailsArea.getForeground());
        detailsArea.setBorder(BorderFactory.createEmptyBorder(8, 9, 8, 9));
        // Style 0 is the value of Font.PLAIN.
        detailsArea.setFont(Theme.consolasFont(0, 11));
        detailsArea.setText("No live state yet.");

        JScrollPane scrollPane = new JScrollPane(detailsArea);
        Theme.styleScrollPane(scrollPane);

        add(summaryPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Replaces all shown text. gameState and its location must be non-null because they are
     * dereferenced directly. A null player name is turned into a dash by orDash.
     */
    public final void update(ServerProfile serverProfile, GameState gameState) {
        connectionLabel.setText(formatCell("Connection", gameState.connected() ? "online" : "offline"));
        // Only the connection cell changes color, switching between the online and offline theme
        // colors on each call.
        connectionLabel.setForeground(gameState.connected() ? Theme.colorOnline : Theme.colorOffline);
        tickLabel.setText(formatCell("Tick", String.valueOf(gameState.tick())));
        playerLabel.setText(formatCell("Player", orDash(gameState.playerName())));
        // Current and maximum hitpoints are joined with a slash; for example, 7 and 10 give
        // "7/10".
        hpLabel.setText(formatCell("HP", gameState.hitpoints() + "/" + gameState.maxHitpoints()));
        locationLabel.setText(formatCell("Location", gameState.location().x() + "," + gameState.location().y() + "," + gameState.location().plane()));
        entitiesLabel.setText(formatCell("Entities", gameState.npcs().size() + " npcs / " + gameState.inventoryItems().size() + " items"));

        // 512 is only a starting capacity; the builder grows if the dump is longer.
        StringBuilder builder = new StringBuilder(512);
        builder.append("server=").append(serverProfile.displayName()).append(System.lineSeparator());
        builder.append("connected=").append(gameState.connected()).append(System.lineSeparator());
        builder.append("player=").append(orDash(gameState.playerName())).append(System.lineSeparator());
        builder.append("location=").append(gameState.location()).append(System.lineSeparator());
        builder.append(System.lineSeparator()).append("npcs").append(System.lineSeparator());

        List<GameNpc> npcs = gameState.npcs();
        if (npcs.isEmpty()) {
            builder.append("-").append(System.lineSeparator());
        } else {
            // At most 12 NPCs are listed, while the summary cell still counts all of them. With 30
            // NPCs, the cell shows "30 npcs" but the dump shows 12 lines.
            npcs.stream().limit(12L).forEach(npc -> builder.append("#").append(npc.index()).append(" id=").append(npc.id()).append(" ").append(npc.name()).append(" actions=").append(npc.actions()).append(" loc=").append(npc.location()).append(System.lineSeparator()));
        }

        builder.append(System.lineSeparator()).append("inventory").append(System.lineSeparator());
        List<GameItem> items = gameState.inventoryItems();
        if (items.isEmpty()) {
            builder.append("-").append(System.lineSeparator());
        } else {
            // Inventory is capped at 12 lines in the same way. Quantity is printed after an "x",
            // for example "x5".
            items.stream().limit(12L).forEach(item -> builder.append("slot=").append(item.slot()).append(" id=").append(item.id()).append(" x").append(item.quantity()).append(" ").append(item.name()).append(" actions=").append(item.actions()).append(System.lineSeparator()));
        }

        detailsArea.setText(builder.toString());
        // Moving the caret to the start scrolls the area back to the top after the text is
        // replaced.
        detailsArea.setCaretPosition(0);
    }

    private static JLabel createLabel(String title, String value) {
        JLabel label = new JLabel(formatCell(title, value));
        label.setOpaque(true);
        label.setBackground(Theme.colorSurface);
        label.setForeground(Theme.colorText);
        label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.colorBorder), BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        label.setFont(Theme.barlowFont(Font.BOLD, 11));
        return label;
    }

    private static String formatCell(String title, String value) {
        // Only the value is escaped; the titles come from fixed strings in this class. The title
        // is drawn smaller and dimmer above the value.
        return "<html><span style='color:" + Theme.toHex(Theme.colorTextDim) + ";font-size:10px'>" + title + "</span><br>" + "<span style='font-size:12px'>" + escapeHtml(value) + "</span></html>";
    }

    private static String orDash(String value) {
        // Null, empty and whitespace-only values all become "-".
        return value == null || value.isBlank() ? "-" : value;
    }

    /**
     * The ampersand must be replaced first. Otherwise the ampersands added for &lt; and &gt; would
     * be escaped a second time.
     */
    private static String escapeHtml(String value) {
        // For example, "a<b&c" becomes "a&lt;b&amp;c". A null value would throw
        // NullPointerException, so callers pass built strings or orDash output.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
