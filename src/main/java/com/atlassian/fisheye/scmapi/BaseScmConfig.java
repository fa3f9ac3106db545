package com.atlassian.fisheye.scmapi;

import com.atlassian.fisheye.pipeline.ChangeSetEntry;
import com.atlassian.fisheye.pipeline.ChangeSetProcessor;
import com.atlassian.fisheye.pipeline.PipelinePhase;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.IntervalUtils;

public abstract class BaseScmConfig implements ScmConfig {
    // non-null if there was a problem with the configuration
    private ConfigException configException;

    /** Poll period used when neither the repository nor the repository defaults set one: one minute. */
    private static final long DEFAULT_POLL_PERIOD = 60L * 1000;

    /** For the pipeline phases of repository types that do no work in the pipeline: every entry is done at once. */
    private static final ChangeSetProcessor NO_WORK_PROCESSOR = new ChangeSetProcessor() {
        public boolean processChangesetEntry(RepositoryHandle handle, ChangeSetEntry entry) {
            return true;
        }
    };

    private final int softwareCacheVersion;
    private final RootConfig rootConfig;

    /** The repository defaults of config.xml (the repository-defaults element), which a repository's own settings override. */
    protected final RepositoryDefaultsType defaults;

    protected BaseScmConfig(int softwareCacheVersion, RootConfig rootConfig) {
        this.softwareCacheVersion = softwareCacheVersion;
        this.rootConfig = rootConfig;
        this.defaults = rootConfig.getConfig().getRepositoryDefaults();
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

    /**
     * The poll period of the repository defaults, in milliseconds; one minute when they set none.
     */
    protected long getDefaultPollPeriod() {
        String period = (defaults != null && defaults.isSetUpdater())
                ? defaults.getUpdater().getPolled().getPollPeriod()
                : null;
        return IntervalUtils.convertStringToLongOrNever(period, DEFAULT_POLL_PERIOD);
    }

    /**
     * Re-reads the update (polling) settings after the repository defaults changed. Types whose
     * update settings are fixed when the config is built keep them.
     */
    public void reloadUpdateSettings() {
    }

    public ChangeSetProcessor getProcessorForPhase(PipelinePhase phase) {
        return NO_WORK_PROCESSOR;
    }

}
