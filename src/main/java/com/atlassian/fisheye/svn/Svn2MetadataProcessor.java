/*
 * As the Svn2ChangesetProcessor stage that yields METADATA_INDEXED, processes a batch of
 * changesets in two steps. It first runs the cross-repository path indexer over the changeset ids
 * as strings, and only then takes the cache's write lock to record each id's indexing state. If
 * indexing throws, no states are written.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.crossrepo.PathIndexer;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import it.unimi.dsi.fastutil.longs.LongSortedSet;

public class Svn2MetadataProcessor extends Svn2ChangesetProcessor {
    @Override
    protected ChangeSetIndexingState getResultingState() {
        return ChangeSetIndexingState.METADATA_INDEXED;
    }

    @Override
    protected long getVersion() {
        // Increment this number if you want to force recomputing metadata
        return 29;
    }

    @Override
    protected int getDbLockPriority() {
        return 40;
    }

    @Override
    protected boolean processChangesets(final Svn2RepositoryEngine engine, final LongSortedSet csids) throws LicensePolicyException {
        // An empty batch counts as success, with no indexing, no timer and no lock.
        if (csids.isEmpty()) {
            return true;
        }

        // The timer label uses the first and last ids of the sorted set, e.g. 100 to 250.
        Timer timer = new Timer("Indexing metadata for " + csids.firstLong() + " to " + csids.lastLong());
        final Svn2Cache cache = engine.getInternalRevisionCache();
        final SvnChangeSetDAO changesetDAO = cache.getChangeSetDAO();

        final PathIndexer pathIndexer = engine.getIndexingContext().getPathCrossRepoIndexer();
        try {
            // index when we're able to process the current changesets
            pathIndexer.indexPathsForChangeSetIds(engine.getRepositoryInfo().getRepositoryName(), cache,
                    Iterables.transform(csids, Functions.toStringFunction()), engine.getPathMatcher(), null);

            // mark the changesets as done only after the indexer is done with them.
            cache.withDbWriteLock(getDbLockPriority(), new DbTask<Void>() {
                @Override
                public Void perform(_ItemSpace db) {
                    // All ids in the batch are recorded inside one write-lock task rather than one
                    // lock per changeset.
                    for (long csid : csids) {
                        updateIndexingState(changesetDAO, csid);
                    }
                    return null;
                }
            });
        } finally {
            // The timer ends even when indexing or the state update throws.
            timer.end();
        }
        return true;
    }

}
