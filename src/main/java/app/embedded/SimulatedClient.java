/*
 * Implements ServerClient without any server. launch and stop only change the reported runtime
 * state and write to the activity log, and performAction logs each action and accepts it.
 * getGameState builds a fixed snapshot on every call; only a tick counter and the local player's
 * position, which is derived from it, change between calls. drainChatMessages hands out and clears
 * a queued list of chat events under the instance lock.
 */
package app.embedded;

import com.raldanor.api.ChatMessageEvent;
import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.GameGraphicsObject;
import com.raldanor.core.GameItem;
import com.raldanor.core.GameNpc;
import com.raldanor.core.GameObject;
import com.raldanor.core.GamePlayer;
import com.raldanor.core.GameProjectile;
import com.raldanor.core.GameState;
import com.raldanor.core.GameTile;
import com.raldanor.core.GameWidget;
import com.raldanor.core.GroundItem;
import com.raldanor.core.ServerProfile;
import com.raldanor.core.ServerRuntimeState;
import com.raldanor.core.WorldPoint;
import com.raldanor.ui.DashboardFrame;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class SimulatedClient implements ServerClient {
    /**
     * Its id is the source key for every activity log entry this client writes.
     */
    private final ServerProfile profile;
    private final DashboardFrame.ActivityLog activityLog;
    /**
     * Built once in the constructor; getPanel returns this same instance on every call.
     */
    private final JPanel panel;
    /**
     * Accessed under the instance lock through the synchronized drain method.
     */
    private final Deque<ChatMessageEvent> pendingChat = new ArrayDeque<>();

    /**
     * The state is DISCONNECTED until launch sets RUNNING and STOPPED after stop. This class never
     * sets CONNECTED itself.
     */
    private ServerRuntimeState runtimeState = ServerRuntimeState.DISCONNECTED;
    /**
     * Counts calls to getGameState and feeds the snapshot's tick number and the local player's x
     * coordinate.
     */
    private long tickCount;

    /**
     * The activity log must be non-null, because launch, stop and performAction all log through it.
     */
    public SimulatedClient(ServerProfile profile, DashboardFrame.ActivityLog activityLog) {
        this.profile = profile;
        this.activityLog = activityLog;
        this.panel = new JPanel(new BorderLayout());
        this.panel.setBackground(Theme.colorTrack);
        // 32 pixels of empty padding on all four sides around the title label.
        this.panel.setBorder(BorderFactory.createEmptyBorder(32, 32, 32, 32));
        JLabel title = new JLabel("Simulated 317 client surface");
        title.setForeground(Theme.colorText);
        title.setFont(new Font("SansSerif", Font.BOLD, 28));
        this.panel.add(title, BorderLayout.NORTH);
    }

    @Override
    public ServerProfile getProfile() {
        return profile;
    }

    @Override
    public ServerRuntimeState getState() {
        return runtimeState;
    }

    @Override
    public JComponent getPanel() {
        return panel;
    }

    @Override
    public void launch() {
        // Performs no check of the prior state, so a repeated launch sets RUNNING again and logs a
        // second line.
        runtimeState = ServerRuntimeState.RUNNING;
        activityLog.log(profile.id(), "Simulated client started.");
    }

    @Override
    public void stop() {
        // Unlike launch, this entry says the server rather than the client has stopped.
        runtimeState = ServerRuntimeState.STOPPED;
        activityLog.log(profile.id(), "Simulated server stopped.");
    }

    /**
     * Each call returns a new snapshot that changes only in its tick number and the local player's
     * position. Widget ids follow a fixed rule: each id equals its second argument times 65536
     * plus its third argument. For example, 65537 is 1 × 65536 + 1 and 524291 is 8 × 65536 + 3.
     */
    @Override
    public GameState getGameState() {
        // Incremented before the snapshot is built, so the first call reports tick 1. With x =
        // 3090 + tick % 3, the first three calls put the player at x 3091, 3092 and 3090.
        tickCount++;
        // The second argument is true only in the CONNECTED or RUNNING state. It is false before
        // launch, because the initial state is DISCONNECTED, and again after stop sets STOPPED.
        // The same expression for x is computed twice, so the top-level position and the local
        // GamePlayer entry always agree within one snapshot.
        return new GameState(
            tickCount,
            runtimeState == ServerRuntimeState.CONNECTED || runtimeState == ServerRuntimeState.RUNNING,
            "local-tester",
            82,
            99,
            new WorldPoint(3090 + (int) (tickCount % 3L), 3510, 0),
            List.of(
                new GamePlayer(
                    0,
                    0,
                    "local-tester",
                    126,
                    82,
                    -1,
                    -1,
                    true,
                    new WorldPoint(3090 + (int) (tickCount % 3L), 3510, 0),
                    List.of()
                ),
                new GamePlayer(
                    1,
                    1,
                    "Mod Archie",
                    3,
                    -1,
                    -1,
                    -1,
                    false,
                    new WorldPoint(3092, 3510, 0),
                    List.of("Follow", "Trade with")
                ),
                new GamePlayer(
                    2,
                    2,
                    "Regular Player",
                    88,
                    -1,
                    -1,
                    -1,
                    false,
                    new WorldPoint(3105, 3510, 0),
                    List.of("Follow", "Trade with")
                )
            ),
            List.of("Rock Crab", "Banker", "Guard"),
            List.of("Shark", "Rune scimitar", "Teleport tab"),
            List.of(
                new GameNpc(
                    0,
                    1265,
                    "Rock Crab",
                    13,
                    100,
                    -1,
                    -1,
                    false,
                    false,
                    new WorldPoint(3093, 3511, 0),
                    List.of("Attack")
                ),
                new GameNpc(
                    1,
                    494,
                    "Banker",
                    0,
                    -1,
                    -1,
                    -1,
                    false,
                    false,
                    new WorldPoint(3090, 3514, 0),
                    List.of("Talk-to")
                ),
                new GameNpc(
                    2,
                    9,
                    "Guard",
                    21,
                    100,
                    -1,
                    -1,
                    false,
                    false,
                    new WorldPoint(3096, 3510, 0),
                    List.of("Attack", "Talk-to")
                )
            ),
            List.of(
                new GameItem(0, 385, "Shark", 1, List.of("Eat")),
                new GameItem(1, 1333, "Rune scimitar", 1, List.of("Wield", "Wear")),
                new GameItem(2, 8007, "Teleport tab", 1, List.of("Break"))
            )
        )
            .withScene(
                List.of(
                    new GroundItem(995, "Coins", 250, new WorldPoint(3091, 3510, 0), List.of("Take")),
                    new GroundItem(526, "Bones", 1, new WorldPoint(3093, 3511, 0), List.of("Take"))
                ),
                List.of(
                    new GameObject(2213, "Bank booth", "GAME_OBJECT", new WorldPoint(3090, 3515, 0), List.of("Bank", "Collect")),
                    new GameObject(409, "Altar", "GAME_OBJECT", new WorldPoint(3094, 3512, 0), List.of("Pray-at"))
                )
            )
            .withTiles(
                List.of(
                    new GameTile(new WorldPoint(3090, 3510, 0), 0),
                    new GameTile(new WorldPoint(3091, 3510, 0), 0),
                    new GameTile(new WorldPoint(3092, 3510, 0), 0),
                    new GameTile(new WorldPoint(3093, 3510, 0), 0),
                    new GameTile(new WorldPoint(3094, 3510, 0), 0)
                )
            )
            .withGraphicsObjects(
                List.of(new GameGraphicsObject(100, new WorldPoint(3092, 3510, 0)))
            )
            .withProjectiles(
                List.of(new GameProjectile(1044, 395776, 449280, 0, 18, 100, 118, 45, 32, 0, new WorldPoint(3092, 3510, 0)))
            )
            .withWidgets(
                List.of(
                    new GameWidget(65536, 1, 0, 0, 0, "Bank", "Bank root", true, false, -1, 0, List.of("Close")),
                    new GameWidget(65537, 1, 1, 1, 4, "Deposit inventory", "", true, false, -1, 0, List.of("Deposit")),
                    new GameWidget(65538, 1, 2, 2, 5, "", "Coins", true, false, 995, 250, List.of("Withdraw-1", "Withdraw-All")),
                    new GameWidget(65539, 1, 3, 3, 4, "Item", "", true, false, -1, 0, List.of("Select")),
                    new GameWidget(65540, 1, 4, 4, 4, "Note", "", true, false, -1, 0, List.of("Select")),
                    new GameWidget(65541, 1, 5, 5, 4, "Deposit equipment", "", true, false, -1, 0, List.of("Deposit")),
                    new GameWidget(65542, 1, 6, 6, 4, "Deposit looting bag", "", true, false, -1, 0, List.of("Deposit")),
                    new GameWidget(65543, 1, 7, 7, 5, "", "Shark", true, false, 385, 1, List.of("Deposit-1", "Deposit-All")),
                    new GameWidget(65544, 1, 8, 8, 5, "", "Teleport tab", true, false, 8007, 1, List.of("Deposit-1", "Deposit-All")),
                    new GameWidget(131072, 2, 0, 0, 0, "Teleport", "Teleporter", true, false, -1, 0, List.of("Open")),
                    new GameWidget(131073, 2, 1, 1, 4, "Training", "", true, false, -1, 0, List.of("Select")),
                    new GameWidget(131074, 2, 2, 2, 4, "Rock Crabs", "", true, false, -1, 0, List.of("Teleport")),
                    new GameWidget(196608, 3, 0, 0, 4, "Home Teleport", "", true, false, -1, 0, List.of("Cast")),
                    new GameWidget(196609, 3, 1, 1, 4, "Last teleport", "", true, false, -1, 0, List.of("Cast")),
                    new GameWidget(262144, 4, 0, 0, 0, "General Shop", "Shop root", true, false, -1, 0, List.of("Close")),
                    new GameWidget(262145, 4, 1, 1, 5, "", "Shark", true, false, 385, 100, List.of("Buy 1", "Buy 5", "Buy 10")),
                    new GameWidget(327680, 5, 0, 0, 0, "Trade", "Trade root", true, false, -1, 0, List.of("Close")),
                    new GameWidget(327681, 5, 1, 1, 4, "Accept", "", true, false, -1, 0, List.of("Accept")),
                    new GameWidget(327682, 5, 2, 2, 4, "Decline", "", true, false, -1, 0, List.of("Decline")),
                    new GameWidget(327683, 5, 3, 3, 5, "", "Coins", true, false, 995, 250, List.of("Remove 1", "Remove All")),
                    new GameWidget(393216, 6, 0, 0, 0, "Trading Post", "Trading post root", true, false, -1, 0, List.of("Close")),
                    new GameWidget(393217, 6, 1, 1, 5, "", "Abyssal whip", true, false, 4151, 1, List.of("Buy 1")),
                    new GameWidget(458752, 7, 0, 0, 4, "Run on 100%", "Run", true, false, -1, 0, List.of("Toggle")),
                    new GameWidget(524288, 8, 0, 0, 4, "Special Attack on 100%", "Special Attack", true, false, -1, 0, List.of("Toggle")),
                    new GameWidget(524289, 8, 1, 1, 4, "Accurate", "", true, false, -1, 0, List.of("Select")),
                    new GameWidget(524290, 8, 2, 2, 4, "Defensive", "", true, false, -1, 0, List.of("Select")),
                    new GameWidget(524291, 8, 3, 3, 4, "Auto retaliate on", "Auto retaliate", true, false, -1, 0, List.of("Toggle"))
                )
            )
            .withSkills(
                Map.of("HITPOINTS", 82, "PRAYER", 24),
                Map.of("HITPOINTS", 99, "PRAYER", 70),
                Map.of()
            )
            .withVarps(
                Map.of(
                    "POISON_STATUS", 2,
                    "SPECIAL_ATTACK_ENERGY", 100,
                    "SPECIAL_ATTACK_ENABLED", 1
                )
            );
    }

    @Override
    public synchronized List<ChatMessageEvent> drainChatMessages() {
        // Returns the shared immutable empty list instead of copying an empty queue.
        if (pendingChat.isEmpty()) {
            return List.of();
        }
        // List.copyOf takes an immutable snapshot in queue order, head first, so clearing the
        // queue next cannot alter the returned list.
        List<ChatMessageEvent> drained = List.copyOf(pendingChat);
        // Both the copy and the clear happen under the same lock, so no event is returned twice or
        // dropped between them.
        pendingChat.clear();
        return drained;
    }

    @Override
    public ActionResult performAction(BotAction action) {
        // Calls type and target on the action, so the action must be non-null.
        activityLog.log(profile.id(), "Simulated action: " + action.type() + " -> " + action.target());
        // Every action is reported as accepted, and nothing in the simulated state changes as a
        // result.
        return ActionResult.accepted("Simulated " + action.type() + " on " + action.target());
    }
}
