// Stand-in for the Delanor game client: an NPC definition.
package net.runelite.api;

public final class NPCComposition {
    private final int id;
    private final String name;
    private final int combatLevel;
    private final String[] actions;

    public NPCComposition(int id, String name, int combatLevel, String... actions) {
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
