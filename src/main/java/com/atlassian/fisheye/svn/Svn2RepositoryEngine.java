/*
 * Indexes a Subversion repository. doStart builds the client pool, the cache and the scanner. Each
 * doSlurp then reads the log of the revisions after the last stored changeset, in blocks. It
 * stores each revision as a SCANNED changeset of file revisions under a database write lock, runs
 * the infill processor against a deadline, and hands the newly infilled range to the
 * cross-repository changeset and branch indexes. Whether the scan has caught up is decided by
 * comparing LAST_INFILL in the cache with the last changeset id. The pool, cache and scanner stay
 * null until doStart runs, so the methods that use them need it first.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.RuntimeWrappedException;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.CommonRepositoryScanner;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.IndexingFeatures;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.StopRequestedException;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnClientFactory;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnPasswordSupplier;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnScmConfig;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.util.Throttle;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.subversion.javahl.callback.InfoCallback;
import org.apache.subversion.javahl.callback.LogMessageCallback;
import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Info;
import org.apache.subversion.javahl.types.NodeKind;
import org.apache.subversion.javahl.types.Revision;

/**
 * Engine of a Subversion repository. Each scan reads the log of the revisions committed since the
 * last one stored, in blocks, and stores each revision as a changeset with one file revision per
 * changed path (state SCANNED); the infill phase then works out their details (copies, diffs,
 * properties) and hands them to the changeset pipeline, whose metadata and content phases
 * (Svn2MetadataProcessor, Svn2ContentProcessor) finish the indexing.
 */
public class Svn2RepositoryEngine extends RepositoryEngine {

    /** How long one scan may spend in the infill phase before leaving the rest to the next. */
    private static final long INFILL_TIME_LIMIT_MILLIS = 5 * 60 * 1000L;
    /**
     * Revisions read from the log per block when the config gives no positive block size; also the
     * size of each block the cross-repository rescan reindexes. With latest 1000 and nothing
     * stored, the log is read as 1–400, 401–800 and 801–1000.
     */
    private static final long DEFAULT_BLOCK_SIZE = 400;
    /**
     * Priority passed with the write lock that storeRevision takes for each revision.
     */
    private static final int DB_LOCK_PRIORITY = 40;

    private final SvnScmConfig svnConfig;
    private final SvnRepositoryInfo repositoryInfo;
    /**
     * Null until doStart. It is then shared by the cache and every rescan processor, so each
     * caller has to give back the client it takes.
     */
    private Svn2ClientPool clientPool;
    /**
     * Null until doStart; holds the changesets, file revisions, branches and scan properties such
     * as LAST_INFILL.
     */
    private Svn2Cache cache;
    /**
     * Built last in doStart, because its constructor reads the cache field.
     */
    private Svn2Scanner scanner;
    /**
     * Set by doSlurp and read by both isLicenseLimitReached methods; volatile so a reader on
     * another thread sees the latest write.
     */
    private volatile boolean licenseLimitReached;

    public Svn2RepositoryEngine(RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        super(cfg, upgradeManager, indexingContext);
        svnConfig = (SvnScmConfig) cfg.getScmConfig();
        repositoryInfo = new SvnRepositoryInfo(cfg);
    }

    public SvnRepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    public Svn2ClientPool getClientPool() {
        return clientPool;
    }

    @Override
    public SvnLogicalPathMatcher getPathMatcher() {
        return repositoryInfo.getPathMatcher();
    }

    @Override
    public void init() throws DbException, ConfigException {
        // A config problem recorded when the config was read is thrown as is, so init fails before
        // doStart can run.
        if (svnConfig.getConfigException() != null) {
            throw svnConfig.getConfigException();
        }
    }

    @Override
    protected void doStart(long cacheSerial) throws IOException, DbException, ConfigException {
        NetworkRepositorySettings network = svnConfig.getNetworkSettings();
        Throttle throttle = new Throttle();
        // Without a positive rate the throttle is left as constructed.
        if (network.getCps() > 0) {
            throttle.setOperationsPerSecond(network.getCps());
        }
        SvnPasswordSupplier passwordSupplier = new SvnPasswordSupplier(network.getUsername(), network.getPassword(), getStatus());
        // When no command timeout is configured, -1 is passed on to the client factory.
        long timeout = svnConfig.getCommandTimeout() == null ? -1 : svnConfig.getCommandTimeout().getValueInMillis();
        SvnClientFactory clientFactory = new SvnClientFactory(repositoryInfo.getRepositoryDescriptor(), throttle,
                repositoryInfo.getRepositoryURL(), passwordSupplier, timeout, getStatus().getRecentActivities());
        // The pool creates clients through this factory only when none is idle, so no client is
        // opened here.
        clientPool = new Svn2ClientPool(clientFactory);
        cache = new Svn2Cache(cacheSerial, getDiskCacheVersion(), getDatabaseHandle(), getIndexConnection(),
                getLicenseEnforcer(), getIndexingContext(), repositoryInfo, clientPool);
        // A new index takes its features (stored diffs, LOC) from the config; the infill and content
        // phases read them back from the cache.
        IndexingFeatures features = cache.loadIndexingFeatures();
        // Features are written only for an index that has none stored. An index that already has
        // features keeps its stored diff setting, whatever the config says now.
        if (features == null) {
            features = new IndexingFeatures();
            features.setStoreDiffs(getCfg().isStoreDiffs() && !getIndexingContext().isCrucibleOnly());
            features.setLocEnabled(getCfg().isLocEnabled());
            cache.storeIndexingFeatures(features);
            cache.commit();
        }
        // the features the scan runs with, as BaseRepositoryScanner.start sets them for the other engines
        features.setLocEnabled(!getIndexingContext().isCrucibleOnly() && getCfg().isLocEnabled());
        // The LOC flag just set is in memory only and is not stored, so it is worked out again at
        // every start. It is off whenever isCrucibleOnly holds.
        cache.setFeatures(features);
        // Must come after the cache is assigned, because the scanner's constructor passes the
        // cache field on.
        scanner = new Svn2Scanner();
    }

    @Override
    public Svn2Cache getInternalRevisionCache() {
        return cache;
    }

    @Override
    public Svn2Cache getRevisionCache() {
        return cache;
    }

    /**
     * Scans run in doSlurp and the pipeline; the scanner serves the cross-repository rescan.
     */
    @Override
    public CommonRepositoryScanner getScanner() {
        return scanner;
    }

    @Override
    protected long getPollPeriod() {
        return svnConfig.getNetworkSettings().getPollPeriod();
    }

    /**
     * The repository's status already says a stop is wanted; the log reading and the infill
     * phase check it between revisions and end there.
     */
    @Override
    public void requestStop() {
    }

    /**
     * Every revision is read from the log as it arrives, so there is nothing to scan in full.
     */
    @Override
    public void requestFullscan() {
    }

    @Override
    public boolean isLicenseLimitReached() {
        return licenseLimitReached;
    }

    /**
     * After a reset every changeset runs through the infill phase again.
     */
    @Override
    protected void resetScmMetaData() {
        // Only an index that has infilled before is reset. LAST_INFILL becomes startRev - 1 (for
        // example 0 for startRev 1), so the next infill starts again at the first revision.
        if (cache != null && cache.hasScanProperty(com.evbevex.fisheye.rep.CommonProperties.LAST_INFILL.value)) {
            cache.setScanProperty(com.evbevex.fisheye.rep.CommonProperties.LAST_INFILL.value, repositoryInfo.getStartRev() - 1);
        }
    }

    @Override
    public String getLink(RevInfoKey key) {
        // The key's revision must be a decimal revision number; otherwise Long.parseLong throws
        // NumberFormatException.
        return repositoryInfo.getPathURL(key.getPath(), Long.parseLong(key.getRev()));
    }

    @Override
    public String rescan(String revision, String displayUser) throws RepositoryClientException, DbException, LicensePolicyException {
        long rev = Long.parseLong(revision);
        // The single revision is passed as both ends of the range, and the processor's result
        // string is returned as is.
        return createRescanProcessor().updateChangesets(rev, rev);
    }

    private Svn2RescanProcessor createRescanProcessor() {
        // A new processor on each call, sharing the engine's cache, client pool and status.
        return new Svn2RescanProcessor(cache, clientPool, repositoryInfo, getIndexer(),
                new ChangesetIndexer(), getIndexingContext().getPathCrossRepoIndexer(),
                getIndexingContext().getBranchCrossRepoIndexer(), getStatus());
    }

    @Override
    protected void doSlurp() throws DbException, ConfigException {
        try {
            // LAST_INFILL before this slurp, or 0 when it was never set; compared below to find
            // the range infilled during this call.
            long infilled = cache.getScanProperty(CommonProperties.LAST_INFILL.value, 0L);
            readNewRevisions();
            // The deadline is now plus 300,000 ms.
            new Svn2Infill2Processor(this).process(System.currentTimeMillis() + INFILL_TIME_LIMIT_MILLIS);
            // Reaching this line means no LicensePolicyException was thrown, so a limit hit
            // earlier is cleared.
            licenseLimitReached = false;
            long nowInfilled = cache.getScanProperty(CommonProperties.LAST_INFILL.value, 0L);
            // For example, if LAST_INFILL moved from 120 to 180, changesets 121 to 180 and their
            // branches are indexed here, once.
            if (nowInfilled > infilled) {
                // the changesets infilled now go into the cross-repository index, as other scanners put theirs
                createRescanProcessor().indexChangeSets(infilled + 1, nowInfilled, false);
                indexBranches(infilled + 1, nowInfilled);
            }
            // Read again and compared with the last stored changeset id. While infill is behind,
            // none of the completion steps run and the status flags stay as they were.
            if (cache.getScanProperty(CommonProperties.LAST_INFILL.value, 0L) >= cache.getChangeSetDAO().getLastCsid()) {
                // every revision read is infilled and queued for the pipeline: the line-count graphs
                // take in its revisions, the scan is up to date
                if (cache.isLocEnabled()) {
                    getLinecountCalculator().calcBlame();
                }
                cache.updateLastScanTime();
                cache.commit();
                getStatus().setInitialScanningComplete(true);
                getStatus().setInitialIndexingComplete(true);
                getStatus().setIndexingUpToDate(true);
            }
        } catch (LicensePolicyException e) {
            // The flag is reported through isLicenseLimitReached until a later slurp gets through
            // the infill.
            licenseLimitReached = true;
            Logs.APP_LOG.warn("[" + getName() + "] License limit reached", e);
        } catch (StopRequestedException e) {
            // A stop ends the slurp with only a debug line; the next slurp starts again from the
            // last stored changeset and LAST_INFILL.
            Logs.APP_LOG.debug("[" + getName() + "] scan stopped");
        } catch (RepositoryClientException e) {
            // A client failure pauses the engine with the error instead of failing the slurp.
            startPause(e);
        } catch (IOException e) {
            // I/O errors reach callers as DbException, the type doSlurp declares.
            throw new DbException(e);
        }
    }

    /**
     * Puts the branches whose latest changeset is in start..end into the cross-repository index.
     */
    private void indexBranches(long start, long end) throws DbException {
        // Guava's toStringFunction turns the changeset ids into strings lazily, as the branch
        // indexer iterates over them.
        getIndexingContext().getBranchCrossRepoIndexer().indexBranchesForChangeSetIds(Iterables.transform(
                cache.getChangeSetDAO().getSvnChangeSetIds(start, end), Functions.toStringFunction()), cache.getBranches(), cache, getStatus());
    }

    /**
     * Reads and stores the revisions after the last one stored, up to the repository's newest. A
     * revision that copies or deletes is infilled before the next is stored, so that the files of a
     * copied or deleted directory are stored before their later revisions, in the order made.
     */
    private void readNewRevisions() throws RepositoryClientException, DbException, LicensePolicyException, IOException {
        // One client serves the whole read; the finally block gives it back even when a block
        // fails or a stop is requested.
        SvnThrottledClient client = clientPool.allocateClient();
        try {
            // Stays -1 when info reports nothing, and then no block is read, because start is at
            // least 1.
            long latest = getLatestRevision(client);
            cache.setLatestRevision(latest);
            long last = cache.getChangeSetDAO().getLastCsid();
            // Resumes after the last stored changeset, but never before the configured start
            // revision or revision 1. Last 0 with startRev 0 gives 1; last 50 with startRev 100
            // gives 100.
            long start = Math.max(last + 1, Math.max(repositoryInfo.getStartRev(), 1));
            long blockSize = svnConfig.getBlocksize() > 0 ? svnConfig.getBlocksize() : DEFAULT_BLOCK_SIZE;
            while (start <= latest) {
                // A stop is checked once per block, before that block's log is read.
                getStatus().throwOnStopRequested();
                // End is clipped to latest, so the last block may be shorter than blockSize.
                long end = Math.min(latest, start + blockSize - 1);
                getStatus().setMessage("Reading the log of revisions " + start + " to " + end);
                // Each revision is stored under its own write lock, in the order the log returned
                // it.
                for (SvnLogMessage message : readLog(client, start, end)) {
                    storeRevision(message);
                    for (SvnChangePath changePath : message.getChangePaths()) {
                        // The first copying or deleting path of a revision triggers an infill run;
                        // break limits it to one run per revision.
                        if (changePath.getCopySrcPath() != null || changePath.getAction() == ChangePath.Action.delete) {
                            new Svn2Infill2Processor(this).process(System.currentTimeMillis() + INFILL_TIME_LIMIT_MILLIS);
                            break;
                        }
                    }
                }
                // The next block starts right after this one; after the last block, start passes
                // latest and the loop ends.
                start = end + 1;
            }
        } finally {
            // Clears the per-block progress message on success and on failure.
            getStatus().setMessage("");
            clientPool.returnClient(client);
        }
    }

    private long getLatestRevision(SvnThrottledClient client) throws RepositoryClientException {
        // A one-element array, so the anonymous callback can write the result back.
        final long[] latest = {-1};
        client.info(repositoryInfo.getRepositoryURL(), Revision.HEAD, Revision.HEAD, Depth.empty, new InfoCallback() {
            public void singleInfo(Info info) {
                latest[0] = info.getRev();
            }
        });
        return latest[0];
    }

    private List<SvnLogMessage> readLog(SvnThrottledClient client, long start, long end) throws RepositoryClientException {
        final List<SvnLogMessage> messages = new ArrayList<SvnLogMessage>();
        // HEAD is the peg revision and the range runs from start to end. Each message is collected
        // in the order the callback receives it.
        client.logMessages(repositoryInfo.getRepositoryURL(), Revision.HEAD,
                Svn2Utils.createRevisionRange(Revision.getInstance(start), Revision.getInstance(end)),
                false, true, false, null, 0, new LogMessageCallback() {
                    public void singleMessage(Set<ChangePath> changedPaths, long revision, Map<String, byte[]> revprops, boolean hasChildren) {
                        // Messages with a negative revision number are dropped.
                        if (revision >= 0) {
                            messages.add(new SvnLogMessage(changedPaths, revision, revprops));
                        }
                    }
                });
        return messages;
    }

    /**
     * Stores one revision as a changeset of file revisions, all under one database write lock; a
     * modified or deleted path follows its previous revision, and each branch the revision changes
     * gets it as its latest changeset.
     */
    private void storeRevision(final SvnLogMessage message) throws DbException, LicensePolicyException {
        final SvnChangeSetDAO changeSetDAO = cache.getChangeSetDAO();
        try {
            // File revisions, the changeset and the branch entries of one revision are all written
            // inside this one task.
            cache.withDbWriteLock(DB_LOCK_PRIORITY, new DbTask<Void>() {
                public Void perform(_ItemSpace itemSpace) {
                    try {
                        // The context gets this lock's item space, so its lookups and inserts run
                        // inside the same lock.
                        Svn2MessageContext context = new Svn2MessageContext(Svn2RepositoryEngine.this, null, message);
                        context.setDb(itemSpace);
                        // A TreeSet removes duplicate branches among the paths and keeps them
                        // sorted, so each branch is stored once per revision.
                        Set<String> branches = new TreeSet<String>();
                        for (SvnChangePath changePath : context.getChangePaths()) {
                            Path path = context.getLocalPath(changePath);
                            // Skipped: paths with no local form, paths for which isAbove holds,
                            // and paths not in the repository at this revision. None of these gets
                            // a file revision.
                            if (path == null || path.isAbove() || !repositoryInfo.isPathInRepo(path, message.getRevisionNumber())) {
                                continue;
                            }
                            SvnRevInfo revision = context.createFileRevision(path);
                            ChangePath.Action action = changePath.getAction();
                            // A replace counts as added, so it is given no ancestor link below.
                            revision.setAdded(action == ChangePath.Action.add || action == ChangePath.Action.replace);
                            revision.setDead(action == ChangePath.Action.delete);
                            revision.setModify(action == ChangePath.Action.modify);
                            revision.setCopy(changePath.getCopySrcPath() != null);
                            if (changePath.getCopySrcPath() != null) {
                                // the infill phase rebuilds the copy from its source
                                revision.setCopySourcePath(repositoryInfo.getLocalPath(changePath.getCopySrcPath(), changePath.getCopySrcRevision()));
                                revision.setCopySourceRevision(changePath.getCopySrcRevision());
                            }
                            // Only directories get their file type set here; files keep whatever
                            // createFileRevision set.
                            if (changePath.getNodeKind() == NodeKind.dir) {
                                revision.setFileType(context.getFileTypeFromNodeKind(NodeKind.dir));
                            }
                            // For a path that is not added, the previous revision is the path's
                            // latest change up to the revision before this one. For example,
                            // revision 57 of a path last changed in 42 links to the file revision
                            // of 42. The result is -1 when the path is added or nothing earlier is
                            // found, and then no ancestor link is set.
                            int previous = revision.isAdded() ? -1 : cache.getFileRevisionDAO().getRevId(path,
                                    cache.getFileRevisionDAO().getLatestPathChangeUpto(path, message.getRevisionNumber() - 1, false));
                            if (previous != -1) {
                                revision.setAncestorLink(new AncestorLink(AncestorLink.Type.DIRECT, new int[] {previous}));
                            }
                            if (revision.getBranch() != null) {
                                branches.add(revision.getBranch());
                            }
                            // When insert returns -1 there is no stored file revision, so no copy
                            // source is recorded.
                            int revid = context.insertFileRevision(revision);
                            if (revid != -1) {
                                cache.getFileRevisionDAO().updateCopySource(revid, revision);
                            }
                        }
                        // The changeset id is the revision number as a string; the changeset is
                        // created after all of its file revisions.
                        SvnChangeSet changeset = changeSetDAO.createChangeSet(Long.toString(message.getRevisionNumber()));
                        changeset.setAuthor(message.getAuthor());
                        // A revision without a date is stored with time 0.
                        changeset.setDate(message.getDate() == null ? 0 : message.getDate().getTime());
                        changeset.setComment(message.getMessage());
                        changeset.setRevProps(message.getRevProps());
                        changeset.setIndexingState(ChangeSetIndexingState.SCANNED);
                        changeSetDAO.store(changeset);
                        for (String branch : branches) {
                            cache.storeBranch(new Branch(branch, changeset.getId(), null));
                        }
                        return null;
                    } catch (DbException e) {
                        // perform declares no checked exceptions, so both are wrapped here and
                        // unwrapped once the lock task returns.
                        throw new RuntimeWrappedException(e);
                    } catch (LicensePolicyException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException e) {
            // Rethrows the cause when it is one of the declared types; any other cause leaves as
            // the wrapper itself.
            e.rethrowCause(DbException.class);
            e.rethrowCause(LicensePolicyException.class);
            throw e;
        }
    }

    /**
     * Puts the stored changesets and their paths into the cross-repository index again, newest
     * first, in blocks (the cross-repository rescan).
     */
    private class Svn2Scanner extends CommonRepositoryScanner<Svn2Cache> {

        /**
         * Reads the engine's cache field when constructed, so it must be created after doStart
         * assigns that field.
         */
        Svn2Scanner() {
            super(getCfg(), getIndexingContext(), Svn2RepositoryEngine.this.cache);
        }

        @Override
        public void ping() throws DbException, ConfigException {
            // A ping runs a full slurp of the engine.
            slurp();
        }

        @Override
        public boolean isLicenseLimitReached() {
            // Shares the engine's flag, so both report the same limit.
            return licenseLimitReached;
        }

        @Override
        public long reindexChangesets(Long startChangeset, EggTimer timer) throws DbException {
            // A null start means the newest stored changeset; otherwise the given id is the top of
            // the first block.
            long end = startChangeset == null ? cache.getChangeSetDAO().getLastCsid() : startChangeset;
            Svn2RescanProcessor processor = createRescanProcessor();
            while (end >= 1) {
                status.throwOnStopRequested();
                // Blocks of up to 400 going downwards: end 1000 gives 601–1000, then 201–600, then
                // 1–200.
                long start = Math.max(1, end - DEFAULT_BLOCK_SIZE + 1);
                setStatusReindexingChangesets(end, start);
                processor.indexChangeSets(start, end, false);
                indexBranches(start, end);
                // The same block's paths go into the cross-repository path index, filtered by the
                // engine's path matcher.
                getIndexingContext().getPathCrossRepoIndexer().indexPathsForChangeSetIds(getName(), cache,
                        Iterables.transform(cache.getChangeSetDAO().getSvnChangeSetIds(start, end), Functions.toStringFunction()),
                        getPathMatcher(), status);
                if (timer.isTimeExpired()) {
                    // When time runs out, returns the start of the block just done, or -1 if that
                    // block reached changeset 1. A caller that passes the value back as
                    // startChangeset begins its next block at that id.
                    return start == 1 ? -1 : start;
                }
                end = start - 1;
            }
            // -1 means every block down to changeset 1 was indexed, or there were no changesets
            // (last id below 1).
            return -1;
        }
    }
}
