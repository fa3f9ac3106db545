/*
 * Asks the repository's scanner to index its changeset comments again, run with the engine held by
 * EngineRequest.
 */
package com.evbevex.fisheye.rep.ping;

import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * Indexes the comments on the repository's changesets again.
 */
public class ChangesetCommentReindexRequest extends EngineRequest {

    public ChangesetCommentReindexRequest(RepositoryHandle handle) {
        // No callback is given here, but callbacks of combined requests are still told when this
        // request is done.
        super(handle, null);
    }

    @Override
    protected void withEngine(RepositoryEngine engine) throws Exception {
        engine.getScanner().reindexChangesetComments(true);
    }

    @Override
    public String getDescription() {
        return "Changeset comment reindex";
    }
}
