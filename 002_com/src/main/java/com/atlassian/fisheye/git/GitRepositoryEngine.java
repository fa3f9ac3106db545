/*
 * Git-specific repository engine: plugs a single GitContext, built once from the repository
 * config, into the base engine's scanner, cache, polling and version checks. The scanner and the
 * cache both receive this same context, so they talk to the same git setup.
 * ensureCorrectScmVersion asks the context for the installed git version and rejects anything
 * older than GIT_BASE_VERSION.
 */
package com.atlassian.fisheye.git;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.atlassian.fisheye.git.client.GitContext;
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
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Version;

public class GitRepositoryEngine  extends BaseRepositoryEngine<GitScanner, GitCache> {
    private final GitContext context;
    public static final Version GIT_BASE_VERSION = new Version("1.6.6");

    public GitRepositoryEngine(RepositoryConfig gitConfig, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        super(gitConfig, upgradeManager, indexingContext);
        // The context is built in the constructor and never replaced, so every scanner and cache
        // created later shares it.
        context = new GitContext(gitConfig);
    }

    /**
     * A new scanner is assembled from the base engine's current config, indexer, path matcher,
     * indexing context and line-count calculator, plus the shared git context.
     */
    protected GitScanner createScanner() throws DbException {
        return new GitScanner(getCfg(), context, getIndexer(), getPathMatcher(), getIndexingContext(), getLinecountCalculator());
    }

    protected GitContext getContext() {
        return context;
    }

    @Override
    protected GitCache createCache(long cacheSerial, LuceneConnection<LuceneIndexes> indexes, InfinityDbHandle infData,
                                   LicenseEnforcer licenseEnforcer, CrossRepLuceneIndex crossRepoIndex) {
        return new GitCache(cacheSerial, getDiskCacheVersion(), context, context.getName(), infData, indexes, licenseEnforcer, crossRepoIndex);
    }

    @Override
    protected long getPollPeriod() {
        // The poll period comes from the git SCM config held by the context, not from the base
        // engine.
        return context.getScmConfig().getPollPeriod();
    }

    protected void ensureCorrectScmVersion() throws ConfigException {
        Version version = context.determineGitVersion();
        validateGitVersion(version);
    }

    /**
     * A version that compares below GIT_BASE_VERSION fails with a ConfigException naming both
     * versions; for example 1.6.5 is rejected and 1.6.6 itself passes, since only a negative
     * compareTo throws.
     */
    public static void validateGitVersion(Version gitVersion) throws ConfigException {
        if (gitVersion.compareTo(GIT_BASE_VERSION) < 0) {
            throw new ConfigException("You must use a git version of " + GIT_BASE_VERSION + " or later - you have " + gitVersion);
        }
    }

    public void requestFullscan() {
    }

    public String getDisplayRevision(String revision) {
        // Revisions are shown in the shortened form produced by DvcsUtils.truncateHash.
        return DvcsUtils.truncateHash(revision);
    }

    public String getLink(RevInfoKey revInfoKey) {
        return "";
    }
}
