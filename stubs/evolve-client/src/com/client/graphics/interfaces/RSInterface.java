// Stand-in for the Evolve game client: the client's interfaces, each a widget in interfaceCache
// under its id. Containers list their children's ids; an item container holds item ids plus one.
package com.client.graphics.interfaces;

public final class RSInterface {
    public static RSInterface[] interfaceCache = new RSInterface[20_000];

    public int id;
    public int type;
    public String message = "";
    public String tooltip = "";
    public String[] actions;
    public int[] children;
    public int[] inventoryItemId;
    public int[] inventoryAmounts;
    public boolean interfaceHidden;

    public static RSInterface add(int id, int type) {
        RSInterface widget = new RSInterface();
        widget.id = id;
        widget.type = type;
        interfaceCache[id] = widget;
        return widget;
    }
}
