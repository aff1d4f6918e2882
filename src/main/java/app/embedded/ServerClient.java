package app.embedded;

import com.raldanor.api.ChatMessageEvent;
import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameState;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;

import java.util.List;

import javax.swing.JComponent;

/**
 * The client of one server, as the dashboard and ScriptRunner drive it.
 */
public interface ServerClient {
    ServerProfile getProfile();

    ServerRuntimeState getState();

    JComponent getPanel();

    void launch();

    void stop();

    GameState getGameState();

    /**
     * The chat messages read since the last call. A client that reads no chat returns none.
     */
    default List<ChatMessageEvent> drainChatMessages() {
        return List.of();
    }

    ActionResult performAction(BotAction action);
}
