package com.raldanor.servers.delanor.protocol;

import com.raldanor.core.protocol.ServerOpcodeTable;

/**
 * Delanor's client takes RuneLite menu-action ids. Item actions target the inventory widget
 * (group 149, child 0).
 */
public final class DelanorOpcodes {
    public static final ServerOpcodeTable OPCODES = new ServerOpcodeTable(
            149 << 16,
            new int[]{9, 10, 11, 12, 13},
            new int[]{44, 45, 46, 47, 48, 49, 50, 51},
            new int[]{3, 4, 5, 6, 1001},
            new int[]{18, 19, 20, 21, 22},
            20,
            new int[]{33, 34, 35, 36, 37},
            57,
            28,
            38,
            37,
            31,
            7,
            1);

    private DelanorOpcodes() {
    }
}
