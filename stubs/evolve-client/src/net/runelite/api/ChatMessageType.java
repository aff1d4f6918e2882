// Stand-in for the Evolve game client: the type of a chat message, with its wire number.
package net.runelite.api;

public enum ChatMessageType {
    GAMEMESSAGE(0),
    PUBLICCHAT(2);

    private final int type;

    ChatMessageType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
