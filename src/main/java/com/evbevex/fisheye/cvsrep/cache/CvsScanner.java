/*
 * Drives scanning of a CVS repository into its cache: walking directories to pick up RCS file
 * changes, deriving changesets from them and indexing their metadata, and rebuilding the changeset
 * and content indexes on request. A full slurp walks the tree depth-first from the root, then
 * scans changesets, calculates blame and commits revisionInfoCache, while scanForChangesets does
 * only the changeset step and commit. foundChanges is shared state: directory updates overwrite
 * it, changeset scanning ORs into it, and the base class reads and resets it through the protected
 * hooks. A CvsHistoryChangeDetector built around this scanner handles ping and full-scan requests.
 * Stop requests are checked between steps, and the status message is cleared in finally blocks.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.atlassian.fecru.util.EggTimer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cvsrep.CvsRepository;
import com.evbevex.fisheye.cvsrep.CvsScmConfig;
import com.evbevex.fisheye.cvsrep.RCSParser;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.RcsRevisionInfo;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.rep.CommonRepositoryScanner;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.activity.ActivityLog;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.Timer;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.NDC;

public class CvsScanner extends CommonRepositoryScanner<CvsCache> {
    private final CvsRepository rep;
    private final LinecountCalculator linecountCalculator;
    private final RevisionInfoCache revisionInfoCache;
    private final CvsHistoryChangeDetector mDetector;
    /**
     * Reset at the start of each full slurp and incremented once per directory visited, for
     * progress and summary messages.
     */
    private int dirCount;
    private boolean foundChanges = false;
    /**
     * Remembers the last license state so the warning is logged only when it first becomes
     * exceeded.
     */
    private boolean licenseLimitReached;

    public CvsScanner(RepositoryConfig repositoryConfig, CvsCache repositoryCache,
            IndexingContext indexingContext, LinecountCalculator linecountCalculator) {
        super(repositoryConfig, indexingContext, repositoryCache);
        this.linecountCalculator = linecountCalculator;
        // Uses the cache field assigned by the superclass constructor.
        this.revisionInfoCache = cache.getRevisionInfoCache();
        this.rep = cache.getRepository();

        // The repository's SCM config must be a CvsScmConfig, or this cast throws.
        CvsScmConfig cvsConfig = (CvsScmConfig) repositoryConfig.getScmConfig();
        mDetector = new CvsHistoryChangeDetector(this, cvsConfig.getHistoryFile(),
                cvsConfig.getFullScanPeriod(), cvsConfig.getHistoryStripPrefix());
        mDetector.setCacheListener(cache.getEventMulticaster());
    }

    protected boolean foundChanges() {
        return foundChanges;
    }

    protected void resetFoundChanges() {
        foundChanges = false;
    }

    public void requestFullscan() {
        Logs.APP_LOG.info("fullscan requested on " + rep.getName());
        mDetector.requestFullscan();
    }

    protected void setLicensePolicyReached(boolean exceeded, LicensePolicyException e) {
        // Logs only on the change from not exceeded to exceeded; repeated exceeded scans stay
        // quiet, and a successful walk resets the flag.
        if (!licenseLimitReached && exceeded) {
            Logs.APP_LOG.warn("License limit reached", e);
        }
        licenseLimitReached = exceeded;
    }

    protected void fullSlurp(long slurpStartTime) throws DbException {
        if (status.isStopRequested()) return;
        try {
            if (!status.isInitialIndexingComplete()) {
                Logs.APP_LOG.info("[" + getRepoName() + "] starting initial scan of repository");
            }

            Logs.APP_LOG.info("processing /" + getRepoName());
            long t0 = System.currentTimeMillis();
            this.dirCount = 0;
            try {
                scanDirAndFiles(Path.ROOT);
                // Reached only when the walk ends without a license exception, including an early
                // return on a stop request.
                setLicensePolicyReached(false, null);
            } catch (LicensePolicyException e) {
                setLicensePolicyReached(true, e);
            }

            long t1 = System.currentTimeMillis();
            Logs.APP_LOG.info("done " + rep.getName() + ", slurp time = " + (t1 - t0) + "ms");

            // A stop during the walk skips changeset scanning, blame and commit; the finally still
            // clears the status message.
            if (status.isStopRequested()) return;

            scanChangesets(slurpStartTime, revisionInfoCache);

            long t2 = System.currentTimeMillis();

            if (!status.isInitialIndexingComplete()) {
                Logs.APP_LOG.info("[" + getRepoName() + "] finished initial scan of repository " +
                        "(visited " + dirCount + " directories) in " + ((t2 - t0) / 1000) + "s");
            }

            this.linecountCalculator.calcBlame();

            // Commits only after blame has been calculated, so both are persisted together at the
            // end of the slurp.
            revisionInfoCache.commit();
        } finally {
            status.setMessage("");
        }
    }

    protected void scanForChangesets(long slurpStartTime) throws DbException {
        if (status.isStopRequested()) return;

        try {
            scanChangesets(slurpStartTime, revisionInfoCache);
            revisionInfoCache.commit();
        } finally {
            status.setMessage("");
        }
    }

    private void scanChangesets(long slurpStartTime, RevisionInfoCache aDB) throws DbException {
        long t0 = System.currentTimeMillis();

        Set<CvsCSID> changesets = new HashSet<CvsCSID>();
        // A per-thread Disposer instance brackets the scan and is popped in finally, even when the
        // scan throws.
        Disposer.pushThreadInstance();
        try {
            status.setMessage("scanning for changesets");

            // The |= keeps a true value left by the directory walk even when this scan finds
            // nothing new.
            foundChanges |= aDB.scanForChangesets(slurpStartTime, status, changesets);

            // Because foundChanges may already be true from the walk, ancestry and branch points
            // are updated for every changeset collected here.
            if (foundChanges) {
                for (CvsCSID csid : changesets) {
                    cache.updateChangesetAncestry(csid);
                    cache.addBranchPointBranches(csid);
                }
            }
        } finally {
            Disposer.popThreadInstance();
        }

        long t1 = System.currentTimeMillis();
        Logs.APP_LOG.debug(rep.getName() + ": changesets scanned in " + (t1 - t0) + "ms");

        // Metadata indexing and the touch depend only on the set being non-empty, not on
        // foundChanges.
        if (changesets.size() > 0) {
            cache.getIndex().indexMetaData(changesets, cache);
            aDB.touch();
        }
    }

    protected void scanDir(Path aPath)
            throws DbException, LicensePolicyException {
        if (status.isStopRequested()) return;

        try {
            // Paths that are not directories do nothing. For a directory, foundChanges becomes
            // true whatever the updater reported, and the cache is committed after each directory.
            if (rep.isDir(aPath)) {
                try {
                    updateDir(aPath);
                    foundChanges = true;
                    revisionInfoCache.commit();
                } catch (Throwable e) {
                    throw e;
                }
            }
        } finally {
            status.setMessage("");
        }
    }

    /**
     * Depth-first: each directory is updated before its children. Each return overwrites
     * foundChanges with that subtree's result, so after the root call it reflects the whole walk,
     * or the part done before a stop request.
     */
    private boolean scanDirAndFiles(Path aPath) throws DbException, LicensePolicyException {
        dirCount++;
        status.setMessage("processing " + rep.getName() + ":" + aPath.abbreviate(50) + " (" + dirCount + " dirs so far)");
        boolean updated = updateDir(aPath);

        Path[] dirs = rep.listDirs(aPath);
        for (Path child : dirs) {
            if (status.isStopRequested()) {
                foundChanges = updated;
                return updated;
            }
            updated |= scanDirAndFiles(child);
        }
        dirs = null;
        foundChanges = updated;
        return updated;
    }

    private boolean updateDir(Path aPath) throws DbException, LicensePolicyException {
        // The activity is archived in finally even when the update throws, and the Disposer pop
        // sits in an inner finally so it runs even if archiving fails.
        ActivityLog activity = new ActivityLog("Scanning directory /" + aPath + " for changes");
        status.getRecentActivities().add(activity);
        Disposer.pushThreadInstance();

        boolean updated;
        try {
            long t0 = System.currentTimeMillis();
            CachedDirUpdater updater = new CachedDirUpdater(aPath, rep, cache, status);

            updated = updater.scanPhase1();
            updater = null;

            long t1 = System.currentTimeMillis();
            Logs.APP_LOG.debug(" processed /" + rep.getName() + ":" + aPath + " in " + (t1 - t0) + "ms "
                    + (updated ? "was updated" : "no change"));

        } finally {
            try {
                activity.finished();
                status.getRecentActivities().archive(activity);
            } finally {
                Disposer.popThreadInstance();
            }
        }
        // Overwrites any earlier value with this directory's result; reached only when the update
        // succeeded.
        foundChanges = updated;
        return updated;
    }

    public void ping() {
        try {
            // Tags log lines written during the ping with the repository name; the tag is popped
            // even if ping throws.
            NDC.push(rep.getName());
            mDetector.ping();
        } finally {
            NDC.pop();
        }

    }

    /**
     * Runs a full changeset rebuild with no time limit, then the content upgrade and comment
     * reindex, and finally resets the rescan status. The rebuild's resume index is ignored because
     * an unlimited timer always lets it finish.
     */
    public void resetScmMetaData() {
        CrossRepLuceneIndex crossRepLuceneIndex = cache.getCrossRepoIndex();
        recreateChangesetIndex(null, EggTimer.UNLIMITED_TIMER);
        Logs.APP_LOG.info("[" + getRepoName() + "] Finished upgrading quicksearch metadata");
        upgradeContentIndex();
        reindexChangesetComments(true);
        crossRepLuceneIndex.setRescanStatus(cache, -1L, false);
        status.setMessage("Reindexing metadata completed.");
    }

    /**
     * Walks changeset ids downward from endChangesetIndex, or the table's max id when null, in
     * blocks of 1000. With max id 2500 the batches are 2500-1501, 1500-501 and 500-1, after which
     * endBatchIndex drops to -500 and the loop ends. Ids with no stored string are skipped.
     * Returns -1 when finished, or the start index of the batch just indexed when the timer has
     * expired.
     */
    private long recreateChangesetIndex(final Long endChangesetIndex, EggTimer timer) {
        UniqueStringTable changeSetIdDB = getCache().getStringTables().changeSetIdDB;

        long endChangesetIndexToUse = (endChangesetIndex == null) ? changeSetIdDB.getMaxId() : endChangesetIndex.longValue();
        final long blockSize = 1000;
        for (long endBatchIndex = endChangesetIndexToUse; endBatchIndex > -1; endBatchIndex -= blockSize) {
            // Lets a stop request abort the rebuild between batches by throwing.
            getStatus().throwOnStopRequested();
            // Clamps the lower bound to 1, so id 0 is never read.
            long startBatchIndex = Math.max(endBatchIndex - blockSize + 1, 1);
            setStatusReindexingChangesets(endBatchIndex, startBatchIndex);

            ImmutableList.Builder<String> changesetIdsBuilder = ImmutableList.builder();
            for (long id = endBatchIndex; id >= startBatchIndex; id--) {
                String changesetId = changeSetIdDB.get(id);
                if (changesetId != null) {
                    changesetIdsBuilder.add(changesetId);
                }
            }
            ImmutableList<String> changesetIds = changesetIdsBuilder.build();

            Timer indexingTimer = startIndexingTimer(startBatchIndex, endBatchIndex);
            // Passed as an update, so the older-changeset rescan check applies to each batch.
            cache.getIndex().reindexMetaData(changesetIds, cache, true);
            stopIndexingTimer(indexingTimer, changesetIds.size());

            if (timer.isTimeExpired()) {
                // For example, if time runs out after the batch 2500-1501 this returns 1501; a
                // finished batch ending at 1 returns -1, meaning nothing is left.
                return (startBatchIndex == 1) ? -1L : (startBatchIndex);
            }
        }
        return -1L;
    }

    /**
     * Visits directories breadth-first through a queue: each directory's subdirectories are
     * appended, then its files are parsed. A file is indexed only if its head revision exists in
     * the cached history; that cached revision id is copied onto the parsed head so the index uses
     * the cache's id. Parse and IO failures are logged and the file is skipped.
     */
    private void upgradeContentIndex() throws DbException {
        if (repositoryConfig.isContentIndexingEnabled()) {
            long start = System.currentTimeMillis();
            Logs.APP_LOG.info("[" + getRepoName() + "] Upgrading content index.");
            LinkedList<Path> stillToProcess = new LinkedList<Path>();
            stillToProcess.add(Path.ROOT);
            int numFiles = 0;
            while (!stillToProcess.isEmpty()) {
                Path dir = stillToProcess.removeFirst();
                stillToProcess.addAll(Arrays.asList(rep.listDirs(dir)));
                Path[] files = rep.listFiles(dir);
                for (Path file : files) {
                    try {
                        RcsFileHistoryFactory.Result history = rep.getFileHistory(file);
                        String head = history.getHistory().getHead();
                        if (head != null) {
                            RcsRevisionInfo headRev =
                                    history.getHistory().getRevision(head);
                            FileHistory fileHistory = cache.getFileHistory(history.getHistory().getPath());
                            if (fileHistory != null && fileHistory.getRevision(headRev.getRevision()) != null) {
                                int revid = fileHistory.getRevision(headRev.getRevision()).getRevID();
                                headRev.setRevID(revid);
                                // Files with no revisions are skipped; the count includes only
                                // files whose contents were actually indexed.
                                if (history.getHistory().getRevisions().isEmpty()) {
                                    Logs.APP_LOG.info("NOTE: skipping file with no revisions: " + file);
                                } else {
                                    boolean didIndex = cache.getIndex().indexContents(history);
                                    if (didIndex) {
                                        numFiles++;
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        Logs.APP_LOG.info("could not parse " + file + " , skipping from content index.", e);
                    } catch (RCSParser.ParseException e) {
                        Logs.APP_LOG.info("could not parse " + file + " , skipping from content index.", e);
                    }
                }
            }
            Logs.APP_LOG.info("[" + getRepoName() + "] Upgraded content index (" + numFiles + " files) in " +
                    (System.currentTimeMillis() - start) / 1000 + "s");
        }
    }


    @Override
    public boolean isLicenseLimitReached() {
        return licenseLimitReached;
    }

    @Override
    public long reindexChangesets(Long startChangeset, EggTimer eggTimer) throws DbException {
        return recreateChangesetIndex(startChangeset, eggTimer);
    }
}
