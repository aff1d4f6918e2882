package com.raldanor.core.protocol;

/**
 * The menu-action opcodes a client's doAction understands. Option arrays are indexed by the
 * position of the option in the target's action list.
 */
public record ServerOpcodeTable(
        int inventoryInterfaceId,
        int[] npcOptionOpcodes,
        int[] playerOptionOpcodes,
        int[] objectOptionOpcodes,
        int[] groundItemOptionOpcodes,
        int groundItemTakeOpcode,
        int[] itemOptionOpcodes,
        int widgetActionOpcode,
        int toggleSettingOpcode,
        int itemUseOpcode,
        int itemDropOpcode,
        int itemOnItemOpcode,
        int itemOnNpcOpcode,
        int itemOnObjectOpcode
) {
}
