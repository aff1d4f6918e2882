package com.raldanor.core;

import java.util.List;

/** id packs the group and child as group << 16 | child. */
public record GameWidget(
        int id,
        int groupId,
        int childId,
        int index,
        int type,
        String text,
        String name,
        boolean visible,
        boolean hidden,
        int itemId,
        int itemQuantity,
        List<String> actions
) {
}
