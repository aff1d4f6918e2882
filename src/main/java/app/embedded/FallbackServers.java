package app.embedded;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.server.ServerApi;
import com.raldanor.core.ServerProfile;

/**
 * What the program falls back on for a server it has no dedicated support for.
 */
public final class FallbackServers {
    private FallbackServers() {
    }

    /**
     * The server part of the bot API for a server without its own: it adds nothing to the common
     * API.
     */
    public static final class DefaultServerApi implements ServerApi {
        private final ServerProfile server;
        private final RaldaNorApi api;

        public DefaultServerApi(ServerProfile server, RaldaNorApi api) {
            this.server = server;
            this.api = api;
        }
    }
}
