package com.atlassian.crucible.explorers;

import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.List;

/**
 * The history of a file in a review source: its revisions by branch.
 */
public interface FileHistoryExplorer {
    List<String> getBranchNames();

    /**
     * @return the revisions of the file on the branch, newest first; empty for none
     */
    List<RevInfoKey> getRevisions(String branch);
}
