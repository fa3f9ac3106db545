package com.evbevex.fisheye.cvsrep;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.cvsrep.cache.CvsCache;
import com.evbevex.fisheye.cvsrep.cache.CvsScanner;
import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.BaseRepositoryEngine;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;

/**
 * Engine of a CVS repository, read straight from its folder of RCS files.
 */
public class CvsRepositoryEngine extends BaseRepositoryEngine<CvsScanner, CvsCache> {

    private final CvsScmConfig cvsConfig;
    private final CvsRepository repository;

    public CvsRepositoryEngine(RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        super(cfg, upgradeManager, indexingContext);
        cvsConfig = (CvsScmConfig) cfg.getScmConfig();
        repository = new CvsRepository(cfg.getName(), cvsConfig.getDir(), cvsConfig.getCharset());
    }

    @Override
    protected CvsCache createCache(long cacheSerial) {
        InfDbRevisionInfoCache revisions = new InfDbRevisionInfoCache(getName(), getDatabaseHandle(), getLicenseEnforcer());
        try {
            revisions.open();
        } catch (IOException e) {
            throw new IllegalStateException("Could not open the revision cache of " + getName(), e);
        } catch (DbException e) {
            throw new IllegalStateException("Could not open the revision cache of " + getName(), e);
        }
        return new CvsCache(cacheSerial, getDiskCacheVersion(), revisions, getIndexConnection(), repository, getCfg(),
                getIndexer(), getLicenseEnforcer(), getPathMatcher(), getIndexingContext(), getStatus());
    }

    @Override
    protected CvsScanner createScanner() throws DbException {
        return new CvsScanner(getCfg(), getInternalRevisionCache(), getIndexingContext(), getLinecountCalculator());
    }

    /**
     * The repository is read from disk, so only its folder needs to be there.
     */
    @Override
    protected void ensureCorrectScmVersion() throws ConfigException {
        cvsConfig.testConnection(getCfg());
    }

    @Override
    public void requestFullscan() {
        if (getScanner() != null) {
            getScanner().requestFullscan();
        } else {
            Logs.APP_LOG.debug("[" + getName() + "] full scan requested before the repository started");
        }
    }

    @Override
    protected long getPollPeriod() {
        return cvsConfig.getPollPeriod();
    }

    /**
     * CVS revisions have no web link of their own.
     */
    @Override
    public String getLink(RevInfoKey key) {
        return "";
    }
}
