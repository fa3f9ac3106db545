/*
 * Mercurial repository engine that wires scanning, caching and line counting to one HgContext
 * built from the repository config. The context supplies the repository name, hg version and poll
 * period, and is handed to the cache it creates. Before use, the installed hg version is checked
 * against a minimum of 1.5.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.atlassian.fisheye.hg.client.HgContext;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.rep.BaseRepositoryEngine;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Version;

public class HgRepositoryEngine extends BaseRepositoryEngine<HgScanner, HgCache>
{
    /**
     * Lower bound for the installed hg version, checked by validateHgVersion.
     */
    private static final Version MINIMAL_HG_VERSION = new Version("1.5");

    private final HgContext context;


    public HgRepositoryEngine(RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext indexingContext)
    {
        super(cfg, upgradeManager, indexingContext);
        context = new HgContext(cfg);
    }

    protected HgScanner createScanner() throws DbException
    {
        return new HgScanner(this);
    }

    protected HgCache createCache(long cacheSerial)
    {
        return new HgCache(cacheSerial, getDiskCacheVersion(), context, context.getName(), getDatabaseHandle(),
                getIndexConnection(), getLicenseEnforcer(), getIndexingContext());
    }

    protected void ensureCorrectScmVersion() throws ConfigException
    {
        Version hgVersion = context.determineHgVersion();
        validateHgVersion(hgVersion);
    }

    /**
     * Any version that compares below the minimum is rejected with a ConfigException naming both
     * the required and the found version.
     */
    public static void validateHgVersion(Version hgVersion) throws ConfigException
    {
        if (hgVersion.compareTo(MINIMAL_HG_VERSION) < 0)
            throw new ConfigException("You must use a hg version of " + MINIMAL_HG_VERSION +
                    " or later - you have " + hgVersion);
    }


    /**
     * Shows commit hashes in their shortened form.
     */
    public String getDisplayRevision(String revision)
    {
        return DvcsUtils.truncateHash(revision);
    }

    protected LinecountCalculator initLinecountCalculator()
    {
        return new HgLinecountCalculator(this);
    }


    public String getLink(RevInfoKey revInfoKey)
    {
        return "";
    }

    public void requestFullscan()
    {

    }

    protected long getPollPeriod()
    {
        return context.getScmConfig().getPollPeriod();
    }

    public HgContext getContext()
    {
        return context;
    }
}
