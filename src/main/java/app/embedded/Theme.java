/*
 * Holds the shared colors, font factories and Swing styling helpers for the embedded UI. When the
 * class is first initialized, its static block tries to register four bundled font files from the
 * class path so that font lookups by family name can find them. Any missing or unreadable file is
 * skipped silently, and name-based lookups then fall back to a default font.
 */
package app.embedded;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;

public final class Theme {
    /**
     * The single-int Color constructor reads a packed RGB value with alpha fixed at 255. Some
     * names share a value: panel and background, deepest and input, track and border, textMuted
     * and muted.
     */
    public static final Color colorDeepest = new Color(1118481);
    public static final Color colorPanel = new Color(1973790);
    public static final Color colorTrack = new Color(1513239);
    public static final Color colorBackground = new Color(1973790);
    public static final Color colorSurface = new Color(2631720);
    public static final Color colorHover = new Color(2302755);
    public static final Color colorRaised = new Color(3947580);
    public static final Color colorInput = new Color(1118481);
    public static final Color colorSeparator = new Color(5066061);
    public static final Color colorBorder = new Color(1513239);
    public static final Color colorText = new Color(13027014);
    public static final Color colorTextMuted = new Color(10855845);
    public static final Color colorTextDim = new Color(7829367);
    public static final Color colorAccent = new Color(14453248);
    public static final Color colorAmber = new Color(9066240);
    /**
     * This color is package-private and is used here as the table selection background.
     */
    static final Color colorSelection = new Color(3811858);
    public static final Color colorMuted = new Color(10855845);
    public static final Color colorOnline = new Color(3665990);
    public static final Color colorHighlight = new Color(15111710);
    public static final Color colorOffline = new Color(15080990);
    public static final Color colorShadow = new Color(1587739);
    public static final Color colorTrackAlt = new Color(3812630);
    public static final Color colorFaint = new Color(3807256);

    private Theme() {
    }

    /**
     * The font is created by family name. If that family is neither registered nor installed, Java
     * substitutes a default font.
     */
    public static Font barlowFont(int style, int size) {
        return new Font("Barlow", style, size);
    }

    public static Font barlowCondensedFont(int size) {
        // Always bold, unlike barlowFont, which takes its style from the caller.
        return new Font("Barlow Condensed", Font.BOLD, size);
    }

    public static Font consolasFont(int style, int size) {
        // No file for this family is registered by the static block, so it resolves only if
        // installed on the system; otherwise Java substitutes a default font.
        return new Font("Consolas", style, size);
    }

    /**
     * A missing resource returns null and is skipped quietly.
     */
    private static void loadFont(String resourcePath) {
        // Try-with-resources closes the stream after the font is read, including when createFont
        // throws.
        try (InputStream inputStream = Theme.class.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                return;
            }
            // registerFont returns false when a font with the same name is already known. That
            // result is ignored here.
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(Font.createFont(Font.TRUETYPE_FONT, inputStream));
        } catch (FontFormatException | IOException ignored) {
            // Missing or unreadable fonts fall back to system fonts
        }
    }

    public static Border createBorder() {
        return BorderFactory.createLineBorder(colorBorder);
    }

    public static Color withAlpha(Color color, int alpha) {
        // Alpha must lie in 0..255, or the Color constructor throws IllegalArgumentException. For
        // example, 128 gives about half opacity.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    public static String toHex(Color color) {
        // The alpha channel is dropped, and each channel is written as two lower-case hex digits.
        // For example, red 255, green 0 and blue 16 give "#ff0010".
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static void styleScrollPane(JScrollPane scrollPane) {
        scrollPane.setBorder(BorderFactory.createLineBorder(colorBorder));
        scrollPane.getViewport().setBackground(colorSurface);
        scrollPane.getVerticalScrollBar().setBackground(colorSurface);
        scrollPane.getHorizontalScrollBar().setBackground(colorSurface);
        // Only the vertical bar gets a 14-pixel scroll step; the horizontal bar keeps its default
        // step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(14);
    }

    public static void styleTable(JTable table) {
        table.setFillsViewportHeight(true);
        table.setRowHeight(30);
        table.setShowVerticalLines(false);
        table.setShowHorizontalLines(true);
        // Zero spacing removes gaps between cells; only the horizontal grid lines, drawn in the
        // border color, separate the rows.
        table.setIntercellSpacing(new Dimension(0, 0));
        table.setBackground(colorInput);
        table.setForeground(colorText);
        table.setSelectionBackground(colorSelection);
        table.setSelectionForeground(colorText);
        table.setGridColor(colorBorder);
        table.setFont(barlowFont(Font.PLAIN, 12));
        table.getTableHeader().setBackground(colorSurface);
        table.getTableHeader().setForeground(colorTextMuted);
        table.getTableHeader().setFont(barlowFont(Font.BOLD, 11));
        table.getTableHeader().setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, colorSeparator));
    }

    static {
        // Static blocks run in textual order, so the color fields exist before the fonts load.
        // Registration happens once, while the class is initialized, before any factory method can
        // return.
        loadFont("/com/raldanor/ui/fonts/Barlow-Regular.ttf");
        loadFont("/com/raldanor/ui/fonts/Barlow-Bold.ttf");
        loadFont("/com/raldanor/ui/fonts/BarlowCondensed-Regular.ttf");
        loadFont("/com/raldanor/ui/fonts/BarlowCondensed-Bold.ttf");
    }
}
