/*
 * Adapts a FisheyeFileHistoryExplorer: branch names pass straight through, and each branch's file
 * revisions are reduced to their revision keys.
 */
package com.atlassian.crucible.explorers;

import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.web.FisheyeFileHistoryExplorer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The history of a file of a repository indexed by this program.
 */
public class RepositoryFileHistoryExplorer implements FileHistoryExplorer {
    private final FisheyeFileHistoryExplorer explorer;

    public RepositoryFileHistoryExplorer(FisheyeFileHistoryExplorer explorer) {
        this.explorer = explorer;
    }

    public List<String> getBranchNames() {
        return explorer.getBranchNames();
    }

    public List<RevInfoKey> getRevisions(String branch) {
        List<RevInfoKey> keys = new ArrayList<RevInfoKey>();
        // A branch with no entry in the info map gives an empty list rather than null.
        Collection<FileRevision> revisions = explorer.getInfoMap().get(branch);
        if (revisions != null) {
            for (FileRevision revision : revisions) {
                // Keys keep the iteration order of the branch's revision collection.
                keys.add(revision.getRevInfoKey());
            }
        }
        return keys;
    }
}
