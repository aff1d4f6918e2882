// Stand-in for the Delanor game client: an interface component; the id packs group << 16 | child.
package net.runelite.api;

public final class Widget {
    private final int id;
    private final int type;
    private final String name;
    private final String[] actions;
    private final Widget[] children;
    private volatile String text;

    public Widget(int id, int type, String name, String text, String[] actions, Widget... children) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.text = text;
        this.actions = actions;
        this.children = children;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    void setText(String text) {
        this.text = text;
    }

    public String[] getActions() {
        return actions.clone();
    }

    public Widget[] getChildren() {
        return children.clone();
    }

    /**
     * Always false here; RuneLite reports true when this widget or any parent is hidden.
     */
    public boolean isHidden() {
        return false;
    }
}
