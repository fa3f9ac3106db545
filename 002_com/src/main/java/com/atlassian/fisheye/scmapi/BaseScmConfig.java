package com.atlassian.fisheye.scmapi;

import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositorySystemType;
import com.evbevex.fisheye.logging.Logs;

public abstract class BaseScmConfig implements ScmConfig {
    // non-null if there was a problem with the configuration
    private ConfigException configException;

    private final int softwareCacheVersion;
    private final RootConfig rootConfig;
    private final RepositorySystemType scmConfig;
    private final String name;

    protected BaseScmConfig(int softwareCacheVersion, String name,
            RootConfig rootConfig, RepositorySystemType scmConfig) {
        this.softwareCacheVersion = softwareCacheVersion;
        this.name = name;
        this.rootConfig = rootConfig;
        this.scmConfig = scmConfig;
    }

    public ConfigException getConfigException() {
        return configException;
    }

    protected void setConfigException(String s) {
        setConfigException(new ConfigException(s));
    }

    /**
     * Only the first exception is kept, so getConfigException reports the earliest problem. Later
     * ones are logged and dropped until resetConfigException clears the slot.
     */
    protected void setConfigException(ConfigException e) {
        if (configException == null) {
            configException = e;
        } else {
            Logs.APP_LOG.error("Configuration Exception", e);
        }
    }

    /**
     * Clears the stored problem so the next setConfigException call is recorded again.
     */
    protected void resetConfigException() {
        configException = null;
    }

    public int getSoftwareCacheVersion() {
        return softwareCacheVersion;
    }

    public RootConfig getRootConfig() {
        return rootConfig;
    }

}
