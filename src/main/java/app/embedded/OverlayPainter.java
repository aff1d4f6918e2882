package app.embedded;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

/**
 * A script's paint: a box with a title and lines of text over the client. SCRIPT_PAINT carries
 * the title as its target and the attributes "text" (lines separated by '\n'), "x" and "y" (the
 * box's top left on the client's canvas) and "enabled" ("false" clears the paint). An instance is
 * the panel's own view, which draws over the client's canvas once it has one; a script's thread
 * may configure it.
 */
public final class OverlayPainter {
    private static final int defaultOffset = 8;
    private static final int padding = 6;
    /** A heavyweight canvas cannot be covered by Swing, so the view redraws on it at this rate. */
    private static final int redrawMillis = 100;

    private final Timer redraw = new Timer(redrawMillis, event -> drawOnTarget());
    private volatile Component target;
    private volatile PainterConfig config = PainterConfig.disabled();

    public record PainterConfig(boolean enabled, String title, List<String> lines, int x, int y) {
        public static PainterConfig disabled() {
            return new PainterConfig(false, "", List.of(), defaultOffset, defaultOffset);
        }
    }

    /** A paint with neither title nor text, or with enabled=false, clears it. */
    public static PainterConfig parseConfig(BotAction action) {
        Map<String, String> attributes = action.attributes();
        String title = action.target() == null ? "" : action.target().trim();
        String text = attributes.getOrDefault("text", "");
        List<String> lines = text.isBlank() ? List.of() : List.of(text.split("\n"));
        boolean enabled = !"false".equalsIgnoreCase(attributes.getOrDefault("enabled", "true").trim());
        if (!enabled || title.isEmpty() && lines.isEmpty()) {
            return PainterConfig.disabled();
        }
        return new PainterConfig(true, title, lines,
                readInt(attributes, "x", defaultOffset), readInt(attributes, "y", defaultOffset));
    }

    public static void paint(Graphics2D graphics, PainterConfig config) {
        if (!config.enabled()) {
            return;
        }
        Font titleFont = Theme.barlowFont(Font.BOLD, 13);
        Font lineFont = Theme.barlowFont(Font.PLAIN, 12);
        FontMetrics titleMetrics = graphics.getFontMetrics(titleFont);
        FontMetrics lineMetrics = graphics.getFontMetrics(lineFont);
        int width = titleMetrics.stringWidth(config.title());
        for (String line : config.lines()) {
            width = Math.max(width, lineMetrics.stringWidth(line));
        }
        int titleHeight = config.title().isEmpty() ? 0 : titleMetrics.getHeight();
        int height = titleHeight + config.lines().size() * lineMetrics.getHeight();
        graphics.setColor(Theme.withAlpha(Theme.colorDeepest, 210));
        graphics.fillRect(config.x(), config.y(), width + 2 * padding, height + 2 * padding);
        graphics.setColor(Theme.colorBorder);
        graphics.drawRect(config.x(), config.y(), width + 2 * padding, height + 2 * padding);
        int baseline = config.y() + padding;
        if (titleHeight > 0) {
            graphics.setFont(titleFont);
            graphics.setColor(Theme.colorAccent);
            graphics.drawString(config.title(), config.x() + padding, baseline + titleMetrics.getAscent());
            baseline += titleHeight;
        }
        graphics.setFont(lineFont);
        graphics.setColor(Theme.colorText);
        for (String line : config.lines()) {
            graphics.drawString(line, config.x() + padding, baseline + lineMetrics.getAscent());
            baseline += lineMetrics.getHeight();
        }
    }

    public void setTarget(Component target) {
        this.target = target;
        applyConfig(config);
    }

    public void applyConfig(PainterConfig config) {
        this.config = config;
        if (target != null && config.enabled()) {
            redraw.start();
        } else {
            redraw.stop();
            if (target != null) {
                // Lets the client paint over what the view drew last.
                target.repaint();
            }
        }
    }

    public ActionResult setPainterConfig(PainterConfig config) {
        applyConfig(config);
        return ActionResult.accepted(config.enabled() ? "script paint updated" : "script paint cleared");
    }

    private static int readInt(Map<String, String> attributes, String key, int fallback) {
        try {
            return Integer.parseInt(attributes.getOrDefault(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    private void drawOnTarget() {
        Graphics graphics = target == null || !target.isShowing() ? null : target.getGraphics();
        if (graphics == null) {
            return;
        }
        try {
            paint((Graphics2D) graphics, config);
        } finally {
            graphics.dispose();
        }
    }
}
