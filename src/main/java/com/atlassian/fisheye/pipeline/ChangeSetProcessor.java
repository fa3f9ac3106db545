package com.atlassian.fisheye.pipeline;

import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * The work a repository type does in one pipeline phase.
 */
public interface ChangeSetProcessor {

    /**
     * @return true when the entry is done with this phase, false to retry it later
     */
    boolean processChangesetEntry(RepositoryHandle handle, ChangeSetEntry entry) throws Exception;
}
