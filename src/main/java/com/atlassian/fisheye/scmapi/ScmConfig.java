package com.atlassian.fisheye.scmapi;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.pipeline.ChangeSetProcessor;
import com.atlassian.fisheye.pipeline.PipelinePhase;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryEngine;

/**
 * Each SCM type supplies one. It creates the engine for a repository and can test that
 * repository's connection.
 */
public interface ScmConfig {
    RepositoryEngine createRepositoryEngine(RepositoryConfig repConfig, UpgradeManager upgradeManager, IndexingContext indexingContext);
    void testConnection(RepositoryConfig repConfig) throws ConfigException;

    ScmType getRepositoryType();

    /**
     * @return non-null if there's a configuration exception
     */
    ConfigException getConfigException();

    /**
     * @return software cache version
     */
    int getSoftwareCacheVersion();

    /**
     * @return what this repository type does with a change set in the given phase of the change set pipeline
     */
    ChangeSetProcessor getProcessorForPhase(PipelinePhase phase);
}
