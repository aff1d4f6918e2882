/*
 * Draws a rounded Swing button itself instead of through the look and feel. The constructor
 * switches off the default fill, border and focus painting and turns on rollover tracking.
 * paintComponent then picks fill, border and text colours from Theme by kind, enabled state,
 * rollover and press, and centres the label.
 */
package com.raldanor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

import app.embedded.Theme;

/**
 * A flat rounded button painted entirely with Theme colours, whatever the look and feel: PRIMARY
 * is the accent action, SECONDARY the quiet one beside it.
 */
public final class ModernButton extends JButton {
    public enum Kind {
        PRIMARY,
        SECONDARY
    }

    private final Kind kind;

    /**
     * A null kind is not rejected; paintComponent then paints the button as SECONDARY, because it
     * only compares the kind against PRIMARY.
     */
    public ModernButton(String text, Kind kind) {
        super(text);
        this.kind = kind;
        setFont(Theme.barlowFont(Font.BOLD, 13));
        setOpaque(false);
        setContentAreaFilled(false);
        setBorderPainted(false);
        setFocusPainted(false);
        setRolloverEnabled(true);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Paints on a copy of the graphics, so the hints, colour and font set below do not reach
        // later Swing painting; dispose at the end releases the copy.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        boolean primary = kind == Kind.PRIMARY;
        boolean hover = getModel().isRollover();
        Color fill;
        Color text;
        // A disabled button ignores kind and hover. It is also never darkened on press, because
        // the press check below also requires isEnabled.
        if (!isEnabled()) {
            fill = Theme.colorSurface;
            text = Theme.colorTextDim;
        } else if (primary) {
            fill = hover ? Theme.colorHighlight : Theme.colorAccent;
            text = Theme.colorDeepest;
        } else {
            fill = hover ? Theme.colorRaised : Theme.colorSurface;
            text = Theme.colorText;
        }
        if (isEnabled() && getModel().isPressed()) {
            fill = fill.darker();
        }
        g2.setColor(fill);
        // Subtracting one keeps the right and bottom edges inside the component; 10 by 10 is the
        // corner arc.
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        // Only an enabled PRIMARY button is drawn without the separator outline.
        if (!primary || !isEnabled()) {
            g2.setColor(Theme.colorSeparator);
            g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
        }
        g2.setFont(getFont());
        g2.setColor(text);
        FontMetrics metrics = g2.getFontMetrics();
        // For a 100-pixel-wide button and a 40-pixel string, x is 30. With height 30, font height
        // 16 and ascent 12, y is (30-16)/2+12 = 19, the baseline of a vertically centred line.
        int x = (getWidth() - metrics.stringWidth(getText())) / 2;
        int y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
        g2.drawString(getText(), x, y);
        g2.dispose();
    }
}
