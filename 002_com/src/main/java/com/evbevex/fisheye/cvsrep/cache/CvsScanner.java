/*
 * Drives scanning of a CVS repository into its cache. A full slurp walks every directory
 * depth-first and hands each one to CachedDirUpdater. It then groups revisions into changesets,
 * links their ancestry and branch points, indexes their metadata and recalculates author blame
 * before committing the revision info cache. The directory and changeset steps both write the
 * foundChanges flag, which callers read and clear through foundChanges and resetFoundChanges. Each
 * public scan entry point returns at once on a stop request and clears the status message when it
 * ends, while resetScmMetaData reindexes metadata for every stored changeset, optionally upgrades
 * head contents and rebuilds changeset comment indexing.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.csindex.ChangesetCommentIndexer;
import com.evbevex.fisheye.cvsrep.CvsRepository;
import com.evbevex.fisheye.cvsrep.CvsScmConfig;
import com.evbevex.fisheye.cvsrep.RCSParser;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.RcsRevisionInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.activity.ActivityLog;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class CvsScanner {
    private final RepositoryConfig repositoryConfig;
    private final LinecountCalculator linecountCalculator;
    private final RepositoryStatus status;
    private final RevisionInfoCache revisionInfoCache;
    /**
     * Built with this scanner as a back reference and the history file, full scan period and strip
     * prefix from the CVS config; ping and requestFullscan are forwarded to it.
     */
    private final CvsHistoryChangeDetector mDetector;
    private final ChangesetCommentIndexer changesetCommentIndexer;

    private int dirCount;
    /**
     * Each updateDir or scanDirAndFiles call overwrites this with its own result, scanDir forces
     * it to true, and changeset scans OR into it.
     */
    private boolean foundChanges = false;

    /**
     * Last known license state, changed only through setLicensePolicyReached.
     */
    private boolean licenseLimitReached;

    private CvsCache cache;
    private final CvsRepository rep;

    public CvsScanner(RepositoryConfig repositoryConfig, CvsCache repositoryCache, IndexingContext indexingContext, LinecountCalculator linecountCalculator) {
        this.cache = repositoryCache;
        this.repositoryConfig = repositoryConfig;
        this.linecountCalculator = linecountCalculator;
        revisionInfoCache = cache.getRevisionInfoCache();
        status = repositoryConfig.getStatus();

        rep = cache.getRepository();
        // The cast requires a CVS SCM config; any other config type raises ClassCastException
        // here.
        CvsScmConfig cvsConfig = (CvsScmConfig) repositoryConfig.getScmConfig();
        mDetector = new CvsHistoryChangeDetector(this, cvsConfig.getHistoryFile(), cvsConfig.getFullScanPeriod(), cvsConfig.getHistoryStripPrefix());
        mDetector.setCacheListener(cache.getEventMulticaster());
        changesetCommentIndexer = new ChangesetCommentIndexer(indexingContext.getChangesetCommentManager());

        // Each new scanner starts with the done-full-slurp flag cleared.
        status.setDoneFullSlurp(false);
    }


    public boolean foundChanges() {
        return foundChanges;
    }


    public void resetFoundChanges() {
        foundChanges = false;
    }


    public void requestFullscan() {
        Logs.APP_LOG.info("fullscan requested on " + rep.getName());
        mDetector.requestFullscan();
    }


    public RepositoryStatus getStatus() {
        return status;
    }


    /**
     * Warns only on the transition into the exceeded state: false then true logs once, a second
     * true stays silent, and a false resets it so the next true logs again.
     */
    protected void setLicensePolicyReached(boolean exceeded, LicensePolicyException e) {
        if (!licenseLimitReached && exceeded) {
            Logs.APP_LOG.warn("License limit reached", e);
        }
        this.licenseLimitReached = exceeded;
    }

    private String getRepoName() {
        return repositoryConfig.getName();
    }

    public void fullSlurp(long slurpStartTime) throws DbException {
        if (status.isStopRequested()) return;
        try {
            // The console start and finish messages appear only while the full repository slurp is
            // not yet marked done, so they show for the initial scan alone.
            if (!status.isDoneFullRepositorySlurp())
                Logs.CONSOLE.info("[" + getRepoName() + "] starting initial scan of repository");

            Logs.PERF_LOG.info("processing /" + getRepoName());
            long t0 = System.currentTimeMillis();
            dirCount = 0;

            // A license limit ends the directory walk but not the rest of the slurp; a walk that
            // completes clears the limit flag.
            try {
                scanDirAndFiles(new Path());
                setLicensePolicyReached(false, null);
            } catch (LicensePolicyException e) {
                setLicensePolicyReached(true, e);
            }

            final long t1 = System.currentTimeMillis();
            Logs.PERF_LOG.info("done " + rep.getName() + ", slurp time = " + (t1 - t0) + "ms");

            // A stop during the walk skips changeset scanning, blame, the done flag and the
            // commit, so the next slurp is still treated as the initial one.
            if (status.isStopRequested()) return;
            scanChangesets(slurpStartTime, revisionInfoCache);

            long t2 = System.currentTimeMillis();

            // Elapsed seconds use integer division, so 2,500 ms prints as 2s.
            if (!status.isDoneFullRepositorySlurp())
                Logs.CONSOLE.info("[" + getRepoName() + "] finished initial scan of repository (visited " + dirCount + " directories) in " + ((t2 - t0) / 1000) + "s");

            calculateAuthorBlame();

            // Marked done only after blame succeeds; a DbException from any earlier step leaves
            // the flag false and skips the commit.
            status.setDoneFullRepositorySlurp(true);
            revisionInfoCache.commit();
        } finally {
            status.setMessage("");
        }
    }

    /**
     * Runs only the changeset step and the commit, without walking directories or recalculating
     * blame.
     */
    public void scanForChangesets(long slurpStartTime) throws DbException {
        if (status.isStopRequested()) return;
        try {
            scanChangesets(slurpStartTime, revisionInfoCache);
            revisionInfoCache.commit();
        } finally {
            status.setMessage("");
        }
    }

    private void scanChangesets(long slurpStartTime, RevisionInfoCache aDB) throws DbException {
        final long t0 = System.currentTimeMillis();
        // Each push is matched by the pop in finally, even when the changeset scan throws.
        Disposer.pushThreadInstance();
        Set<CvsCSID> changesets = new HashSet<CvsCSID>();
        try {
            status.setMessage("scanning for changesets");
            // The OR keeps an earlier true, and while foundChanges is true every collected
            // changeset gets its ancestry and branch-point branches updated.
            foundChanges |= aDB.scanForChangesets(slurpStartTime, status, changesets);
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
        Logs.PERF_LOG.info(rep.getName() + ": changesets scanned in " + (t1 - t0) + "ms");

        // Metadata indexing depends only on the set being non-empty and runs after the pushed
        // thread instance is popped.
        if (changesets.size() > 0)
            cache.getIndex().indexMetaData(changesets, cache);
    }


    /**
     * Updates a single directory without recursion; a path that is not a directory returns without
     * a commit, otherwise changes are flagged and committed even when the update found nothing.
     */
    public void scanDir(Path aPath) throws DbException, LicensePolicyException {
        if (status.isStopRequested()) return;
        try {
            if (!rep.isDir(aPath))
                return;

            updateDir(aPath);

            foundChanges = true;
            revisionInfoCache.commit();
        } finally {
            status.setMessage("");
        }
    }

    /**
     * Depth-first: the directory itself is updated before its children, and dirCount counts each
     * visited directory for the progress message. Returns true when this directory or any visited
     * descendant reported an update.
     */
    private boolean scanDirAndFiles(Path aPath) throws DbException, LicensePolicyException {
        dirCount++;
        status.setMessage("processing " + rep.getName() + ":" + aPath.abbreviate(50) + " (" + dirCount + " dirs so far)");
        boolean updated =
                updateDir(aPath);

        Path[] dirs = rep.listDirs(aPath);
        for (Path child : dirs) {
            // A stop request ends the walk before the next child and returns what was found so
            // far.
            if (status.isStopRequested()) {
                foundChanges = updated;
                return updated;
            }
            updated |= scanDirAndFiles(child);
        }
        dirs = null; // GC hint

        foundChanges = updated;
        return updated;
    }

    private boolean updateDir(Path aPath) throws DbException, LicensePolicyException {
        // The activity is archived in finally, so it leaves the recent list even when the update
        // throws.
        ActivityLog activity = new ActivityLog("Scanning directory /" + aPath + " for changes");
        status.getRecentActivities().add(activity);
        boolean updated;
        try {
            final long t0 = System.currentTimeMillis();
            Disposer.pushThreadInstance();

            CachedDirUpdater updater = new CachedDirUpdater(aPath, rep, cache, status);
            // scanPhase1's result is the updated flag for this directory alone.
            updated = updater.scanPhase1();
            updater = null;

            final long t1 = System.currentTimeMillis();
            Logs.PERF_LOG.info(" processed /" + rep.getName() + ":" + aPath + " in " + (t1 - t0) + "ms " + (updated ? "was updated" : "no change"));
        } finally {
            activity.finished();
            status.getRecentActivities().archive(activity);
            Disposer.popThreadInstance();
        }
        foundChanges = updated;
        return updated;
    }

    public void ping() {
        mDetector.ping();
    }

    public void resetScmMetaData() {
        CrossRepLuceneIndex crossRepLuceneIndex = cache.getCrossRepoIndex();

        // Entries under the changeset-to-revision-id prefix are read one changeset id at a time;
        // csidPrefixLength marks where the id string starts in the key.
        _Cu cu_csid_dir = _Cu.alloc().append(CommonSchema.E_CSID_TO_REVID);
        try {
            int csidPrefixLength = cu_csid_dir.length();

            _ItemSpace db = cache.getInfDb().get();
            int count = 0;
            Set<String> csids = new HashSet<String>();
            while (db.next(cu_csid_dir, csidPrefixLength)) {
                count++;
                // A stop returns without reindexing the pending batch, without the content index
                // upgrade and without comment reindexing; the finally still disposes the key.
                if (status.isStopRequested()) return;

                String csid = cu_csid_dir.stringAt(csidPrefixLength);
                csids.add(csid);

                // A batch is flushed once it exceeds 100 ids, so each full batch holds 101, and
                // count keeps the running total for the progress message, for example 303 after
                // three flushes of distinct ids.
                if (csids.size() > 100) {
                    cache.getIndex().reindexMetaData(csids, cache);
                    csids.clear();
                    status.setMessage("Reindexing metadata: " + count + " changesets indexed");
                }

                int end = cu_csid_dir.skipString(csidPrefixLength);
                cu_csid_dir.setLength(end).appendInfinity();
            }

            // Flushes the final partial batch of up to 100 ids.
            if (csids.size() > 0) {
                cache.getIndex().reindexMetaData(csids, cache);
                csids.clear();
            }
            status.setMessage("Reindexing metadata completed: " + count + " changesets indexed");

            // Contents are upgraded only after all changeset metadata is reindexed, and comment
            // reindexing and the completion mark follow it.
            upgradeContentIndex();

            changesetCommentIndexer.reindexRep(cache, status);
            crossRepLuceneIndex.setChangesetRescanCompleted(cache);
           Logs.CONSOLE.info("["+ getRepoName() +"] Finished upgrading quicksearch metadata");
        } catch (IOException e) {
            Logs.APP_LOG.debug("Error reindexing metadata", e);
        } finally {
            _Cu.dispose(cu_csid_dir);
        }
    }

    /**
     * Breadth-first walk from the root, run only when content indexing is enabled. A file is
     * skipped when it has no head, has no cached history, lacks the head in its cached history, or
     * fails to parse. numFiles counts only
     * the files indexContents reports as indexed.
     */
    private void upgradeContentIndex() throws DbException {
        if (repositoryConfig.isContentIndexingEnabled()) {
            long start = System.currentTimeMillis();
            Logs.CONSOLE.info("["+ getRepoName() +"] Upgrading content index.");
            LinkedList<Path> stillToProcess = new LinkedList<Path>();
            stillToProcess.add(new Path("/"));

            int numFiles = 0;
            while (!stillToProcess.isEmpty()) {
                Path dir = stillToProcess.removeFirst();
                // Subdirectories go to the tail of the queue, so directories are visited
                // breadth-first from the root.
                stillToProcess.addAll(Arrays.asList(rep.listDirs(dir)));
                Path[] files = rep.listFiles(dir);
                for (Path file : files) {
                    try {
                        RcsFileHistoryFactory.Result history = rep.getFileHistory(file);
                        String head = history.getHistory().getHead();
                        if (head != null) {
                            RcsRevisionInfo headRev = history.getHistory().getRevision(head);
                            FileHistory histForRev = cache.getFileHistory(history.getHistory().getPath());
                            if (histForRev != null && histForRev.getRevision(headRev.getRevision()) != null) {
                                int revid = histForRev.getRevision(headRev.getRevision()).getRevID();
                                // The parsed head revision takes the revision id already stored in
                                // the cache before its contents are indexed.
                                headRev.setRevID(revid);
                                // The empty-revisions check comes after the head and cache
                                // lookups, so it is reached only for files whose head is cached.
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
            Logs.CONSOLE.info("["+ getRepoName() +"] Upgraded content index (" + numFiles + " files) in " + (System.currentTimeMillis() - start) / 1000 + "s");
        }
    }


    /**
     * Delegates to the line count calculator; fullSlurp calls it after changesets are scanned.
     */
    public void calculateAuthorBlame() throws DbException {
        linecountCalculator.calcBlame();
    }

    public boolean isLicenseLimitReached() {
        return licenseLimitReached;
    }
}
