/*
 * Runs one time-limited pass that rebuilds a repository's entries in the cross-repository Lucene
 * index, as a ping request against that repository's engine. doRequest hands the engine to
 * doCrossRepoRescanCheck. That method reads the stored rescan status, may delete the repository's
 * index entries, settles the hasPre24Changesets flag, reindexes comments and then changesets
 * within a 30-second budget, and writes progress back with setRescanStatus. It returns true when
 * the rescan is finished and false when work remains or the pass stopped early. A static set
 * shared by all instances records which repositories are mid-rescan.
 */
package com.evbevex.fisheye.rep.ping;

import com.atlassian.fecru.search.common.lucene.CountingCollector;
import com.atlassian.fecru.util.EggTimer;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.crossrepo.ChangesetQueryBuilder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.CommonRepositoryScanner;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class CrossRepositoryRescanRequest extends PingRequest {

    /**
     * Backed by a concurrent map, so request threads and isRepositoryBeingReindexed callers can
     * share it without extra locking. A name is added on construction and removed only when a pass
     * finds the status done or scans down to -1.
     */
    private static final Set<String> REPOSITORIES_BEING_REINDEXED =
            Sets.newSetFromMap(Maps.<String, Boolean>newConcurrentMap());

    /*
    * Don't spend more than 30 seconds re-scanning to avoid blocking other repos from getting their index updates done
    * */
    private static final int RESCAN_TIME_LIMIT_MS = 1000 * 30;

    /**
     * When true, the stored rescan status is ignored. The repository's entries are deleted,
     * comments are reindexed and changesets are scanned with no resume point.
     */
    private final boolean forceReindex;

    public CrossRepositoryRescanRequest(RepositoryHandle handle, boolean forceReindex) {
        super(handle);
        this.forceReindex = forceReindex;
        // Registering here makes isRepositoryBeingReindexed report true as soon as the request
        // exists, before it runs.
        REPOSITORIES_BEING_REINDEXED.add(handle.getName());
    }

    @Override
    protected void doRequest() {
        final RepositoryHandle handle = getHandle();
        if (handle.isRunning()) {
            Logs.APP_LOG.debug("Starting cross-repository scan request for " + handle.getName());
            try {
                boolean done = handle.withEngine(new Function<RepositoryEngine, Boolean>() {
                    @Override
                    public Boolean apply(RepositoryEngine eng) {
                        return doCrossRepoRescanCheck(eng);
                    }
                });

                if (!done) {
                    Logs.APP_LOG.debug("Cross-repository rescan timeslice complete for " + handle.getName() +
                            " - scheduling further work");
                } else {
                    Logs.APP_LOG.debug("Cross-repository rescan complete for " + handle.getName());
                }
            } catch (RepositoryHandle.StateException e) {
                // The engine stopped before or during the pass. This is logged at debug level
                // only, and the name stays registered.
                Logs.APP_LOG.debug("Trying to execute on an engine that's no longer running");
            } catch (Exception e) {
                Logs.APP_LOG.error("Exception during cross-repository scan: ", e);
            }
        }
    }

    private boolean doCrossRepoRescanCheck(RepositoryEngine eng) throws DbException {

        CrossRepLuceneIndex crossRepoIndex = eng.getIndexingContext().getCrossRepLuceneIndex();
        RevisionCache<? extends ChangeSet> cache = eng.getRevisionCache();
        RepositoryStatus status = eng.getStatus();
        CommonRepositoryScanner scanner = eng.getScanner();
        CrossRepLuceneIndex.RescanStatus rescanStatus = crossRepoIndex.getRescanStatus(cache);

        // Unless forced, a status already marked done ends the pass at once with true and
        // unregisters the repository.
        if (!forceReindex && rescanStatus.isDone()) {
            REPOSITORIES_BEING_REINDEXED.remove(eng.getName());
            return true;
        }

        // Added again in case the name was removed since construction; adding a name that is
        // already present changes nothing.
        REPOSITORIES_BEING_REINDEXED.add(eng.getName());

        try {
            // The timer starts after the early exit, so the 30000 ms budget covers only the
            // deletion and scanning below.
            EggTimer timer = new EggTimer(RESCAN_TIME_LIMIT_MS, TimeUnit.MILLISECONDS);

            /*
            * Nuke everything!
            * */

            if (forceReindex || rescanStatus.isSerialChanged()) {
                status.setMessage("Re-creating cross-repository index");
                crossRepoIndex.deleteRepFromIndex(eng.getName());

                // The deletion alone can use up the budget. If it did, or a stop was requested,
                // progress is saved with a null last scanned changeset and false for
                // hasPre24Changesets, and the pass yields with false.
                if (timer.isTimeExpired() || status.isStopRequested()) {
                    // update next serial id, and goodbye
                    crossRepoIndex.setRescanStatus(cache, null, false);
                    return false;
                }
            }

           /*
           * Deep breath - now we're gonna find out what the fuck is going on in this index
           * */

            if(rescanStatus.hasPre24Changesets() == null) {
                // A null flag has not yet been computed. It is worked out once and saved with the
                // unchanged last scanned changeset, and a new RescanStatus is built so the rest of
                // this pass sees the computed value.
                Boolean hasPre24Changesets = checkPre24Changesets(crossRepoIndex, cache.getRepositoryName());
                crossRepoIndex.setRescanStatus(cache, rescanStatus.getLastScannedChangeset(), hasPre24Changesets);
                rescanStatus = new CrossRepLuceneIndex.RescanStatus(rescanStatus.isSerialChanged(), hasPre24Changesets, rescanStatus.getLastScannedChangeset());
            }

            /*
            * First up, index all comments. This is an upgrade the user might get forcefully thrown at them
            * For big repos, this might be a tad painful. Hope people don't do this to large repos.
            * */

            if (forceReindex || rescanStatus.getLastScannedChangeset() == null) {
                scanner.reindexChangesetComments(false);
            }

            /*
            * Next up, run backwards through revisions making sure everything has been given the appropriate csid. If we get bored,
            * this might also be a good place to remove unmapped revisions. Not an urgent requirement though
            * */

            Long lastIndexedChangeset = null;
            if (!status.isStopRequested()) {
                Long lastChangesetId;
                // The scan resumes one below the last scanned changeset, e.g. a stored 500 resumes
                // at 499. When forced or when nothing is stored, the resume point is null.
                if (rescanStatus.getLastScannedChangeset() != null && !forceReindex) {
                    lastChangesetId = rescanStatus.getLastScannedChangeset() - 1;
                } else {
                    lastChangesetId = null;
                }

                // A resume id below 0 (a stored 0 gives -1) skips the call and leaves
                // lastIndexedChangeset null, as does a stop request.
                if (lastChangesetId == null || lastChangesetId > -1) {
                    lastIndexedChangeset = scanner.reindexChangesets(lastChangesetId, timer);
                }
            }
            // A null id returns false without saving. Any id other than -1 is saved as the resume
            // point and returns false. The value -1 is treated as completion: the repository is
            // unregistered and the status is saved with -1 and false.
            if (lastIndexedChangeset == null) {
                return false;
            } else if (lastIndexedChangeset != -1) {
                // update next serial id, and goodbye
                crossRepoIndex.setRescanStatus(cache, lastIndexedChangeset, rescanStatus.hasPre24Changesets());
                return false;
            } else {
                REPOSITORIES_BEING_REINDEXED.remove(eng.getName());
            }
            // Update serial Id
            crossRepoIndex.setRescanStatus(cache, lastIndexedChangeset, false);
            status.setMessage("Cross-repository sync complete");
            return true;
        } finally {
            // Runs on every exit, including early returns and exceptions, so the status message is
            // always reset to empty.
            status.setMessage("");
        }

    }

    @Override
    public String getDescription() {
        return "Cross-repository index updating";
    }

    /**
     * Searches the METADATA index for changeset-only documents of the repository that match
     * noCrossRepoIdFilter. It returns true if at least one exists; withIndexReader passes back the
     * action's result.
     */
    private Boolean checkPre24Changesets(CrossRepLuceneIndex crossRepoIndex, final String repository) {
        return crossRepoIndex.getConnection().withIndexReader(CrossRepLuceneIndexes.METADATA, new LuceneConnection.IndexReaderAction<Boolean>() {
            @Override
            public Boolean perform(IndexReader indexReader) throws IOException, DbException {
                IndexSearcher searcher = new IndexSearcher(indexReader);
                CountingCollector collector = new CountingCollector();
                searcher.search(
                        ChangesetQueryBuilder.newBuilder(repository).changesetsOnly().build(),
                        ChangesetQueryBuilder.noCrossRepoIdFilter(),
                        collector);
                return collector.getTotalHits() > 0;
            }
        }
        );
    }

    public static boolean isRepositoryBeingReindexed(String repositoryName) {
        return REPOSITORIES_BEING_REINDEXED.contains(repositoryName);
    }
}
