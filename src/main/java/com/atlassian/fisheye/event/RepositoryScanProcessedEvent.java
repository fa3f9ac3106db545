/*
 * Repository event that carries the changeset ids and branch changes of one processed scan, tells
 * whether either is non-empty, and summarises both by count in toString.
 */
package com.atlassian.fisheye.event;

import com.evbevex.fisheye.rep.BranchChange;

import java.util.Collection;

/**
 * The changesets and branch changes that one processed scan of a repository indexed.
 */
public class RepositoryScanProcessedEvent extends RepositoryEventImpl {
    private final Collection<String> changesetIds;
    private final Collection<BranchChange> branchChanges;

    public RepositoryScanProcessedEvent(String repositoryName, Collection<String> changesetIds, Collection<BranchChange> branchChanges) {
        super(repositoryName);
        // Both collections are kept as given, not copied, so later changes by the caller show
        // through the getters.
        this.changesetIds = changesetIds;
        this.branchChanges = branchChanges;
    }

    public Collection<String> getChangesetIds() {
        return changesetIds;
    }

    public Collection<BranchChange> getBranchChanges() {
        return branchChanges;
    }

    public boolean hasItems() {
        // False only when both collections are empty, e.g. 0 changesets and 0 branch changes; a
        // null collection would throw here.
        return !changesetIds.isEmpty() || !branchChanges.isEmpty();
    }

    @Override
    public String toString() {
        // Prints counts rather than contents, e.g. "RepositoryScanProcessedEvent[repo, 3
        // changesets, 0 branch changes]".
        return "RepositoryScanProcessedEvent[" + getRepositoryName() + ", " + changesetIds.size() + " changesets, "
                + branchChanges.size() + " branch changes]";
    }
}
