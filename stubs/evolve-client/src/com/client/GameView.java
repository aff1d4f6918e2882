// Stand-in for the Evolve game client: the game view. It draws the scene from above around the
// local player, the recorded calls, the chat box and the amount dialogue, then the registered
// overlays; keys typed into it go to the client.
package com.client;

import com.client.content.bars.PlayerBarManager;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import net.runelite.api.Skill;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

public final class GameView extends Canvas {
    public static final int TILE_SIZE = 32;
    private static final int CHAT_HEIGHT = 110;
    private final Client client;
    private final OverlayManager overlays;
    private volatile boolean shown;

    public GameView(Client client, OverlayManager overlays) {
        this.client = client;
        this.overlays = overlays;
        setPreferredSize(new Dimension(765, 503));
        setBackground(Color.BLACK);
        setFocusable(true);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent event) {
                client.keyTyped(event.getKeyChar());
            }

            @Override
            public void keyPressed(KeyEvent event) {
                int code = event.getKeyCode();
                if (event.isActionKey() || event.isControlDown() && code != KeyEvent.VK_CONTROL) {
                    String modifiers = KeyEvent.getModifiersExText(event.getModifiersEx());
                    client.keyPressed((modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(code));
                }
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        shown = true;
    }

    /** True once the view was on screen and has been taken off it again. */
    boolean detached() {
        return shown && !isDisplayable();
    }

    /** The canvas point at the centre of a world tile; the local player is drawn at the middle. */
    public Point toCanvas(WorldPoint point) {
        // A flat top-down mapping with 32 pixels per tile and north up, centred in the area above
        // the chat box; a real client projects tiles in 3D. At 765 by 503, a tile two east and one
        // north of the player lands at (446, 164).
        WorldPoint centre = client.localPlayer().getWorldLocation();
        int originX = getWidth() / 2;
        int originY = (getHeight() - CHAT_HEIGHT) / 2;
        return new Point(originX + (point.getX() - centre.getX()) * TILE_SIZE,
                originY - (point.getY() - centre.getY()) * TILE_SIZE);
    }

    @Override
    public void update(Graphics graphics) {
        paint(graphics);
    }

    @Override
    public void paint(Graphics graphics) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        BufferedImage frame = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        drawScene(g);
        drawHud(g);
        for (Overlay overlay : overlays.getOverlays()) {
            Graphics2D overlayGraphics = (Graphics2D) g.create();
            try {
                overlay.render(overlayGraphics);
            } catch (RuntimeException error) {
                System.err.println("Overlay " + overlay.getName() + " failed: " + error);
            } finally {
                overlayGraphics.dispose();
            }
        }
        g.dispose();
        graphics.drawImage(frame, 0, 0, null);
    }

    private void drawScene(Graphics2D g) {
        g.setColor(new Color(0x1b2413));
        g.fillRect(0, 0, getWidth(), getHeight());
        int half = TILE_SIZE / 2;
        for (int x = 0; x < 104; x++) {
            for (int y = 0; y < 104; y++) {
                Tile tile = (Tile) client.getScene().getTiles()[client.getPlane()][x][y];
                if (tile == null) {
                    continue;
                }
                Point p = toCanvas(tile.getWorldLocation());
                g.setColor(new Color(0x3d5a2a));
                g.fillRect(p.x - half, p.y - half, TILE_SIZE, TILE_SIZE);
                g.setColor(new Color(0x34502a));
                g.drawRect(p.x - half, p.y - half, TILE_SIZE, TILE_SIZE);
                for (SceneObject object : client.objectsAt(x, y)) {
                    g.setColor(new Color(0x7a5230));
                    g.fillRect(p.x - half + 3, p.y - half + 3, TILE_SIZE - 6, TILE_SIZE - 6);
                    label(g, String.valueOf(object.getId()), p, Color.WHITE);
                }
                for (GroundItem item : client.groundItemsAt(x, y)) {
                    g.setColor(new Color(0xd8b840));
                    g.fillRect(p.x - 4, p.y - 4, 8, 8);
                    label(g, client.itemName(item.getId()), new Point(p.x, p.y + 14), new Color(0xffd860));
                }
            }
        }
        for (Npc npc : client.getNpcs()) {
            drawActor(g, npc, new Color(0xe0d040));
        }
        for (Player player : client.getPlayers()) {
            drawActor(g, player, player == client.localPlayer() ? new Color(0x40d0e0) : Color.WHITE);
        }
        if (PlayerBarManager.draw) {
            Point p = toCanvas(client.localPlayer().getWorldLocation());
            int width = TILE_SIZE * client.getBoostedSkillLevel(Skill.HITPOINTS)
                    / client.getRealSkillLevel(Skill.HITPOINTS);
            g.setColor(Color.RED);
            g.fillRect(p.x - half, p.y - half - 8, TILE_SIZE, 4);
            g.setColor(Color.GREEN);
            g.fillRect(p.x - half, p.y - half - 8, width, 4);
        }
    }

    private void drawActor(Graphics2D g, Actor actor, Color color) {
        Point p = toCanvas(actor.getWorldLocation());
        g.setColor(color);
        g.fillOval(p.x - 9, p.y - 9, 18, 18);
        label(g, actor.getName(), new Point(p.x, p.y - 12), color);
    }

    private static void label(Graphics2D g, String text, Point centre, Color color) {
        int width = g.getFontMetrics().stringWidth(text);
        g.setColor(Color.BLACK);
        g.drawString(text, centre.x - width / 2 + 1, centre.y + 1);
        g.setColor(color);
        g.drawString(text, centre.x - width / 2, centre.y);
    }

    private void drawHud(Graphics2D g) {
        g.setColor(Color.WHITE);
        g.drawString("Evolve (stand-in client)  cycle " + client.getGameCycle()
                + "  " + client.getGameState(), 8, 16);
        List<String> calls = client.recordedCalls();
        int y = 32;
        // Only the newest six recorded calls are drawn, one per 14-pixel line starting at y 32.
        for (String call : calls.subList(Math.max(0, calls.size() - 6), calls.size())) {
            g.setColor(new Color(0xffb060));
            g.drawString(call, 8, y);
            y += 14;
        }
        if (!Client.getUserSettings().isStatusBarsHidden()) {
            drawStatusBar(g, Skill.HITPOINTS, Color.RED, 0);
            drawStatusBar(g, Skill.PRAYER, new Color(0x40a0ff), 1);
        }
        int top = getHeight() - CHAT_HEIGHT;
        g.setColor(new Color(0xd8c8a0));
        g.fillRect(0, top, getWidth(), CHAT_HEIGHT);
        g.setColor(Color.BLACK);
        y = top + 16;
        for (ChatMessage message : client.latestMessages(5)) {
            g.drawString((message.getName().isEmpty() ? "" : message.getName() + ": ") + message.getValue(), 8, y);
            y += 16;
        }
        g.setColor(new Color(0x0000a0));
        if (client.dialogueOpen()) {
            g.drawString("Enter amount: " + client.input() + "*", 8, top + CHAT_HEIGHT - 10);
        } else {
            g.drawString(client.localPlayer().getName() + ": " + client.input() + "*", 8, top + CHAT_HEIGHT - 10);
        }
    }

    private void drawStatusBar(Graphics2D g, Skill skill, Color color, int column) {
        int height = 80;
        // With the fixed levels this fills 80 * 76 / 82 = 74 pixels for hitpoints and 80 * 43 / 52
        // = 66 for prayer, growing up from the bar's bottom.
        int filled = height * client.getBoostedSkillLevel(skill) / client.getRealSkillLevel(skill);
        int x = getWidth() - 24 - column * 18;
        g.setColor(Color.DARK_GRAY);
        g.fillRect(x, 24, 12, height);
        g.setColor(color);
        g.fillRect(x, 24 + height - filled, 12, filled);
    }
}
