/*
 * Runs a CVS repository inside the repository engine framework. The constructor builds a
 * CvsRepository from the CVS settings, init checks that the folder is there and readable, and
 * doStart creates the cache and the scanner. doSlurp then lets the scanner walk the repository and
 * marks indexing as complete. The cache and scanner stay null until doStart, so the getters can
 * return null before then; isLicenseLimitReached, resetScmMetaData and requestFullscan check for
 * this. doSlurp uses both without a check, so it needs doStart to have run first.
 */
package com.evbevex.fisheye.cvsrep;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.cvsrep.cache.CvsCache;
import com.evbevex.fisheye.cvsrep.cache.CvsScanner;
import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;

/**
 * Engine of a CVS repository, read straight from its folder of RCS files.
 */
public class CvsRepositoryEngine extends RepositoryEngine {

    private final CvsScmConfig cvsConfig;
    private final CvsRepository repository;
    private CvsCache cache;
    private CvsScanner scanner;

    public CvsRepositoryEngine(RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        super(cfg, upgradeManager, indexingContext);
        // The cast requires the repository's SCM config to be a CvsScmConfig. Any other type
        // throws ClassCastException here.
        cvsConfig = (CvsScmConfig) cfg.getScmConfig();
        repository = new CvsRepository(cfg.getName(), cvsConfig.getDir(), cvsConfig.getCharset());
    }

    @Override
    public void init() throws DbException, ConfigException {
        ensureCorrectScmVersion();
    }

    @Override
    protected void doStart(long cacheSerial) throws IOException, DbException, ConfigException {
        // The cache must be built first, because createScanner reads it through
        // getInternalRevisionCache. Swapping these lines would give the scanner a null cache.
        cache = createCache(cacheSerial);
        scanner = createScanner();
    }

    @Override
    protected void doSlurp() throws DbException, ConfigException {
        scanner.ping();
        // If a stop was requested during the ping, the scan may be partial. The scan time, the
        // commit and the status flags are then left as they were, so a partial scan is never
        // recorded as up to date.
        if (!getStatus().isStopRequested()) {
            // a whole ping is done: the index is up to date
            cache.updateLastScanTime();
            cache.commit();
            getStatus().setInitialScanningComplete(true);
            getStatus().setInitialIndexingComplete(true);
            getStatus().setIndexingUpToDate(true);
        }
    }

    /**
     * The scanner checks the status for a stop request between its steps.
     */
    @Override
    public void requestStop() {
    }

    @Override
    public String rescan(String revision, String displayUser)
            throws UnsupportedOperationException, IllegalStateException, RepositoryClientException, DbException, LicensePolicyException {
        throw new UnsupportedOperationException("CVS repositories are rescanned in full; single revisions cannot be rescanned");
    }

    @Override
    public RevisionCache<? extends ChangeSet> getRevisionCache() {
        return cache;
    }

    @Override
    public CvsCache getInternalRevisionCache() {
        return cache;
    }

    @Override
    public CvsScanner getScanner() {
        return scanner;
    }

    @Override
    public boolean isLicenseLimitReached() {
        // This gives false before doStart has created the scanner.
        return scanner != null && scanner.isLicenseLimitReached();
    }

    @Override
    protected void resetScmMetaData() {
        // Before doStart there is no scanner, so the call does nothing.
        if (scanner != null) {
            scanner.resetScmMetaData();
        }
    }

    private CvsCache createCache(long cacheSerial) {
        InfDbRevisionInfoCache revisions = new InfDbRevisionInfoCache(getName(), getDatabaseHandle(), getLicenseEnforcer());
        try {
            // Open failures are rethrown as IllegalStateException, so doStart raises them
            // unchecked and not as its declared IOException or DbException.
            revisions.open();
        } catch (IOException e) {
            throw new IllegalStateException("Could not open the revision cache of " + getName(), e);
        } catch (DbException e) {
            throw new IllegalStateException("Could not open the revision cache of " + getName(), e);
        }
        return new CvsCache(cacheSerial, getDiskCacheVersion(), revisions, getIndexConnection(), repository, getCfg(),
                getIndexer(), getLicenseEnforcer(), getPathMatcher(), getIndexingContext(), getStatus());
    }

    private CvsScanner createScanner() throws DbException {
        return new CvsScanner(getCfg(), getInternalRevisionCache(), getIndexingContext(), getLinecountCalculator());
    }

    /**
     * The repository is read from disk, so only its folder needs to be there.
     */
    private void ensureCorrectScmVersion() throws ConfigException {
        cvsConfig.testConnection(getCfg());
    }

    @Override
    public void requestFullscan() {
        // A full scan asked for before start is only logged, not queued, so it is lost.
        if (getScanner() != null) {
            getScanner().requestFullscan();
        } else {
            Logs.APP_LOG.debug("[" + getName() + "] full scan requested before the repository started");
        }
    }

    @Override
    protected long getPollPeriod() {
        // The value comes from the repository's updater setting, or else from the defaults, or
        // else one minute.
        return cvsConfig.getPollPeriod();
    }

    /**
     * CVS revisions have no web link of their own.
     */
    @Override
    public String getLink(RevInfoKey key) {
        // An empty string stands for "no link".
        return "";
    }
}
