/*
 * Connects hg repositories to the base repository engine. It creates one HgContext from the
 * repository config and passes it to both the scanner and the cache it builds, so both use the
 * same hg settings. It refuses hg versions older than 1.5, shortens revisions for display and
 * takes its poll period from the hg settings.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.hg.client.HgContext;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.BaseRepositoryEngine;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Version;

public class HgRepositoryEngine extends BaseRepositoryEngine<HgScanner, HgCache> {
    private static final Version MINIMAL_HG_VERSION = new Version("1.5");

    private final HgContext context;

    public HgRepositoryEngine(RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        super(cfg, upgradeManager, indexingContext);
        // Built once per engine and shared by every scanner and cache it creates.
        context = new HgContext(cfg);
    }

    @Override
    protected HgScanner createScanner() throws DbException {
        return new HgScanner(getCfg(), getIndexingContext(), getIndexer(), getPathMatcher(), context, getLinecountCalculator());
    }

    @Override
    protected HgCache createCache(long cacheSerial, LuceneConnection<LuceneIndexes> indexConnection, InfinityDbHandle dbh, LicenseEnforcer licenseEnforcer, CrossRepLuceneIndex crossRepLuceneIndex) {
        // The cache's repository name is taken from the context rather than passed in separately.
        return new HgCache(cacheSerial, getDiskCacheVersion(), context, context.getName(), dbh, indexConnection, licenseEnforcer, crossRepLuceneIndex);
    }


    @Override
    protected void ensureCorrectScmVersion() throws ConfigException {
        final Version hgVersion = context.determineHgVersion();
        validateHgVersion(hgVersion);
    }

    public static void validateHgVersion(Version hgVersion) throws ConfigException {
        // Only versions strictly below 1.5 fail, so 1.5 itself is accepted.
        if (hgVersion.compareTo(MINIMAL_HG_VERSION) < 0) {
            throw new ConfigException("You must use a hg version of " + MINIMAL_HG_VERSION + " or later - you have " + hgVersion);
        }
    }

    @Override
    public String getDisplayRevision(String revision) {
        return HgUtils.getCommitDisplayString(revision);
    }

    @Override
    protected LinecountCalculator initLinecountCalculator() {
        return new HgLinecountCalculator(this);
    }

    @Override
    public String getLink(RevInfoKey revInfoKey) {
        // hg revisions get no link, so callers receive an empty string.
        return "";
    }

    /**
     * hg needs no full-scan trigger here, so the request is ignored.
     */
    @Override
    public void requestFullscan() {
        // nothing for hg
    }

    @Override
    protected long getPollPeriod() {
        return context.getScmConfig().getPollPeriod();
    }

}
