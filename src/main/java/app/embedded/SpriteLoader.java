/*
 * Copies one sprite out of a running client into an image, reaching the client only by reflection
 * through the given loader. RuneLite's injector supplies the client instance, whose getSprite
 * result provides the width, height and pixel array. Any reflective failure or unusable sprite
 * gives an empty result.
 */
package app.embedded;

import java.awt.image.BufferedImage;
import java.util.Optional;

/**
 * Reads a sprite through the client that RuneLite's injector holds in the given loader. The
 * client hands out pixels as RGB with 0 meaning transparent.
 */
public final class SpriteLoader {
    private SpriteLoader() {
    }

    public static Optional<BufferedImage> load(ClassLoader loader, int spriteId, int index) {
        try {
            Class<?> runeLite = Class.forName("net.runelite.client.RuneLite", true, loader);
            // Invoked with a null receiver, so getInjector is called as a static method.
            Object injector = EmbeddedDelanorClient.findMethod(runeLite, "getInjector").invoke(null);
            if (injector == null) {
                return Optional.empty();
            }
            Object client = EmbeddedDelanorClient.findMethod(injector.getClass(), "getInstance", Class.class)
                    .invoke(injector, Class.forName("net.runelite.api.Client", true, loader));
            Object sprite = client == null ? null
                    : EmbeddedDelanorClient.findMethod(client.getClass(), "getSprite", int.class, int.class)
                    .invoke(client, spriteId, index);
            int width = EmbeddedDelanorClient.invokeIntGetter(sprite, "getWidth", 0);
            int height = EmbeddedDelanorClient.invokeIntGetter(sprite, "getHeight", 0);
            // The array must hold at least width times height entries; a 4 by 3 sprite needs 12.
            if (!(EmbeddedDelanorClient.invokeGetter(sprite, "getPixels") instanceof int[] pixels)
                    || width <= 0 || height <= 0 || pixels.length < width * height) {
                return Optional.empty();
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < width * height; i++) {
                // Pixels are row-major, so with width 4, index 6 goes to x 2, y 1; a non-zero
                // pixel gets full alpha, and zero stays fully transparent.
                image.setRGB(i % width, i / width, pixels[i] == 0 ? 0 : 0xff000000 | pixels[i]);
            }
            return Optional.of(image);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
