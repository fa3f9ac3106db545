package com.atlassian.fisheye.scm;

import com.atlassian.crucible.explorers.FileHistoryExplorer;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The history of a file of a plugin repository: its revisions by branch ("" when the repository
 * has no branches).
 */
public class SCMFileHistoryExplorer implements FileHistoryExplorer {

    private final Map<String, List<RevInfoKey>> revisionsByBranch;

    public SCMFileHistoryExplorer(Map<String, List<RevInfoKey>> revisionsByBranch) {
        this.revisionsByBranch = revisionsByBranch;
    }

    public List<String> getBranchNames() {
        List<String> names = new ArrayList<String>(revisionsByBranch.keySet());
        Collections.sort(names);
        return names;
    }

    /**
     * @return the revisions of the file on the branch, empty when there are none
     */
    public List<RevInfoKey> getRevisions(String branch) {
        List<RevInfoKey> revisions = revisionsByBranch.get(branch);
        return revisions == null ? Collections.<RevInfoKey>emptyList() : revisions;
    }
}
