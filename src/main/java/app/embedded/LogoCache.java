package app.embedded;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * The logo, read once from the class path. It is both the logo panel's image and the window icon;
 * both are null when the resource is missing or unreadable.
 */
final class LogoCache {
    private static final BufferedImage IMAGE = load();

    private LogoCache() {
    }

    static BufferedImage image() {
        return IMAGE;
    }

    static BufferedImage icon() {
        return IMAGE;
    }

    private static BufferedImage load() {
        try (InputStream input = LogoCache.class.getResourceAsStream("/com/raldanor/ui/logo.png")) {
            return input == null ? null : ImageIO.read(input);
        } catch (IOException e) {
            return null;
        }
    }
}
