// Stand-in for the Evolve game client: the user's client settings.
package com.client.utilities.settings;

public final class Settings {
    private volatile boolean statusBarsHidden;

    public void setStatusBarsHidden(boolean hidden) {
        statusBarsHidden = hidden;
    }

    public boolean isStatusBarsHidden() {
        return statusBarsHidden;
    }
}
