package app.embedded;

import java.awt.image.BufferedImage;
import java.util.Optional;

/**
 * A client embedded from a game client jar: beside what every client does, it takes a client
 * profile before launch, hands out the game's sprites, and is closed when the dashboard drops it.
 */
public interface BotClient extends ServerClient {
    /**
     * Applies from the next launch on; a running client refuses it.
     */
    void setClientProfile(ClientProfile profile);

    Optional<BufferedImage> loadSprite(int spriteId, int index);

    void close();
}
