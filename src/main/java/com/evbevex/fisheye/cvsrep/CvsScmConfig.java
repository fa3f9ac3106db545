package com.evbevex.fisheye.cvsrep;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.scmapi.BaseScmConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.CvsUpdaterType;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.util.IntervalUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Settings of a CVS repository: the repository folder read directly, the charset of its files,
 * and the CVSROOT/history file that tells of changes between full scans.
 */
public class CvsScmConfig extends BaseScmConfig {

    public static final int CACHE_VERSION = 1;
    public static final Charset DEFAULT_CVS_ENCODING = Charset.defaultCharset();

    private static final long DEFAULT_POLL_PERIOD = 60L * 1000;
    /** A full scan of the repository folder once a day, unless set otherwise. */
    private static final long DEFAULT_FULL_SCAN_PERIOD = 24L * 60 * 60 * 1000;

    private final String name;
    private final File dir;
    private Charset charset = DEFAULT_CVS_ENCODING;
    private File historyFile;
    private String historyStripPrefix;
    private long fullScanPeriod = DEFAULT_FULL_SCAN_PERIOD;
    private final long pollPeriod;

    public CvsScmConfig(String name, RootConfig rootConfig, CvsRepType cvsConfig) {
        super(CACHE_VERSION, rootConfig);
        this.name = name;
        this.dir = new File(cvsConfig.getDir());
        if (cvsConfig.isSetCharset()) {
            try {
                charset = Charset.forName(cvsConfig.getCharset());
            } catch (IllegalCharsetNameException e) {
                setConfigException(new ConfigException("Not a valid encoding name: '" + cvsConfig.getCharset() + "'", e));
            } catch (UnsupportedCharsetException e) {
                setConfigException(new ConfigException("Not a valid encoding name: '" + cvsConfig.getCharset() + "'", e));
            }
        }
        // the repository's own poll period wins over the defaults; one minute when neither sets one
        String period = null;
        if (cvsConfig.isSetUpdater() && cvsConfig.getUpdater().isSetPollPeriod()) {
            period = cvsConfig.getUpdater().getPollPeriod();
        } else if (defaults != null && defaults.isSetUpdater()) {
            period = defaults.getUpdater().getPolled().getPollPeriod();
        }
        pollPeriod = IntervalUtils.convertStringToLongOrNever(period, DEFAULT_POLL_PERIOD);
        if (cvsConfig.isSetUpdater() && cvsConfig.getUpdater().isSetHistoryfile()) {
            CvsUpdaterType.Historyfile history = cvsConfig.getUpdater().getHistoryfile();
            historyFile = new File(history.getFile());
            historyStripPrefix = history.isSetStripPrefix() ? history.getStripPrefix() : null;
            if (history.isSetFullScanPeriod()) {
                fullScanPeriod = IntervalUtils.convertStringToLongOrNever(history.getFullScanPeriod(), DEFAULT_FULL_SCAN_PERIOD);
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * The repository folder (a module folder of a CVS repository, or its root).
     */
    public File getDir() {
        return dir;
    }

    public Charset getCharset() {
        return charset;
    }

    /**
     * CVS's history file, or null when changes are found by scanning only.
     */
    public File getHistoryFile() {
        return historyFile;
    }

    /**
     * The start of the history file's paths that is not part of this repository's paths.
     */
    public String getHistoryStripPrefix() {
        return historyStripPrefix;
    }

    /**
     * How often the whole folder is scanned, in milliseconds.
     */
    public long getFullScanPeriod() {
        return fullScanPeriod;
    }

    /**
     * How often the repository is looked at for changes, in milliseconds.
     */
    public long getPollPeriod() {
        return pollPeriod;
    }

    public RepositoryEngine createRepositoryEngine(RepositoryConfig repConfig, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        return new CvsRepositoryEngine(repConfig, upgradeManager, indexingContext);
    }

    /**
     * The folder must exist and be readable.
     */
    public void testConnection(RepositoryConfig repConfig) throws ConfigException {
        if (!dir.isDirectory()) {
            throw new ConfigException("The CVS repository folder " + dir + " does not exist or is not a folder");
        }
        if (!dir.canRead()) {
            throw new ConfigException("The CVS repository folder " + dir + " cannot be read");
        }
    }

    public ScmType getRepositoryType() {
        return ScmType.CVS;
    }
}
