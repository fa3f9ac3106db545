package com.evbevex.fisheye.crossrepo;

import com.atlassian.crucible.explorers.ChangeSetPair;

import java.util.List;

/**
 * For searching against the changeset search index.
 */
public interface ChangesetSearcher {
    /**
     *
     * @param queryBuilder the query that provides the criteria for the search
     * @return a list of the matching changesets
     */
    List<ChangeSetPair> getChangesetsForQuery(ChangesetQueryBuilder queryBuilder);

    /**
     * @param queryBuilder the query that provides the criteria for the search
     * @param maxDocs restrict the number of results to this number
     * @return a list of the top matching changesets
     */
    List<ChangeSetPair> getTopChangesetsForQuery(ChangesetQueryBuilder queryBuilder, int maxDocs);
}
