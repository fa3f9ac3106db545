package com.atlassian.fisheye.pipeline;

/**
 * Does the work of one pipeline phase for one entry.
 */
public interface PhaseProcessor {

    /**
     * @return true when the entry is done with this phase and may move on, false to retry it later
     */
    boolean processChangesetEntry(ChangeSetEntry entry) throws Exception;
}
