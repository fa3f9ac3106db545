/*
 * Attaches all the repository's review data to its revisions again, run through EngineRequest.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * Attaches all the review data to the repository's revisions again.
 */
public class CrucibleReindexRequest extends EngineRequest {

    public CrucibleReindexRequest(RepositoryHandle handle, PingCallback callback) {
        // The callback is kept, so the caller can wait for the reindex, for example with a
        // SynchronousCallback.
        super(handle, callback);
    }

    @Override
    protected void withEngine(RepositoryEngine engine) throws Exception {
        engine.doReviewSlurp(true);
    }

    @Override
    public String getDescription() {
        return "Review data reindex";
    }
}
