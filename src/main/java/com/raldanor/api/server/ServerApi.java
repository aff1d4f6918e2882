package com.raldanor.api.server;

/**
 * What one server adds to the common bot API. RaldaNorApi.serverApi(type) hands a script the
 * running server's part when it is of that type.
 */
public interface ServerApi {
}
