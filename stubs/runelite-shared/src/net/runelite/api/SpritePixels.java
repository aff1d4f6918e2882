// Stand-in for the game clients (shared by the Delanor and Evolve stand-in jars): a sprite as RGB pixels; 0 is transparent.
package net.runelite.api;

public final class SpritePixels {
    private final int width;
    private final int height;
    private final int[] pixels;

    public SpritePixels(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getPixels() {
        return pixels.clone();
    }
}
