// Stand-in for the Delanor game client: start-up switches the launcher sets before main.
package com.client;

public final class Configuration {
    public static boolean DEVELOPER_MODE = false;
    public static boolean SERVER_BETA = false;

    private Configuration() {
    }
}
