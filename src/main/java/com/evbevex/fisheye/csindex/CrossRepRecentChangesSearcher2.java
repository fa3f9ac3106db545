/*
 * Turns cross-repository changeset search results into ChangeSetHolder rows for the repositories
 * in the handle map given at construction. transformResult drops changesets whose repository is
 * absent from that map or has no revision cache. It wraps the rest with a context built from the
 * repository's cache and configuration, and getComparator orders them with ChangeSetHolder's
 * changeset comparator. Revision caches are looked up on first use and kept per repository name
 * for the life of this searcher.
 */
package com.evbevex.fisheye.csindex;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.SortedList;
import com.evbevex.fisheye.web.ChangeSetHolder;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class CrossRepRecentChangesSearcher2 extends BaseRecentChangesSearcher2<ChangeSetHolder> {

    private Map<String, RepositoryHandle> map;
    /**
     * Holds only non-null caches, so a repository that was stopped is checked again on every
     * lookup.
     */
    private Map<String, RevisionCache> caches = new HashMap<String, RevisionCache>();

    private final CommitterUserMappingManager committerMappingManager;

    public CrossRepRecentChangesSearcher2(LuceneConnection<CrossRepLuceneIndexes> conn, Map<String, RepositoryHandle> reps, CommitterUserMappingManager committerMappingManager) {
        super(conn);
        this.map = reps;
        this.committerMappingManager = committerMappingManager;
    }

    @Override
    protected Comparator<ChangeSetHolder> getComparator(boolean towardsFuture) {
        return ChangeSetHolder.getChangesetComparator(towardsFuture);
    }

    @Override
    protected ChangeSetHolder transformResult(ChangeSet cs) {
        String repName = cs.getRepName();
        if (!map.containsKey(repName)) {
            return null;
        }
        final RepositoryHandle handle = map.get(repName);
        final RevisionCache revisionCache = getCache(repName);
        // the repository may be stopped, in which case there is no cache
        if (revisionCache == null) {
            return null;
        }
        final String defaultBranch = revisionCache.getDefaultBranch();
        final RepositoryConfig repositoryConfig = handle.getCfg();
        ChangeSetHolder.Context c = new ChangeSetHolder.Context(new WaybackSpec(),
                revisionCache.isCaseSensitive(),
                5, new Path("/"),
                repName, repositoryConfig.getRepositoryType(), defaultBranch);
        final boolean supportsBranchFilter = repositoryConfig.isSupportsBranchFilter();
        return new ChangeSetHolder(cs, c, supportsBranchFilter, committerMappingManager);
    }

    @Override
    protected Long getDateOfLastItem(SortedList<ChangeSetHolder> results) {
        // Reads the changeset date of the final element in the list's current sorted order.
        return results.getLast().getChangeset().getDate();
    }

    @Override
    protected RevisionCache getCache(final String rep) {
        if (caches.containsKey(rep)) {
            return caches.get(rep);
        }
        if (map.containsKey(rep)) {
            try {
                RepositoryHandle handle = map.get(rep);
                if (handle == null || !handle.isRunning()) {
                    return null;
                }
                RevisionCache cache = handle.acquireEngine().getRevisionCache();
                caches.put(rep, cache);
                return cache;
            } catch (RepositoryHandle.StateException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }


}
