/*
 * Runs one scan of the repository outside the regular polls, with the engine held through
 * EngineRequest.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * A scan asked for outside the regular polls.
 */
public class OneOffPingRequest extends EngineRequest {

    public OneOffPingRequest(RepositoryHandle handle, PingCallback callback) {
        // The callback is told when the scan is done, whether or not it succeeded.
        super(handle, callback);
    }

    @Override
    protected void withEngine(RepositoryEngine engine) throws Exception {
        engine.slurp();
    }

    @Override
    public String getDescription() {
        return "One-off scan";
    }
}
