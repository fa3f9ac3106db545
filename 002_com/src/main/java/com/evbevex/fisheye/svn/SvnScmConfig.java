/*
 * Reads the <svn> repository element into a settings object for the Subversion SCM, filling a
 * default for each optional setting that is absent. Any setting that fails to parse is recorded
 * rather than thrown. The constructor does all the work: each field is set once from the element,
 * the network options are bundled into a NetworkRepositorySettings, and the getters expose the
 * results. createRepositoryEngine and testConnection hand the repository config on to a new engine
 * or tester. Only a missing <svn> element throws; a bad charset, a bad symbolic mapping, a bad
 * command timeout or a failed SvnLoader check is passed to setConfigException, so construction
 * still completes.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.scmapi.BaseScmConfig;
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
import com.evbevex.fisheye.svn.lucene.SvnConstants;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.StringUtil;

import java.nio.charset.Charset;

public class SvnScmConfig
        extends BaseScmConfig {
    private String mUrl;
    private String mRepoPath;
    /**
     * Null when a configured charset name is rejected, because the catch below never assigns it;
     * setDefaultCharset can replace it later.
     */
    private Charset defaultCharset;
    /**
     * Taken from the blocksize setting, or 400 when that is absent.
     */
    private long blocksize;
    private String accessKey;
    /**
     * Built from the symbolic element when one is given, or a default matcher when not; stays null
     * if the symbolic element makes the constructor throw ConfigException.
     */
    private SvnLogicalPathMatcher mPathMatcher;
    private NetworkRepositorySettings networkSettings;
    private long startRev;
    private String importMode;
    /**
     * Null when the setting is unset, blank after trimming, or not accepted by Interval.
     */
    private Interval commandTimeout;
    private boolean followBase;

    public static final int CACHE_VERSION = 25;

    public SvnScmConfig(String name, RootConfig rootConfig, RepositorySystemType scmConfig) {
        super(CACHE_VERSION, name, rootConfig, scmConfig);
        // The cast comes before the null check; casting null succeeds, so a missing element
        // reaches the IllegalStateException below rather than failing on the cast.
        SvnRepType svnRep = ((SvnRepType) scmConfig);

        if (svnRep == null) {
            throw new IllegalStateException(name + " did not contain expected <svn>");
        }

        mUrl = svnRep.getUrl();
        mRepoPath = svnRep.getPath();

        if (svnRep.isSetBlocksize()) {
            blocksize = svnRep.getBlocksize().longValue();
        } else {
            blocksize = 400;
        }

        if (svnRep.isSetCharset()) {
            String charsetName = svnRep.getCharset();
            try {
                // Charset.forName throws an IllegalArgumentException (or one of its unsupported or
                // illegal-name subclasses) for a name it cannot use; the recorded message lists
                // every name from availableCharsets so the user can choose a valid one.
                defaultCharset = Charset.forName(charsetName);
            } catch (IllegalArgumentException e) {
                setConfigException(new ConfigException("Not a valid encoding name: '" + charsetName
                        + "'. Valid names are " + Charset.availableCharsets().keySet(), e));
            }
        } else {
            // no charset configured - use the SVN default encoding
            defaultCharset = SvnConstants.DEFAULT_SVN_ENCODING;
        }

        if (svnRep.isSetAccess()) {
            accessKey = svnRep.getAccess();
        } else {
            // A null key means none is configured, which makes SvnRepositoryTester refuse an md5:
            // access property.
            accessKey = null;
        }

        if (svnRep.isSetSymbolic()) {
            SvnSymbolicType symbolic = svnRep.getSymbolic();
            try {
                mPathMatcher = new SvnLogicalPathMatcher(symbolic);
            } catch (ConfigException e) {
                setConfigException(e);
            }
        } else {
            mPathMatcher = new SvnLogicalPathMatcher();
        }

        String pollPeriod;
        if (svnRep.isSetUpdater()) {
            pollPeriod = svnRep.getUpdater().getPollPeriod();
        } else {
            pollPeriod = null;
        }

        UserPassAuthType auth;
        if (svnRep.isSetAuth()) {
            auth = svnRep.getAuth();
        } else {
            auth = null;
        }

        // An unset cps gives 0; it is passed to NetworkRepositorySettings together with a null
        // auth and a null poll period when those are absent as well.
        float cpsLimit;
        if (svnRep.isSetCps()) {
            cpsLimit = svnRep.getCps();
        } else {
            cpsLimit = 0;
        }
        networkSettings = new NetworkRepositorySettings(auth, pollPeriod, cpsLimit);

        if (svnRep.isSetStartRev()) {
            startRev = svnRep.getStartRev().longValue();
        } else {
            startRev = 0; // from the start
        }

        // Left null when initialImport is absent.
        if (svnRep.isSetInitialImport()) {
            importMode = svnRep.getInitialImport();
        }

        // The trim only decides whether a value is present, while Interval parses the untrimmed
        // string; for example a value of three spaces counts as unset and leaves commandTimeout
        // null.
        if (svnRep.isSetCommandTimeout() && !StringUtil.nullOrEmpty(svnRep.getCommandTimeout().trim())) {
            String commandTimeoutStr = svnRep.getCommandTimeout();
            try {
                commandTimeout = new Interval(commandTimeoutStr);
            } catch (NumberFormatException e) {
                // A parse failure only records the error, and commandTimeout keeps its null
                // default.
                setConfigException("Command timeout interval is not valid: " + commandTimeoutStr);
            }
        } else {
            commandTimeout = null;
        }

        // True only when followBase is both present and true.
        followBase = svnRep.isSetFollowBase() && svnRep.getFollowBase();

        try {
            // Runs last, so every field above is already assigned even when this check records an
            // error.
            SvnLoader.checkLoaded();
        } catch (ConfigException e) {
            setConfigException(e);
        }
    }

    public RepositoryEngine createRepositoryEngine(RepositoryConfig repoConfig, UpgradeManager upgradeManager, IndexingContext indexingContext) {
        // Each call builds a new engine from the given repository config; this object keeps no
        // reference to it.
        return new SvnRepositoryEngine(repoConfig, upgradeManager, indexingContext);
    }


    @Override
    public void testConnection(RepositoryConfig config) throws ConfigException {
        // The tester reads this object back through config.getScmConfig() to get the network
        // settings and the access key.
        SvnRepositoryTester tester = new SvnRepositoryTester(config);
        tester.testConnection();
    }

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

    /**
     * Overrides the value chosen in the constructor, including the null left by an invalid charset
     * name.
     */
    public void setDefaultCharset(Charset defaultCharset) {
        this.defaultCharset = defaultCharset;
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

    public String getImportMode() {
        return importMode;
    }

    public boolean isFollowBase() {
        return followBase;
    }

    public Interval getCommandTimeout() {
        return commandTimeout;
    }
}
