/*
 * Adapts a Perforce repository to the generic repository engine. The constructor reads the
 * Perforce settings from the repository configuration and matches the allow rules' case
 * sensitivity to them. It then builds one P4RepositoryInfo, which the cache's client factory, the
 * query builder and the link text all share. The base engine calls createScanner and createCache
 * as factory hooks. The cache receives a client factory whose throttle follows the configured
 * operations-per-second limit.
 */
package com.evbevex.fisheye.perforce;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.perforce.client.P4ClientFactory;
import com.evbevex.fisheye.perforce.search.P4QueryBuilder;
import com.evbevex.fisheye.rep.BaseRepositoryEngine;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.QueryBuilder;
import com.evbevex.fisheye.util.Throttle;

public class P4RepositoryEngine extends BaseRepositoryEngine<P4Scanner, P4Cache> {
    private final P4ScmConfig p4Config;
    private final P4RepositoryInfo repoInfo;

    public P4RepositoryEngine(RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext context) {
        super(cfg, upgradeManager, context);
        // The cast requires that the repository's SCM configuration is a P4ScmConfig; any other
        // type fails here with a ClassCastException.
        p4Config = (P4ScmConfig) cfg.getScmConfig();

        // match the allow rules' case sensitivity to the repository's
        cfg.getAllowRules().setCaseSensitive(p4Config.isCaseSensitive());

        repoInfo = new P4RepositoryInfo(getCfg());
    }

    public P4RepositoryInfo getRepositoryInfo() {
        return repoInfo;
    }

    protected P4Scanner createScanner() throws DbException {
        P4Scanner scanner = new P4Scanner(this);
        // The block size comes from configuration, and P4ScmConfig falls back to 200 when none is
        // set.
        scanner.setCommitBlockSize(p4Config.getBlocksize());
        return scanner;
    }

    protected P4Cache createCache(long serial) {
        NetworkRepositorySettings netSettings = p4Config.getNetworkSettings();
        float cps = netSettings.getCps();

        Throttle throttle = new Throttle();
        // A limit of zero or less leaves the throttle at its default; P4ScmConfig supplies 0 when
        // no cps is configured.
        if (cps > 0) {
            throttle.setOperationsPerSecond(cps);
        }

        P4ClientFactory p4ClientFactory = new P4ClientFactory(repoInfo, throttle, getStatus());
        return new P4Cache(serial,
                getDiskCacheVersion(),
                repoInfo,
                getIndexConnection(),
                getDatabaseHandle(),
                getLicenseEnforcer(),
                getIndexingContext(),
                p4ClientFactory);
    }

    protected void ensureCorrectScmVersion() throws ConfigException {
    }

    public void requestFullscan() {
        // we don't currently
    }


    protected long getPausePeriodMillis() {
        // 120000 ms is two minutes.
        return 120000;
    }

    protected long getPollPeriod() {
        return p4Config.getNetworkSettings().getPollPeriod();
    }

    protected QueryBuilder createQueryBuilder() {
        return new P4QueryBuilder(this);
    }

    public String getLink(RevInfoKey revInfo) {
        // The revision must be numeric, otherwise Long.valueOf throws NumberFormatException; for
        // server host and port 1666 with revision 42 the result is "p4 -p host:1666 filelog
        // <server path>@42".
        long rev = Long.valueOf(revInfo.getRev());
        return "p4 -p " + repoInfo.getServer() + ":" + repoInfo.getPort() +
                " filelog " + repoInfo.getServerPath(revInfo.getPath(), rev) + "@" + rev;
    }

    /**
     * Returns the same instance as getRepositoryInfo.
     */
    public P4RepositoryInfo getRepoInfo() {
        return repoInfo;
    }
}
