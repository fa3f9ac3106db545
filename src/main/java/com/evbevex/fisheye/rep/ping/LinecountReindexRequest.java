/*
 * Rebuilds the repository's line-count statistics through the engine, run via EngineRequest.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * Builds the line-count statistics of the repository again.
 */
public class LinecountReindexRequest extends EngineRequest {

    public LinecountReindexRequest(RepositoryHandle handle) {
        super(handle, null);
    }

    @Override
    protected void withEngine(RepositoryEngine engine) throws Exception {
        // This runs on the pinger thread that processes the request and holds the engine until the
        // reindex returns.
        engine.doLinecountReindex();
    }

    @Override
    public String getDescription() {
        return "Line count reindex";
    }
}
