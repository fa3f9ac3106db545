/*
 * Connects a Git repository to the base repository engine through one GitContext built from the
 * repository config. Every GitCache this engine creates gets that same context, and the poll
 * period is read from the context's SCM config. ensureCorrectScmVersion asks the context for the
 * installed git version and rejects any version that compares lower than GIT_BASE_VERSION.
 * Revisions are shown as truncated hashes, links are always empty, and full scans are never run.
 */
package com.atlassian.fisheye.git;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.dvcs.DvcsUtils;
import com.atlassian.fisheye.git.client.GitContext;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.rep.BaseRepositoryEngine;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Version;

public class GitRepositoryEngine extends BaseRepositoryEngine<GitScanner, GitCache>
{

    /**
     * Lowest git version accepted; validateGitVersion compares against it with Version.compareTo.
     */
    public static final Version GIT_BASE_VERSION = new Version("1.6.6");

    private final GitContext context;

    public GitRepositoryEngine(RepositoryConfig config,
                               UpgradeManager upMan,
                               IndexingContext indexingContext)
    {
        super(config, upMan, indexingContext);
        // Built once per engine and kept for its lifetime; createCache passes it, and its name, to
        // each new cache.
        context = new GitContext(config);
    }

    protected GitScanner createScanner() throws DbException
    {
        return new GitScanner(this);
    }

    public GitContext getContext()
    {
        return context;
    }

    protected GitCache createCache(long cacheSerial)
    {
        return new GitCache(cacheSerial, getDiskCacheVersion(), context, context.getName(), getDatabaseHandle(), getIndexConnection(), getLicenseEnforcer(), getIndexingContext());
    }

    /**
     * Does nothing, so a full scan request from shared code has no effect on Git repositories.
     */
    public void requestFullscan()
    {
        // fullscans not required
    }

    protected long getPollPeriod()
    {
        return context.getScmConfig().getPollPeriod();
    }

    protected void ensureCorrectScmVersion() throws ConfigException
    {
        Version version = context.determineGitVersion();
        validateGitVersion(version);
    }

    public static void validateGitVersion(Version gitVersion) throws ConfigException
    {
        // Only a version that compares lower throws. A version equal to GIT_BASE_VERSION passes,
        // because compareTo returns 0 and the check needs a result below 0.
        if (gitVersion.compareTo(GIT_BASE_VERSION) < 0)
        {
            throw new ConfigException("You must use a git version of " + GIT_BASE_VERSION + " or later - you have " + gitVersion);
        }
    }

    @Override
    public String getDisplayRevision(String rev)
    {
        return DvcsUtils.truncateHash(rev);
    }

    @Override
    public long getEffectivePollPeriod()
    {
        long pollPeriod = super.getEffectivePollPeriod();
        // Replaces a zero period with 60000 only while the GIT_MANIFEST_UPGRADE scan property is
        // absent from the internal revision cache. Once that property is recorded, or when the
        // base period is non-zero, the base value is returned unchanged.
        if (!getInternalRevisionCache().hasScanProperty(CommonProperties.GIT_MANIFEST_UPGRADE.value) && pollPeriod == 0)
        {
            pollPeriod = 60000;
        }
        return pollPeriod;
    }

    @Override
    public String getLink(RevInfoKey revInfoKey)
    {
        // Always returns an empty string, whatever key is passed in.
        return "";
    }
}
