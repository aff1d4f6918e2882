// Stand-in for the Evolve game client: an NPC's definition; null actions are empty menu slots.
package com.client;

public final class NpcDefinition {
    private final int id;
    private final String name;
    private final int combatLevel;
    private final String[] actions;

    public NpcDefinition(int id, String name, int combatLevel, String... actions) {
        this.id = id;
        this.name = name;
        this.combatLevel = combatLevel;
        this.actions = actions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCombatLevel() {
        return combatLevel;
    }

    public String[] getActions() {
        return actions.clone();
    }
}
