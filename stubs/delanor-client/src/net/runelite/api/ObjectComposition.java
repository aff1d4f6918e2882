// Stand-in for the Delanor game client: a scene object definition.
package net.runelite.api;

public final class ObjectComposition {
    private final int id;
    private final String name;
    private final String[] actions;

    public ObjectComposition(int id, String name, String... actions) {
        this.id = id;
        this.name = name;
        this.actions = actions;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String[] getActions() {
        return actions.clone();
    }
}
