/*
 * Finds changesets for one repository using the base class's search over the cross-repository
 * Lucene connection, with the single revision cache taken from the constructor argument. The hook
 * methods supply the ChangeSet comparators for ordering, pass results through unchanged, and
 * report the date of the last changeset. findRecentChangeSets(params) fills in the repository name
 * from that cache.
 */
package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.SortedList;

import java.util.Comparator;
import java.util.List;

/**
 * This class searches the index for changesets.
 */
public class RecentChangesSearcher2 extends BaseRecentChangesSearcher2<ChangeSet> {
    private RevisionCache cache;

    public RecentChangesSearcher2(InternalRevisionCache revisionCache) {
        super(revisionCache.getCrossRepLuceneConnection());
        this.cache = revisionCache;
    }

    public RecentChangesSearcher2(RepositoryEngine engine) {
        super(engine.getCrossRepLuceneConnection());
        this.cache = engine.getRevisionCache();
    }

    protected Comparator<ChangeSet> getComparator(boolean towardsFuture) {
        return (towardsFuture ? ChangeSet.COMPARE_TOWARDS_FUTURE : ChangeSet.COMPARE_TOWARDS_PAST);
    }

    protected ChangeSet transformResult(final ChangeSet cs) {
        return cs;
    }

    protected Long getDateOfLastItem(SortedList<ChangeSet> results) {
        return results.getLast().getDate();
    }

    /**
     * Ignores rep and always returns the one cache given at construction.
     */
    protected RevisionCache getCache(String rep) {
        return cache;
    }

    public List<ChangeSet> findRecentChangeSets(RecentChangesParams2 params) throws DbException {
        return findRecentChangeSets(cache.getRepositoryName(), params);
    }
}
