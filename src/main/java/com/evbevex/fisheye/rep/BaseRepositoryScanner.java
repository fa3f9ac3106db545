/*
 * Abstract base for repository scanners that keeps the per-repository indexing helpers and drives
 * each ping. start must run first: it sets the cache, builds the RepositoryIndexer, settles the
 * indexing features and creates the DiffTextCache. Each ping then checks the cache, updates the
 * local clone and hands the result to the subclass's doSlurpTransaction. A license-limit flag is
 * shared between setLicensePolicyReached, clearLicensePolicyReached and isLicenseLimitReached, and
 * slurp failures are routed through handleSlurpException, which pauses the engine.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.crossrepo.BranchIndexer;
import com.evbevex.fisheye.crossrepo.PathIndexer;
import com.evbevex.fisheye.csindex.ChangesetIndexer;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.impl.CommonIndexer;

import java.util.concurrent.CancellationException;

/**
 * Base class for most common repository scanners. Provides lots of useful guts that subclasses get at.
 * Implement doSlurpTransaction, and integrate with BaseDirInfoCache
 *
 */
public abstract class BaseRepositoryScanner<C extends BaseDirInfoCache> extends CommonRepositoryScanner<C> {


    private final RepositoryEngine engine;
    private final ChangesetIndexer csIndexer = new ChangesetIndexer();
    private final CommonIndexer indexer;
    private final LogicalPathMatcher logicalPathMatcher;
    private boolean licenseLimitReached;
    /**
     * repositoryIndexer, features and diffTextCache stay null until start runs, so their getters
     * return null before that.
     */
    private RepositoryIndexer repositoryIndexer;
    private IndexingFeatures features;
    private DiffTextCache diffTextCache;
    /**
     * Read only while start settles the features, so setCrucibleOnly must be called before start
     * to have any effect.
     */
    private boolean crucibleOnly;

    protected BaseRepositoryScanner(BaseRepositoryEngine<? extends BaseRepositoryScanner<C>, C> engine) {
        super(engine.getCfg(), engine.getIndexingContext(), null);
        this.engine = engine;
        this.indexer = engine.getIndexer();
        this.logicalPathMatcher = engine.getPathMatcher();
        this.licenseLimitReached = false;
        this.repositoryIndexer = null;
        this.diffTextCache = null;
    }


    @Override
    public final void ping() throws DbException, ConfigException {
        try {
            // Check to see if the providing engine's cache has been initialized
            if (this.getCache() == null) {
                throw new IllegalStateException("Scanner's cache has not been initialized");
            }

            status.setMessage("Contacting repository.");

            // Logs the initial-scan message only when initial indexing is incomplete and the
            // status is not already active.
            if (!(status.isInitialIndexingComplete() || status.isActive())) {
                Logs.APP_LOG.info("[" + getRepoName() + "] starting initial scan of repository ");
            }
            boolean updateOccurred = updateLocalRepoClone();
            Logs.APP_LOG.info("processing " + getRepoName());
            long t0 = System.currentTimeMillis();
            doSlurpTransaction(updateOccurred);
            long t1 = System.currentTimeMillis();
            Logs.APP_LOG.info("done slurp for /" + getRepoName() + " time = " + (t1 - t0) + "ms");

        }
        finally {
            // Runs even when the slurp throws, so a failed ping never leaves the contact message
            // showing.
            status.setMessage("");
        }
    }


    /**
     * Called once per ping of this repository, after the local clone has been updated.
     *
     * @param updateOccurred whether updating the local repository clone changed anything
     * @throws com.evbevex.fisheye.config.ConfigException
     */
    protected abstract void doSlurpTransaction(boolean updateOccurred) throws ConfigException;

    /**
     * Returns true only for the first breach since the last clear: two calls in a row give true
     * and then false, and clearLicensePolicyReached makes the next call return true again.
     */
    protected boolean setLicensePolicyReached(LicensePolicyException lpe) {
        boolean limitBreached = false;
        if (!licenseLimitReached) {
            Logs.APP_LOG.warn("License limit reached", lpe);
            limitBreached = true;
        }
        licenseLimitReached = true;

        return limitBreached;
    }

    protected void clearLicensePolicyReached() {
        licenseLimitReached = false;
    }

    @Override
    public boolean isLicenseLimitReached() {
        return licenseLimitReached;
    }


    protected ChangesetIndexer getChangesetIndexer() {
        return csIndexer;
    }

    protected LogicalPathMatcher getPathMatcher() {
        return logicalPathMatcher;
    }

    protected DiffTextCache getDiffTextCache() {
        return diffTextCache;
    }

    protected RepositoryIndexer getRepositoryIndexer() {
        return repositoryIndexer;
    }

    protected CommonIndexer getIndexer() {
        return indexer;
    }

    public RepositoryConfig getRepositoryConfig() {
        return repositoryConfig;
    }

    public IndexingFeatures getFeatures() {
        return features;
    }

    /**
     * Stored features take precedence over the config, with a few exceptions. Diff storage can
     * only be switched off. LOC is taken from the config when the cache has no LOC scan property,
     * and is switched off when the config disables it. Each of these changes is stored and
     * committed at once.
     */
    private void determineIndexingFeatures() throws DbException, ConfigException {
        // Load the features from the repository's cache directory
        IndexingFeatures features = cache.loadIndexingFeatures();

        // If there are no stored features...
        if (null == features) {

            // Log if the repository was already indexed without stored features
            if (cache.isInitialIndexingComplete()) {
                Logs.APP_LOG.debug("Repository " + getRepoName() + " does not have an indexing configuration but has been indexed");
            }

            // Create the indexing features from the current repository config
            features = createIndexingFeatures();
            cache.storeIndexingFeatures(features);
            cache.commit();
        }
        else {

            /*
            Diffs are stored in the repository's index, but are now explicitly disabled.
            */
            if (features.isStoreDiffs() && !repositoryConfig.isStoreDiffs()) {
                features.setStoreDiffs(false);
                cache.storeIndexingFeatures(features);
                cache.commit();
            }

            if (!cache.hasScanProperty(CommonProperties.LOC_ENABLED.value)){
                features.setLocEnabled(repositoryConfig.isLocEnabled());
                cache.storeIndexingFeatures(features);
                cache.commit();
            }

            if (features.isLocEnabled() && !repositoryConfig.isLocEnabled()) {
                features.setLocEnabled(false);
                cache.storeIndexingFeatures(features);
                cache.commit();
            }


            // Validation runs only on stored features, after the adjustments above, so those
            // adjustments never cause a mismatch warning.
            validateIndexingFeatures(features);
        }

        // Applied in memory only and never stored, so the LOC setting in use always follows the
        // config and crucibleOnly, even when a stored value differs.
        features.setLocEnabled(!crucibleOnly&&repositoryConfig.isLocEnabled());

        // Establish the repository's indexing features
        this.features = features;
    }

    private void validateIndexingFeatures(IndexingFeatures features) throws ConfigException {

        // Create the indexing features from the current repository config
        IndexingFeatures desiredFeatures = createIndexingFeatures();

        // In crucibleOnly mode a mismatch stops start with a ConfigException; otherwise the stored
        // index features are kept and a warning is logged.
        if (!desiredFeatures.equals(features)) {

            //If in Crucible only mode, bail, no warnings
            if (crucibleOnly) {
                throw new ConfigException("Current repository index for \"" + getRepoName() + "\" is not compatible with your license, please re-index");
            }


            Logs.APP_LOG.warn("The repository index for \"" + getRepoName()
                    + "\" does not match the repository configuration - using configuration from current index");
        }
    }

    /**
     * Builds features from the config, with diff storage forced off in crucibleOnly mode.
     */
    private IndexingFeatures createIndexingFeatures() {
        IndexingFeatures features = new IndexingFeatures();
        initIndexingFeatures(features);
        if (crucibleOnly) {
            features.setStoreDiffs(false);
        }

        return features;

    }

    private void initIndexingFeatures(IndexingFeatures features) {

        features.setStoreDiffs(repositoryConfig.isStoreDiffs());
        features.setLocEnabled(repositoryConfig.isLocEnabled());
    }

    /**
     * Recurses up to the nearest existing ancestor or the root before creating anything, so
     * parents are created first: for /a/b/c with only /a present, it creates /a/b and then /a/b/c.
     */
    protected void createParentDir(Path d) throws DbException {
        if (!cache.existsDir(d)) {
            if (!d.isRoot()) createParentDir(d.getParent());
            cache.createDir(d);
        }
    }

    /**
     * The order matters: cache is assigned before the RepositoryIndexer takes its Lucene
     * connection and before the features are read from it, and the DiffTextCache is built only
     * after features decide whether diffs are stored.
     */
    public void start(C newCache) throws DbException, ConfigException {
        AppConfig.getTempDir().mkdirs();
        cache = newCache;
        this.repositoryIndexer = new RepositoryIndexer(indexer, cache.getLuceneConnection(),getRepositoryConfig());
        determineIndexingFeatures();

        cache.setFeatures(features);

        diffTextCache = new DiffTextCache(repositoryConfig.getName(), features.isStoreDiffs());
    }

    /**
     * Every exception pauses the engine, but only a ConfigException is rethrown; any other
     * exception is swallowed after logging and pausing.
     */
    protected void handleSlurpException(Exception e) throws ConfigException {
        Logs.APP_LOG.error("Problem processing revisions from repo " + getRepoName() + " due to " + e.getClass() + " - " + e.getMessage(), e);
        engine.startPause(e);
        if (e instanceof ConfigException) {
            throw ((ConfigException)e);
        }
    }

    /**
     * Ends the pause once its end time has passed; remaining at zero already counts as finished.
     */
    protected void updatePauseStatus() {
        if (status.isPaused()) {
            long remaining = status.getPauseEndTime() - System.currentTimeMillis();
            if (remaining <= 0) {
                engine.finishPause();
            }
        }
    }

    public void setCrucibleOnly(boolean crucibleOnly) {
        this.crucibleOnly = crucibleOnly;
    }




    protected abstract void validateRepository() throws ConfigException;

    protected abstract boolean updateLocalRepoClone() throws ConfigException;

    public abstract void stop();




    public abstract String updateRevisions(String from, String to) throws RepositoryClientException, DbException, LicensePolicyException;




    /**
     * Listeners are notified only when the cache has an event multicaster.
     */
    protected void notifyUpdate() {
        if (getCache().getEventMulticaster()!=null) {
            getCache().getEventMulticaster().cacheUpdated();
        }
    }

    /**
     * Walks the cause chain starting at e itself: a RuntimeException wrapping a
     * CancellationException returns true, and a chain that ends in null without a
     * StopRequestedException or CancellationException returns false.
     */
    public boolean isUserInitiatedException(Exception e) {
        Throwable cause = e;
        while (!(cause instanceof StopRequestedException || cause instanceof CancellationException)) {
            cause = cause.getCause();
            if (cause == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both cross-repository indexers come from the shared indexing context, not from this scanner.
     */
    protected PathIndexer getPathCrossRepoIndexer() {
        return indexingContext.getPathCrossRepoIndexer();
    }

    protected BranchIndexer getBranchCrossRepoIndexer() {
        return indexingContext.getBranchCrossRepoIndexer();
    }

    protected RepositoryEngine getEngine() {
        return engine;
    }
}
