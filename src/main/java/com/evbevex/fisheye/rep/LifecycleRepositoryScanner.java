package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;

/**
 * A scanner whose scan runs in three phases: process the new revisions, index their metadata,
 * index their content. The phase reached is kept in the cache (each phase sets the next one when
 * it completes), so a scan that stops half way carries on from there the next time.
 */
public abstract class LifecycleRepositoryScanner<C extends BaseDirInfoCache> extends BaseRepositoryScanner<C> {

    protected LifecycleRepositoryScanner(BaseRepositoryEngine<? extends BaseRepositoryScanner<C>, C> engine) {
        super(engine);
    }

    /**
     * @return whether anything changed
     */
    protected abstract boolean processRevisions() throws DbException, RepositoryClientException, ConfigException;

    /**
     * @return whether anything was indexed
     */
    protected abstract boolean processMetadata() throws DbException;

    /**
     * @return whether anything was indexed
     */
    protected abstract boolean processContent() throws DbException, IOException, RepositoryClientException;

    /**
     * Clears what the scanner keeps of its metadata and content indexing progress, so both run
     * again over every changeset (after the repository's metadata index was reset).
     */
    protected abstract void resetScmMetaData();

    protected boolean isStopRequested() {
        return status.isStopRequested();
    }

    @Override
    protected void doSlurpTransaction(boolean updateOccurred) throws ConfigException {
        updatePauseStatus();
        if (status.isPaused()) {
            return;
        }
        try {
            slurpRepository(updateOccurred);
        } catch (Exception e) {
            if (isUserInitiatedException(e)) {
                Logs.APP_LOG.info("Scan of " + getRepoName() + " stopped");
                getCache().rollback();
                return;
            }
            getCache().rollback();
            handleSlurpException(e);
        }
    }

    /**
     * Runs the phases of one scan, from the phase the cache is at.
     *
     * @param priorUpdateOccurred whether updating the local clone already changed something
     */
    protected void slurpRepository(boolean priorUpdateOccurred) throws DbException, ConfigException, IOException, RepositoryClientException {
        boolean updated = priorUpdateOccurred;
        C cache = getCache();
        if (!isStopRequested() && cache.getIndexingPhase() == IndexingState.PROCESSING_REVISIONS) {
            status.setMessage("Processing revisions");
            updated |= processRevisions();
        }
        if (!isStopRequested() && cache.getIndexingPhase() == IndexingState.INDEXING_METADATA) {
            status.setMessage("Indexing metadata");
            updated |= processMetadata();
        }
        if (!isStopRequested() && cache.getIndexingPhase() == IndexingState.INDEXING_CONTENT) {
            status.setMessage("Indexing content");
            updated |= processContent();
        }
        if (!isStopRequested() && cache.getIndexingPhase() == IndexingState.PROCESSING_REVISIONS) {
            // a whole scan is done: the line-count graphs take in its revisions, the index is up to date
            if (cache.isLocEnabled()) {
                getEngine().getLinecountCalculator().calcBlame();
            }
            cache.updateLastScanTime();
            cache.commit();
            status.setInitialScanningComplete(true);
            status.setInitialIndexingComplete(true);
            status.setIndexingUpToDate(true);
        }
        if (updated) {
            cache.touchLastModifiedDate();
            cache.commit();
            notifyUpdate();
        }
    }
}
