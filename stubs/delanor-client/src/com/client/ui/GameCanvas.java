// Stand-in for the Delanor game client: the game view, which draws the world, the recorded actions and the overlays, and takes keys.
package com.client.ui;

import com.client.Configuration;
import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.Item;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Skill;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;

public final class GameCanvas extends Canvas {
    private final Client client;
    private final OverlayManager overlays;
    private final StringBuilder input = new StringBuilder();

    public GameCanvas(Client client, OverlayManager overlays) {
        this.client = client;
        this.overlays = overlays;
        setPreferredSize(new Dimension(765, 503));
        setFocusable(true);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent event) {
                char typed = event.getKeyChar();
                if (typed == '\n') {
                    if (!input.isEmpty()) {
                        client.sendChat(input.toString());
                        input.setLength(0);
                    }
                } else if (typed == '\b') {
                    input.setLength(Math.max(0, input.length() - 1));
                } else if (!Character.isISOControl(typed) && typed != KeyEvent.CHAR_UNDEFINED) {
                    input.append(typed);
                }
                repaint();
            }

            @Override
            public void keyPressed(KeyEvent event) {
                int code = event.getKeyCode();
                if (event.isActionKey() || event.isControlDown() && code != KeyEvent.VK_CONTROL) {
                    String modifiers = KeyEvent.getModifiersExText(event.getModifiersEx());
                    client.recordKey((modifiers.isEmpty() ? "" : modifiers + "+") + KeyEvent.getKeyText(code));
                    repaint();
                }
            }
        });
    }

    @Override
    public void update(Graphics graphics) {
        paint(graphics);
    }

    @Override
    public void paint(Graphics graphics) {
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        drawScene(g);
        drawSidePanel(g, height);
        for (Overlay overlay : overlays.getOverlays()) {
            Graphics2D layer = (Graphics2D) g.create();
            try {
                overlay.render(layer);
            } catch (RuntimeException ignored) {
                // One failing overlay must not stop the frame.
            } finally {
                layer.dispose();
            }
        }
        g.dispose();
        graphics.drawImage(frame, 0, 0, null);
    }

    private void drawScene(Graphics2D g) {
        g.setColor(new Color(0x101010));
        g.fillRect(0, 0, getWidth(), getHeight());
        Tile[][] plane = client.getScene().getTiles()[0];
        for (Tile[] column : plane) {
            for (Tile tile : column) {
                Rectangle square = square(tile.getWorldLocation().getX(), tile.getWorldLocation().getY());
                g.setColor(new Color(0x3f6b2a));
                g.fill(square);
                g.setColor(new Color(0x355a24));
                g.draw(square);
            }
        }
        for (Tile[] column : plane) {
            for (Tile tile : column) {
                Rectangle square = square(tile.getWorldLocation().getX(), tile.getWorldLocation().getY());
                for (TileObject object : tile.getGameObjects()) {
                    drawObject(g, object, new Color(0x8a6a3a));
                }
                drawObject(g, tile.getWallObject(), new Color(0x9a9a9a));
                drawObject(g, tile.getGroundObject(), new Color(0x555555));
                for (Item item : tile.getGroundItems()) {
                    g.setColor(Color.ORANGE);
                    g.fillRect(square.x + 8, square.y + 8, 8, 8);
                    label(g, client.getItemComposition(item.getId()).getName(), square, Color.ORANGE);
                }
            }
        }
        for (NPC npc : client.getNpcs()) {
            drawActor(g, npc, Color.YELLOW);
        }
        for (Player player : client.getPlayers()) {
            drawActor(g, player, player == client.getLocalPlayer() ? Color.CYAN : Color.WHITE);
        }
    }

    private void drawObject(Graphics2D g, TileObject object, Color color) {
        if (object == null) {
            return;
        }
        Rectangle square = square(object.getWorldLocation().getX(), object.getWorldLocation().getY());
        g.setColor(color);
        g.fillRect(square.x + 3, square.y + 3, square.width - 6, square.height - 6);
        label(g, client.getObjectDefinition(object.getId()).getName(), square, Color.LIGHT_GRAY);
    }

    private void drawActor(Graphics2D g, Actor actor, Color color) {
        Rectangle square = square(actor.getWorldLocation().getX(), actor.getWorldLocation().getY());
        g.setColor(color);
        g.fillOval(square.x + 4, square.y + 4, square.width - 8, square.height - 8);
        label(g, actor.getName(), square, color);
        if (actor.getHealthRatio() >= 0) {
            g.setColor(Color.RED);
            g.fillRect(square.x, square.y - 4, square.width, 3);
            g.setColor(Color.GREEN);
            g.fillRect(square.x, square.y - 4, square.width * actor.getHealthRatio() / actor.getHealthScale(), 3);
        }
    }

    private Rectangle square(int x, int y) {
        Polygon polygon = client.getCanvasTilePoly(x, y, 0);
        return polygon == null ? new Rectangle() : polygon.getBounds();
    }

    private static void label(Graphics2D g, String text, Rectangle square, Color color) {
        g.setColor(color);
        g.drawString(text, square.x, square.y + square.height + 10);
    }

    private void drawSidePanel(Graphics2D g, int height) {
        int x = 420;
        int[] y = {20};
        g.setColor(Color.WHITE);
        line(g, x, y, "Delanor (stand-in client)  tick " + client.getTick());
        line(g, x, y, "developerMode=" + Configuration.DEVELOPER_MODE + " beta=" + Configuration.SERVER_BETA);
        line(g, x, y, "Hitpoints " + client.getBoostedSkillLevel(Skill.HITPOINTS) + "/" + client.getRealSkillLevel(Skill.HITPOINTS));
        y[0] += 6;
        line(g, x, y, "Inventory");
        for (Item item : client.getItemContainer(93).getItems()) {
            if (item != null) {
                line(g, x + 8, y, client.getItemComposition(item.getId()).getName() + " x" + item.getQuantity());
            }
        }
        y[0] += 6;
        line(g, x, y, "Chat");
        List<String> chat = client.getChatMessages();
        for (String message : chat.subList(Math.max(0, chat.size() - 5), chat.size())) {
            line(g, x + 8, y, message);
        }
        g.setColor(Color.CYAN);
        line(g, x + 8, y, client.getLocalPlayer().getName() + ": " + input + "*");
        int[] bottom = {height - 16 * 5 + 8};
        g.setColor(new Color(0xffd27f));
        line(g, 8, bottom, "Received by the client");
        List<String> recorded = client.getRecordedActions();
        for (String action : recorded.subList(Math.max(0, recorded.size() - 4), recorded.size())) {
            line(g, 16, bottom, action);
        }
    }

    private static void line(Graphics2D g, int x, int[] y, String text) {
        g.drawString(text, x, y[0]);
        y[0] += 16;
    }
}
