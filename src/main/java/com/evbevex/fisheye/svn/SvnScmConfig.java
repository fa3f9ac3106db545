/*
 * Reads the <svn> repository element once in the constructor and turns it into typed settings:
 * URL, path, block size, charset, access key, symbolic path matcher, network settings, start
 * revision, import mode, command timeout and follow-base flag. Problems such as an unknown
 * charset, a rejected symbolic configuration, an unparsable timeout or a failed library check are
 * handed to setConfigException instead of being thrown, so the object is still built and the error
 * appears when it is used. The poll period can be re-read later through reloadUpdateSettings,
 * which updates the same NetworkRepositorySettings object in place. The class also supplies the
 * SVN engine, the connection test and the change-set processor for each pipeline phase.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.pipeline.ChangeSetEntry;
import com.atlassian.fisheye.pipeline.ChangeSetProcessor;
import com.atlassian.fisheye.pipeline.PipelinePhase;
import com.atlassian.fisheye.scmapi.BaseScmConfig;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.atlassian.fisheye.svn.Svn2ContentProcessor;
import com.atlassian.fisheye.svn.Svn2MetadataProcessor;
import com.atlassian.fisheye.svn.Svn2RepositoryEngine;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositorySystemType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.config1.SvnSymbolicType;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.svn.lucene.SvnConstants;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.StringUtil;

import java.nio.charset.Charset;

/**
 * Contains information parsed from this repository's config file.
 * <p/>
 * If parsing of the repository config fails it being used during an index will fail loudly.
 */
public class SvnScmConfig extends BaseScmConfig {
    /**
     * Version of the cache, passed to the base config.
     */
    public static final int CACHE_VERSION = 33;

    /**
     * Both processors are static, so every instance of this config hands out the same objects for
     * the METADATA and INDEXING phases.
     */
    private static final ChangeSetProcessor METADATA_PROCESSOR = new Svn2MetadataProcessor();
    private static final ChangeSetProcessor CONTENT_PROCESSOR = new Svn2ContentProcessor();

    /**
     * Never null once the constructor returns, because a null value makes the constructor throw;
     * parseUpdateSettings reads it again on every reload.
     */
    private final SvnRepType svnConfig;

    // URL that was current at init time
    private String mUrl;
    private String mRepoPath;

    /**
     * Comes from the config's blocksize when set, and otherwise from
     * SvnConstants.REVBLOCK_SIZE_DEFAULT.
     */
    private long blocksize;

    /**
     * The default encoding to use for files to override the encoding
     * determined by their own svn:mime-type
     */
    private Charset defaultCharset;

    private String accessKey;
    /**
     * Stays null when the symbolic configuration is rejected, because the constructor records the
     * exception and assigns nothing.
     */
    private SvnLogicalPathMatcher mPathMatcher;
    private NetworkRepositorySettings networkSettings;
    private long startRev;
    /**
     * Stays null when initialImport is absent, because no default is assigned.
     */
    private ImportMode importMode;
    /**
     * Null when no timeout is configured, when the value is blank, or when it fails to parse.
     */
    private Interval commandTimeout;
    private boolean followBase;

    public SvnScmConfig(String name, RootConfig config, RepositorySystemType reptype) {

        super(CACHE_VERSION, config);
        // The cast runs before the null check, so a null reptype reaches the IllegalStateException
        // below, while a reptype of another type fails here with a ClassCastException.
        svnConfig = (SvnRepType) reptype;
        if (svnConfig == null) {
            throw new IllegalStateException(name + " did not contain expected <svn>");
        }

        // Repository URL
        mUrl = svnConfig.getUrl();

        //  Repository path
        mRepoPath = svnConfig.getPath();

        // Check blocksize
        if (svnConfig.isSetBlocksize()) {
            blocksize = svnConfig.getBlocksize().longValue();
        } else {
            blocksize = SvnConstants.REVBLOCK_SIZE_DEFAULT;
        }

        // Check charset
        if (svnConfig.isSetCharset()) {
            String cs = svnConfig.getCharset();
            try {
                // If the name is rejected, defaultCharset stays null and the recorded error lists
                // every charset name the JVM supports.
                defaultCharset = Charset.forName(cs);
            } catch (IllegalArgumentException e) {
                setConfigException(new ConfigException("Not a valid encoding name: '" + cs + "'. Valid names are " + Charset.availableCharsets().keySet(), e));
            }
        } else {
            defaultCharset = SvnConstants.DEFAULT_SVN_ENCODING;
        }

        // Check access controls
        if (svnConfig.isSetAccess()) {
            accessKey = svnConfig.getAccess();
        } else {
            accessKey = null;
        }

        // Symbolic links
        if (svnConfig.isSetSymbolic()) {
            SvnSymbolicType symbolic = svnConfig.getSymbolic();
            try {
                mPathMatcher = new SvnLogicalPathMatcher(symbolic);
            } catch (ConfigException e) {
                setConfigException(e);
            }
        } else {
            mPathMatcher = new SvnLogicalPathMatcher();
        }


        // Auth stays null and cpsLimit stays 0.0 when the config does not set them; both are
        // passed to NetworkRepositorySettings as they are.
        UserPassAuthType auth = null;
        if (svnConfig.isSetAuth()) {
            auth = svnConfig.getAuth();
        }
        float cpsLimit = 0.0f;
        if (svnConfig.isSetCps()) {
            cpsLimit = svnConfig.getCps();
        }
        // Uses the same lookup as reloadUpdateSettings, so the first poll period and later reloads
        // follow the same precedence.
        String pollPeriod = parseUpdateSettings();
        networkSettings = new NetworkRepositorySettings(auth, pollPeriod, cpsLimit);

        // Starting revision
        if (svnConfig.isSetStartRev()) {
            startRev = svnConfig.getStartRev().longValue();
        } else {
            startRev = 0;
        }

        // Import mode
        if (svnConfig.isSetInitialImport()) {
            // The string is converted by ImportMode.fromString.
            importMode = ImportMode.fromString(svnConfig.getInitialImport());
        }

        // A timeout that is only whitespace counts as unset, because of the trim in this check,
        // but the value parsed below is the untrimmed string.
        if (svnConfig.isSetCommandTimeout() && !StringUtil.nullOrEmpty(svnConfig.getCommandTimeout().trim())) {
            String commandTimeoutStr = svnConfig.getCommandTimeout();
            try {
                commandTimeout = new Interval(commandTimeoutStr);
            } catch (NumberFormatException e) {
                setConfigException("Command timeout interval is not valid: " + commandTimeoutStr);
            }
        } else {
            commandTimeout = null;
        }

        // True only when followBase is present in the config and set to true.
        followBase = svnConfig.isSetFollowBase() && svnConfig.getFollowBase();
        // Check we can find libsvn_javahl
        try {
            // A failed check of the native client library is recorded as a config error instead of
            // stopping construction.
            SvnLoader.checkLoaded();
        } catch (ConfigException e) {
            setConfigException(e);
        }
    }

    @Override
    public RepositoryEngine createRepositoryEngine(RepositoryConfig conf, UpgradeManager um, IndexingContext indexingContext) {
        return new Svn2RepositoryEngine(conf, um, indexingContext);
    }

    @Override
    public void reloadUpdateSettings() {
        String pollPeriod = parseUpdateSettings();
        // Changes the existing settings object rather than replacing it, so code already holding
        // the result of getNetworkSettings sees the new period.
        networkSettings.setPollPeriod(pollPeriod);
    }

    /**
     * The repository's own updater takes precedence; otherwise the poll period comes from the
     * defaults' polled updater, and if neither is set the result is null.
     */
    private String parseUpdateSettings() {
        String pollPeriod = null;
        if (svnConfig.isSetUpdater()) {
            pollPeriod = svnConfig.getUpdater().getPollPeriod();
        } else if (defaults != null && defaults.isSetUpdater()) {
            pollPeriod = defaults.getUpdater().getPolled().getPollPeriod();
        }
        return pollPeriod;
    }

    @Override
    public void testConnection(RepositoryConfig conf) throws ConfigException {
        SvnRepositoryTester tester = new SvnRepositoryTester(conf);
        try {
            tester.testConnection();
        } finally {
            // The tester is disposed in finally, so it is released whether the test passes or
            // throws ConfigException.
            tester.dispose();
        }
    }

    @Override
    public ScmType getRepositoryType() {
        return ScmType.SVN;
    }

    public NetworkRepositorySettings getNetworkSettings() {
        return networkSettings;
    }

    public String getRepoUrl() {
        return mUrl;
    }

    public String getRepoPath() {
        return mRepoPath;
    }

    public Charset getDefaultCharset() {
        return defaultCharset;
    }

    public void setDefaultCharset(Charset dc) {
        defaultCharset = dc;
    }

    public SvnLogicalPathMatcher getPathMatcher() {
        return mPathMatcher;
    }

    public long getBlocksize() {
        return blocksize;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public long getStartRev() {
        return startRev;
    }

    public ImportMode getImportMode() {
        return importMode;
    }

    public boolean isFollowBase() {
        return followBase;
    }

    public Interval getCommandTimeout() {
        return commandTimeout;
    }

    @Override
    public ChangeSetProcessor getProcessorForPhase(PipelinePhase phase) {
        switch (phase) {
            case METADATA:
                return METADATA_PROCESSOR;
            case INDEXING:
                return CONTENT_PROCESSOR;
        }
        // Any phase other than METADATA or INDEXING gets a new processor that does nothing and
        // returns true for every entry, so those entries pass through unchanged.
        return new ChangeSetProcessor()
        {
            @Override
            public boolean processChangesetEntry(RepositoryHandle handle, ChangeSetEntry cse) throws Exception
            {
                return true;
            }
        };
    }
}
