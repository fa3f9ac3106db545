package com.evbevex.fisheye.rep;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.event.RepositoryScanningPausedEventImpl;
import com.atlassian.fisheye.event.RepositoryScanningResumedEventImpl;
import com.atlassian.fisheye.event.RepositoryUpdatedEventImpl;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.managers.impl.DefaultReviewManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.infinitydb.DbStateChangeCallback;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.ReviewInfoDAO;
import com.evbevex.fisheye.search.QueryBuilder;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.query.BaseQueryEvaluator;
import com.evbevex.fisheye.search.query.QueryEvaluator;
import com.evbevex.fisheye.web.dirtree.DirTreeCache;

import java.io.File;
import java.io.IOException;

/**
 * Represents an open repository engine.
 */
public abstract class RepositoryEngine {
    protected static final long DEFAULT_PAUSE_PERIOD = 2 * 60 * 1000; // 2 minutes
    public static final int NO_PAUSE = 0;

    private static final int HOUR_IN_MILLIS = 1000 * 60 * 60;

    private static final CacheWarmer WARMER = new CacheWarmer();

    static {
        Thread t = new Thread(WARMER, "FE-CacheWarmer");
        t.setDaemon(true);
        t.start();
    }

    private final RepositoryConfig cfg;
    private final IndexingContext indexingContext;

    private final File cacheDir;
    private final File revCacheDir;
    private final File propFile;

    private SearchManager searchManager;
    private LuceneConnection<LuceneIndexes> indexConnection;

    private DirTreeCache dtcache;
    private long desiredInfDbCacheSize = 5 * 1024 * 1024L;
    private BucketGraph bucketGraph;

    private InfinityDbHandle dbh;

    private final CommonIndexer indexer;

    private LinecountCalculator linecountCalculator;
    private LicenseEnforcer licenseEnforcer;
    private UpgradeManager upgradeManager;

    private RevisionCacheProperties props;

    /**
     * Creates a repository engine instance for this repository. This does not
     * really start indexing but merely prepares the data structures.
     *
     * @param cfg               config for this repository
     */
    protected RepositoryEngine(final RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        // dtcache stays null until start, and bucketGraph until the first getBucketGraph call.
        this.dtcache = null;
        this.bucketGraph = null;
        this.cfg = cfg;
        this.upgradeManager = upgradeManager;

        this.cacheDir = cfg.getCacheDir();
        this.revCacheDir = cfg.getRevCacheDir();
        this.propFile = cfg.getCachePropertiesFile();
        this.indexer = new CommonIndexer();
        this.indexingContext = indexingContext;
    }

    public LinecountCalculator getLinecountCalculator() {
        // Created on first use; subclasses choose the implementation through
        // initLinecountCalculator.
        if (this.linecountCalculator == null) {
            linecountCalculator = initLinecountCalculator();
        }
        return linecountCalculator;
    }

    protected LinecountCalculator initLinecountCalculator() {
        return new BaseLinecountCalculator(this);
    }

    public LicenseEnforcer getLicenseEnforcer() {
        return licenseEnforcer;
    }

    public void setLicenseEnforcer(LicenseEnforcer licenseEnforcer) {
        this.licenseEnforcer = licenseEnforcer;
    }

    public RepositoryConfig getCfg() {
        return cfg;
    }

    public IndexingContext getIndexingContext() {
        return indexingContext;
    }

    public SearchManager getSearchManager() {
        return searchManager;
    }

    public String getName() {
        return cfg.getName();
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public LuceneConnection<LuceneIndexes> getIndexConnection() {
        return indexConnection;
    }


    public InfinityDbHandle getDatabaseHandle() {
        return dbh;
    }

    public RepositoryStatus getStatus() {
        return cfg.getStatus();
    }

    /**
     * Get the maximum number of cs's that will be sent through the pipeline
     * in one flush operation.
     */
    public int getPipelineBatchSize() {
        return FishEyeSysProps.PIPELINE_BATCH_CSLIMIT;
    }

    public final void start() throws IOException, DbException, ConfigException {
        start(null);
    }

    /**
     * Start up the repository.
     * This consists of
     * 0. Reading repo properties from the cache.
     * 1. Creating / Opening the indexes
     * 2. Creating / opening the revision cache
     * 3. doing an upgrade, if required.
     * 4. Correcting the indexing status of the repository if the revision cache has been reslurped
     * 5. Creating the repository search manager and directory tree cache etc.
     *
     * @param dbStateChangeCallback the callback that thereis a major state change and restart is required
     * @throws IOException
     * @throws com.evbevex.fisheye.infinitydb.DbException
     *
     * @throws com.evbevex.fisheye.config.ConfigException
     *
     */
    public final void start(DbStateChangeCallback dbStateChangeCallback) throws IOException, DbException, ConfigException {
        // open / create the revision cache if possible
        boolean reslurp = false;
        // An invalid cache is replaced and the repository is indexed again from scratch.
        if (!cfg.isCacheValid()) {
            reslurp = true;
            // wipe the existing cache, if there is one
            props = cfg.createNewCache();
        } else {
            props = RevisionCacheProperties.readExisting(propFile);
            // Throws if the on-disk version is newer than this software supports, before anything
            // on disk is changed.
            checkCacheVersion();

            if (isCacheUpgradeRequired()) {
                //Check if we actually want to upgrade before we wipe anything out
                if (!upgradeManager.isRepositoryUpgradable(getCfg().getRepositoryType(), getDiskCacheVersion(), cfg.getSoftwareCacheVersion())) {
                    reslurp = true;
                    props = cfg.createNewCache();
                }
            }
        }

        indexConnection = new LuceneConnection<LuceneIndexes>(cacheDir, cfg.getMasterAnalyzer(), LuceneIndexes.activeValues());
        // A new cache gets fresh Lucene indexes; an existing cache keeps its indexes and only has
        // their locks cleared.
        if (reslurp) {
            indexConnection.createIndexes();
        } else {
            indexConnection.killLuceneLocks();
        }

        File dbfile = new File(revCacheDir, "data.bin");
        // The database handle must exist before doStart. Both it and the Lucene indexes must be
        // open before the upgrade below.
        dbh = new InfinityDbHandle(dbfile, desiredInfDbCacheSize, dbStateChangeCallback);
        final long cacheSerial = props.getSerial();
        doStart(cacheSerial);
        if (isCacheUpgradeRequired()) {
            // Expects the lucene indexes and infinitydb to be open and available for upgrade if required.
            upgradeManager.upgradeRepository(this, props, cfg.getSoftwareCacheVersion());

            // If an upgrade still leaves the versions apart, start-up stops instead of running on
            // the old cache.
            if (isCacheUpgradeRequired()) {
                throw new ConfigException("Upgrade failed for the repository: " + getName());
            }
        }

        getRevisionCache().setQuicksearchReslurped(reslurp);
        // A new cache is stamped with the metadata version that isMetadataIndexObsolete accepts.
        // This repository's old entries are also removed from the cross-repository index.
        if (reslurp) {
            getRevisionCache().setMetadataVersion(29L);
            getCrossRepLuceneIndex().deleteRepFromIndex(this.getName());
        }
        getRevisionCache().syncChangeSetCountsPerState();
        initialiseRepositoryStatus();

        // Runs after initialiseRepositoryStatus so the status gets set correctly
        if (isMetadataIndexObsolete()) {
            resetRepositoryMetadataIndex();
            // restart indexing from the metadata phase
            getInternalRevisionCache().setIndexingPhase(IndexingState.INDEXING_METADATA);
        }

        this.searchManager = createSearchManager();
        this.dtcache = new DirTreeCache(this);
        // Registered only after dtcache exists, because onCacheUpdated invalidates it.
        getRevisionCache().addListener(new RevisionCache.CacheListener() {
            public void cacheUpdated() {
                onCacheUpdated();
            }
        });

        // Queues this repository for warming once start-up has finished.
        WARMER.sendMessage(getName());

        Logs.APP_LOG.debug("Started engine " + getName());
    }

    /**
     * The scanning-complete and up-to-date flags are both taken from the initial indexing flag;
     * Crucible indexing has its own flag.
     */
    protected void initialiseRepositoryStatus() {
        boolean initialIndexingComplete = getRevisionCache().isInitialIndexingComplete();
        getStatus().setInitialIndexingComplete(initialIndexingComplete);
        getStatus().setInitialScanningComplete(initialIndexingComplete);

        getStatus().setInitialCrucibleIndexingComplete(getRevisionCache().isInitialCrucibleIndexingComplete());

        getStatus().setIndexingUpToDate(initialIndexingComplete);
    }

    /**
     * Closes the connection before recreating the content index, stamps the current metadata
     * version, removes this repository from the cross-repository index and resets SCM metadata.
     * Start then restarts indexing at the metadata phase.
     */
    private void resetRepositoryMetadataIndex() {
        Logs.APP_LOG.info("[" + getName() + "] " + " Upgrading diff and content indexes");
        InternalRevisionCache<?> cache = getInternalRevisionCache();
        cache.getLuceneConnection().close();
        cache.getLuceneConnection().recreateIndex(LuceneIndexes.CONTENT);

        cache.setMetadataVersion(29L);

        CrossRepLuceneIndex crossRepLuceneIndex = getCrossRepLuceneIndex();
        crossRepLuceneIndex.deleteRepFromIndex(this.getName());

        resetScmMetaData();
    }

    private boolean isMetadataIndexObsolete() {
        long metadataVersion = getInternalRevisionCache().getMetadataVersion();
        // Version 0 is not treated as obsolete; any other value must match the one stamped by
        // start and resetRepositoryMetadataIndex.
        return metadataVersion != 0 && 29L != metadataVersion;
    }


    /**
     * Any failure is logged rather than thrown, and the steps after the failing one are skipped.
     */
    public void passivate() {
        try {
            indexConnection.close();
            dbh.close();
            this.dtcache.invalidate();
            getInternalRevisionCache().getStringTables().clearCaches();
        } catch (Throwable e) {
            Logs.APP_LOG.warn("problem passivating repository", e);
        }
    }

    /**
     * Before start, the size only takes effect when the handle is created; after that it is also
     * passed to the open handle.
     */
    void setDesiredInfDbCacheSize(long size) {
        this.desiredInfDbCacheSize = size;
        if (this.dbh != null) {
            this.dbh.setDesiredCacheSize(size);
        }
    }

    protected long getDesiredInfDbCacheSize() {
        return desiredInfDbCacheSize;
    }

    public DirTreeCache getDirTreeCache() {
        return dtcache;
    }

    private void onCacheUpdated() {
        // Once a stop is requested, cache updates no longer invalidate the tree cache, rewarm or
        // publish events.
        if (getStatus().isStopRequested()) return;
        this.dtcache.invalidate();
        WARMER.sendMessage(getName());

        indexingContext.getEventPublisher().publish(new RepositoryUpdatedEventImpl(getName()));
    }

    /**
     * Built on first use from the revision cache, so it needs start to have run.
     */
    public BucketGraph getBucketGraph() {
        if (this.bucketGraph == null) {
            this.bucketGraph = new BucketGraph(
                    getInternalRevisionCache().getInfDb(),
                    getName(),
                    getRevisionCache().isCaseSensitive(),
                    getInternalRevisionCache().getStringTables(),
                    getRevisionCache()
            );
        }

        return bucketGraph;
    }

    public LuceneConnection<CrossRepLuceneIndexes> getCrossRepLuceneConnection() {
        return getCrossRepLuceneIndex().getConnection();
    }

    public void forceClose() {
        // Ends any pause before closing. A database close failure is logged so the method still
        // completes.
        getStatus().finishPause();

        if (indexConnection != null) {
            indexConnection.close();
        }

        try {
            if (dbh != null) {
                dbh.close();
            }
        } catch (IOException e) {
            Logs.APP_LOG.error("Unable to close database", e);
        }
        Logs.APP_LOG.debug("Closed engine " + getName());
    }

    public abstract void requestStop();

    public void doReviewSlurp(boolean reindex) throws DbException {
        ReviewInfoDAO dao = new ReviewInfoDAO(
                DefaultReviewManager.get(), getInternalRevisionCache(), getName(), getStatus());
        boolean updated = dao.slurp(reindex);
        // The last-modified date changes only when the review slurp reports an update.
        if (updated) getRevisionCache().touchLastModifiedDate();
    }

    public void doLinecountReindex() throws DbException {
        getBucketGraph().reloadFromRevisionCache(getLinecountCalculator(), getStatus());
    }

    public LogicalPathMatcher getPathMatcher() {
        return new NullLogicalPathMatcher();
    }

    /**
     * Return a link to a specific revision object.
     */
    public abstract String getLink(RevInfoKey key);


    /**
     * The version of this repository, as stored on disk. This may actually be
     * larger than current maximum understood value, {@link RepositoryConfig#getSoftwareCacheVersion()}
     *
     * @return the version on disk
     */
    public int getDiskCacheVersion() {
        // props is only assigned in start, so the version checks need start to have reached that
        // point.
        return props.getVersion();
    }

    /**
     * @return true if this repository must be upgraded to work with the current system
     */
    public boolean isCacheUpgradeRequired() {
        // Only a strictly newer software version requires an upgrade; a newer disk version is
        // rejected by checkCacheVersion instead.
        return cfg.getSoftwareCacheVersion() > getDiskCacheVersion();
    }


    /**
     * Checks that the version of this repository can be supported
     *
     * @throws ConfigException if the version is incompatible
     */
    public void checkCacheVersion() throws ConfigException {
        int diskCacheVersion = getDiskCacheVersion();
        int softwareCacheVersion = cfg.getSoftwareCacheVersion();
        if (softwareCacheVersion < diskCacheVersion) {
            String message = "The repository version, " + diskCacheVersion + ", of repository " + this.getName() + " is newer than that currently supported, " + softwareCacheVersion;
            getStatus().setEngineError(message);
            throw new ConfigException(message);
        }
    }


    /**
     * Set up the revision cache etc.
     */
    protected abstract void doStart(long cacheSerial) throws IOException, DbException, ConfigException;

    public abstract RevisionCache<? extends ChangeSet> getRevisionCache();

    public abstract InternalRevisionCache<? extends ChangeSet> getInternalRevisionCache();

    /**
     * Override to request that the engine scans everything, even if logically it should be indexed.
     */
    public abstract void requestFullscan();

    /**
     * perform a slurp of the repository.
     * After a slurp completes the slurp done date is updated.
     *
     * @throws com.evbevex.fisheye.infinitydb.DbException
     *
     * @throws com.evbevex.fisheye.config.ConfigException
     *
     */
    public final void slurp() throws DbException, ConfigException {
        RepositoryStatus status = getStatus();

        status.setRefreshing(true);
        status.setActive(true);
        try {
            // Read before doSlurp so the review slurp decision reflects the state at the start of
            // this run.
            boolean doCruIncremental = !status.isInitialCrucibleIndexingComplete();
            doSlurp();
            if (isLicenseLimitReached()) {
                status.setEngineError("License limit reached, indexing stopped");
            }
            // Review data is picked up only under Crucible, while initial Crucible indexing is
            // unfinished, indexing has caught up, Hibernate is running and no stop is pending.
            if (AppConfig.isCrucible() && doCruIncremental && status.isIndexingUpToDate() &&
                    HibernateUtil.isRunning() && !status.isStopRequested()) {
                // pick up the latest review data since last scan
                doReviewSlurp(false);
            }

            if (status.isInitialIndexingComplete() && !status.isInitialCrucibleIndexingComplete()) {
                getRevisionCache().markInitialCrucibleIndexingComplete();
                status.setInitialCrucibleIndexingComplete(true);
            }
        } finally {
            // Runs even when the slurp throws; the active flag set above is left unchanged.
            status.setRefreshing(false);
            status.updateLastSlurpTime();
        }
    }

    protected abstract void doSlurp() throws DbException, ConfigException;


    /**
     * Get the poll period in milliseconds. 0 means poll disabled. This does not
     * preclude the use of {@link #requestFullscan()} to trigger a fullscan.
     *
     * @return the poll period, in millis
     */
    protected abstract long getPollPeriod();


    /**
     * Answer if we are behind by more than an hour past the poll period.
     *
     */
    public boolean isIndexBehindSchedule() {
        // Not behind while the initial slurp is pending, before the first slurp, or with polling
        // disabled.
        if (wantInitialSlurp() || getStatus().getLastSlurpTime() == null) {
            return false;
        }

        long pollPeriod = getPollPeriod();
        if (pollPeriod == 0L) {
            return false;
        }

        long sinceLastIndex = System.currentTimeMillis() - getStatus().getLastSlurpTime().getTime();
        // The allowed lag is one hour plus the poll period. With a 15-minute poll, more than 75
        // minutes since the last slurp counts as behind.
        long maxTimeOnSchedule = HOUR_IN_MILLIS + pollPeriod;
        boolean indexingBad = (sinceLastIndex > maxTimeOnSchedule);

        return indexingBad;
    }

    /**
     * Answer if we ought to do an initial slurp.
     * True if initial indexing is not complete, or if that can't be determined.
     *
     * @return true if initial indexing has not completed
     */
    public boolean wantInitialSlurp() {
        try {
            return !getRevisionCache().isInitialIndexingComplete();
        } catch (DbException e) {
            // A failed check counts as not indexed, so an initial slurp is attempted.
            Logs.APP_LOG.error("Error checking initial slurp done flag, assuming true", e);
            return true;
        }
    }

    /**
     * Rescan, Makes the repository refresh from the supplied starting point.
     *
     * @param revision    the revision to start from
     * @param displayUser the user name to attach to the cs objects
     * @return a string representing the start point
     */
    public abstract String rescan(String revision, String displayUser) throws UnsupportedOperationException, IllegalStateException, RepositoryClientException, DbException, LicensePolicyException;

    protected SearchManager createSearchManager() {
        return new SearchManager(createQueryEvaluator());
    }

    protected QueryEvaluator createQueryEvaluator() {
        return new BaseQueryEvaluator(this, createQueryBuilder());
    }

    protected QueryBuilder createQueryBuilder() {
        return new QueryBuilder(this);
    }

    public ChangesetStatsCalculator makeChangesetHistoryCalculator(ActivityItemSearchParams params) {
        return new ChangesetStatsCalculator(params);
    }

    public CommonIndexer getIndexer() {
        return indexer;
    }

    public String getDisplayRevision(String revision) {
        //By default user revision is same as internal revision
        return revision;
    }

    public abstract CommonRepositoryScanner getScanner();

    public CrossRepLuceneIndex getCrossRepLuceneIndex() {
        return indexingContext.getCrossRepLuceneIndex();
    }


    public void startPause(Exception cause) {
        // With the default NO_PAUSE the error is recorded and no pause starts; subclasses enable
        // pausing by returning a positive period.
        long pausePeriod = getPausePeriodMillis();
        if (pausePeriod > 0) {
            Logs.APP_LOG.error("Repository scanner paused.");
            indexingContext.getEventPublisher().publish(new RepositoryScanningPausedEventImpl(getName()));
            getStatus().setEngineError("Repository paused due to error", cause);
            // Wait and then try again
            long pauseEndTime = System.currentTimeMillis() + pausePeriod;
            getStatus().startPause(pauseEndTime);
        } else {
            getStatus().setEngineError("Repository index failed due to error", cause);
        }
    }

    public void finishPause() {
        Logs.APP_LOG.info("Repository " + getName() + " resuming from pause");
        // The error is cleared even when no pause was active; the resumed event is published only
        // when a pause actually ends.
        getStatus().setEngineError("");
        if (getStatus().isPaused()) {
            getStatus().finishPause();
            indexingContext.getEventPublisher().publish(new RepositoryScanningResumedEventImpl(getName()));
        }
    }

    protected long getPausePeriodMillis() {
        return NO_PAUSE;
    }

    public long getEffectivePollPeriod() {
        return getPollPeriod();
    }


    public abstract boolean isLicenseLimitReached();


    public abstract void init() throws DbException, ConfigException;

    protected abstract void resetScmMetaData();
}
