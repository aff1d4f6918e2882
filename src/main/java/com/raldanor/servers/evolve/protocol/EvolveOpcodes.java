/*
 * Supplies the opcode table for the evolve server's client as one shared constant. The arguments
 * fill ServerOpcodeTable's components in declaration order, and each option array holds five
 * opcodes indexed by action position.
 */
package com.raldanor.servers.evolve.protocol;

import com.raldanor.core.protocol.ServerOpcodeTable;

/**
 * Evolve's client takes the 317 menu-action ids. Item actions target inventory interface 3214.
 */
public final class EvolveOpcodes {
    public static final ServerOpcodeTable OPCODES = new ServerOpcodeTable(
            3214,
            new int[]{20, 412, 225, 965, 478},
            new int[]{561, 779, 27, 577, 729},
            new int[]{502, 900, 113, 872, 1062},
            new int[]{652, 567, 234, 244, 213},
            234,
            new int[]{74, 454, 539, 493, 847},
            315,
            169,
            447,
            847,
            870,
            582,
            62);

    private EvolveOpcodes() {
    }
}
