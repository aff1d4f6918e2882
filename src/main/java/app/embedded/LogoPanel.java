/*
 * Draws a fixed-size square logo. It scales the image from LogoCache to the panel's bounds, or,
 * when no image is available, draws a rounded placeholder in theme colors. All painting goes to a
 * copy of the graphics context, so its hints and composite settings stay local and the copy is
 * disposed at the end.
 */
package app.embedded;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

final class LogoPanel extends JPanel {
    private final int size;
    private final float alpha;

    LogoPanel(int size) {
        // The public constructor always passes full opacity, so the alpha composite in
        // paintComponent has no visible effect for panels built this way.
        this(size, 1.0F);
    }

    private LogoPanel(int size, float alpha) {
        this.size = size;
        this.alpha = alpha;
        // A non-opaque panel lets the parent background show through transparent image pixels and
        // around the placeholder's rounded corners.
        setOpaque(false);
        setPreferredSize(new Dimension(size, size));
        setMinimumSize(new Dimension(size, size));
        // Preferred, minimum and maximum sizes are all the same, so layouts that honour these
        // sizes keep the panel square at the requested size.
        setMaximumSize(new Dimension(size, size));
    }

    @Override
    protected final void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Setting the hints and composite on a copy keeps them from leaking into later painting
        // that shares the original context.
        Graphics2D graphics2D = (Graphics2D)graphics.create();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        BufferedImage image = LogoCache.image();
        if (image != null) {
            // The alpha must lie in 0..1, or getInstance throws.
            graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.alpha));
            // The image is stretched to the panel's current width and height, which can differ
            // from size if a layout ignores the size limits.
            graphics2D.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), null);
        } else {
            // No logo image available: draw a rounded placeholder with a "V"
            int pad = Math.max(4, size / 12);
            graphics2D.setColor(Theme.colorSurface);
            // The pad keeps the placeholder off the edges. For size 48, pad is 4 and the rectangle
            // is 40 by 40; for size 96, pad is 8 and the rectangle is 80 by 80.
            graphics2D.fillRoundRect(pad, pad, size - (pad << 1), size - (pad << 1), 8, 8);
            graphics2D.setColor(Theme.colorAccent);
            graphics2D.setStroke(new BasicStroke(2.0f));
            graphics2D.drawRoundRect(pad, pad, size - (pad << 1), size - (pad << 1), 8, 8);
            graphics2D.setColor(Color.WHITE);
            // The font size is a third of the panel size but never below 16. For size 48 it is 16.
            graphics2D.setFont(Theme.barlowFont(Font.BOLD, Math.max(16, size / 3)));
            // The letter is placed from size, not the current width. For size 48 the baseline
            // point is x 20, y 29.
            graphics2D.drawString("V", size / 2 - size / 10, size / 2 + size / 9);
        }

        graphics2D.dispose();
    }
}
