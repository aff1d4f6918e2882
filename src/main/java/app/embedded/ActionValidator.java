package app.embedded;

import com.raldanor.core.ActionResult;
import com.raldanor.core.BotAction;
import com.raldanor.core.debug.DebugOverlayType;

import java.util.Locale;
import java.util.Set;

/**
 * Rejects an action that no client could carry out whatever the game shows: one that lacks what
 * the clients read for its type. Whether its target exists is for the client to find out.
 */
final class ActionValidator {
    private static final ActionResult VALID = ActionResult.accepted("valid");
    /**
     * The overlay targets that the debug overlay panel reads before it looks the target up as a
     * type.
     */
    private static final Set<String> OVERLAY_COMMANDS = Set.of("", "off", "none", "clear", "all", "objects", "object");

    ActionResult validate(BotAction action) {
        return switch (action.type()) {
            case INTERACT_WIDGET -> requireInts(action, "Widget action requires widgetId and option",
                    "widgetId", "option");
            case MENU_ACTION -> requireInts(action, "Menu action requires identifier, opcode, param0 and param1",
                    "identifier", "opcode", "param0", "param1");
            case MOVE_TO -> requireInts(action, "Move action requires x and y", "x", "y");
            case TOGGLE_PRAYER -> action.target() == null || action.target().isBlank()
                    ? ActionResult.rejected("Prayer name is required")
                    : VALID;
            case BANK_WITHDRAW_X -> {
                Integer amount = EmbeddedDelanorClient.attributeInt(action, "amount");
                yield amount == null || amount <= 0
                        ? ActionResult.rejected("Withdraw-X amount must be positive")
                        : VALID;
            }
            case KEYBOARD -> action.attributes().getOrDefault("event", "").isBlank()
                    && action.attributes().get("text") == null
                    ? ActionResult.rejected("Keyboard action requires event or text")
                    : VALID;
            case DEBUG_OVERLAY -> overlayTarget(action.target());
            default -> VALID;
        };
    }

    private static ActionResult requireInts(BotAction action, String message, String... keys) {
        for (String key : keys) {
            if (EmbeddedDelanorClient.attributeInt(action, key) == null) {
                return ActionResult.rejected(message);
            }
        }
        return VALID;
    }

    private static ActionResult overlayTarget(String target) {
        String trimmed = target == null ? "" : target.trim();
        if (OVERLAY_COMMANDS.contains(trimmed.toLowerCase(Locale.ROOT))) {
            return VALID;
        }
        try {
            DebugOverlayType.fromWireName(trimmed);
            return VALID;
        } catch (IllegalArgumentException e) {
            return ActionResult.rejected(e.getMessage());
        }
    }
}
