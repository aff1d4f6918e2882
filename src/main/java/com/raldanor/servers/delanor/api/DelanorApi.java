package com.raldanor.servers.delanor.api;

import com.raldanor.api.RaldaNorApi;
import com.raldanor.api.ScriptContext;
import com.raldanor.api.server.ServerApi;

/**
 * The delanor server's part of the bot API; it adds nothing to the common API yet.
 */
public final class DelanorApi implements ServerApi {
    private final ScriptContext context;
    private final RaldaNorApi api;

    public DelanorApi(ScriptContext context, RaldaNorApi api) {
        this.context = context;
        this.api = api;
    }
}
