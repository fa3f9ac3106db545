/*
 * Brings the repository's review data up to date with a scan of only what was added, run through
 * EngineRequest.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * Picks up the review data added since the last time.
 */
public class CrucibleIncrementalRequest extends EngineRequest {

    public CrucibleIncrementalRequest(RepositoryHandle handle) {
        super(handle, null);
    }

    @Override
    protected void withEngine(RepositoryEngine engine) throws Exception {
        // False selects the incremental pass; CrucibleReindexRequest passes true for the full one.
        engine.doReviewSlurp(false);
    }

    @Override
    public String getDescription() {
        return "Review data update";
    }
}
