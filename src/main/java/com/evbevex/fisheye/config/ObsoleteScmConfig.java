package com.evbevex.fisheye.config;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.pipeline.ChangeSetProcessor;
import com.atlassian.fisheye.pipeline.PipelinePhase;
import com.atlassian.fisheye.scmapi.ScmConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config1.RepositorySystemType;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryEngine;

/**
 * The settings of a repository of a kind that is no longer supported. Such a repository is kept
 * in the configuration but disabled; it cannot be started or tested, and its configuration reports
 * why.
 */
public class ObsoleteScmConfig implements ScmConfig {

    private final ScmType type;

    /**
     * @param scmConfig the repository's settings for that kind, which are kept as they are
     */
    public ObsoleteScmConfig(RepositorySystemType scmConfig, ScmType type) {
        this.type = type;
    }

    public RepositoryEngine createRepositoryEngine(RepositoryConfig repConfig, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        throw new IllegalStateException(getConfigException().getMessage());
    }

    public void testConnection(RepositoryConfig repConfig) throws ConfigException {
        throw getConfigException();
    }

    public ScmType getRepositoryType() {
        return type;
    }

    public ConfigException getConfigException() {
        return new ConfigException(type.fullName + " repositories are no longer supported.");
    }

    public int getSoftwareCacheVersion() {
        return 0;
    }

    public ChangeSetProcessor getProcessorForPhase(PipelinePhase phase) {
        throw new IllegalStateException(getConfigException().getMessage());
    }
}
