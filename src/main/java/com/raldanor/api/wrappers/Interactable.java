package com.raldanor.api.wrappers;

import com.raldanor.api.Text;
import com.raldanor.core.ActionResult;

import java.util.List;

public interface Interactable {
    int getId();

    String getName();

    List<String> getActions();

    ActionResult interact(String action);

    /**
     * Options count from 1. The clients read a number sent as the option as the action at that
     * position, so 1 is the first action.
     */
    default ActionResult interact(int option) {
        return interact(String.valueOf(option));
    }

    default boolean hasAction(String action) {
        String wanted = Text.normalize(action);
        return getActions().stream().anyMatch(candidate -> Text.normalize(candidate).equals(wanted));
    }
}
