package com.raldanor.servers.evolve.api;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.server.ServerApi;

/**
 * The evolve server's part of the bot API; it adds nothing to the common API yet.
 */
public final class EvolveApi implements ServerApi {
    private final ScriptContext context;
    private final RaldaNorApi api;

    public EvolveApi(ScriptContext context, RaldaNorApi api) {
        this.context = context;
        this.api = api;
    }
}
