package com.evbevex.fisheye.rep;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.cache.InternalRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;

import java.io.IOException;

/**
 * Engine of the repository types whose scanning is done by a {@link LifecycleRepositoryScanner}
 * working on a {@link BaseDirInfoCache}: the engine creates the cache and the scanner when it
 * starts and hands its scans to the scanner.
 */
public abstract class BaseRepositoryEngine<S extends LifecycleRepositoryScanner<C>, C extends BaseDirInfoCache>
        extends RepositoryEngine {

    private C cache;
    private S scanner;

    protected BaseRepositoryEngine(RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        super(cfg, upgradeManager, indexingContext);
    }

    protected abstract S createScanner() throws DbException;

    protected abstract C createCache(long cacheSerial);

    /**
     * Checks that the SCM client installed is one this engine works with.
     */
    protected abstract void ensureCorrectScmVersion() throws ConfigException;

    @Override
    public void init() throws DbException, ConfigException {
        ensureCorrectScmVersion();
    }

    @Override
    protected void doStart(long cacheSerial) throws IOException, DbException, ConfigException {
        cache = createCache(cacheSerial);
        scanner = createScanner();
        scanner.setCrucibleOnly(getIndexingContext().isCrucibleOnly());
        scanner.start(cache);
    }

    @Override
    protected void doSlurp() throws DbException, ConfigException {
        scanner.ping();
    }

    @Override
    public void requestStop() {
        if (scanner != null) {
            scanner.stop();
        }
    }

    @Override
    public String rescan(String revision, String displayUser)
            throws UnsupportedOperationException, IllegalStateException, RepositoryClientException, DbException, LicensePolicyException {
        if (scanner == null) {
            throw new IllegalStateException("Repository " + getName() + " is not started");
        }
        return scanner.updateRevisions(revision, revision);
    }

    @Override
    public RevisionCache<? extends ChangeSet> getRevisionCache() {
        return cache;
    }

    @Override
    public C getInternalRevisionCache() {
        return cache;
    }

    @Override
    public S getScanner() {
        return scanner;
    }

    @Override
    public boolean isLicenseLimitReached() {
        return scanner != null && scanner.isLicenseLimitReached();
    }

    /**
     * The scanner forgets its metadata and content indexing progress, so it indexes every
     * changeset again.
     */
    @Override
    protected void resetScmMetaData() {
        if (scanner != null) {
            scanner.resetScmMetaData();
        }
    }
}
