/*
 * Turns the bound Perforce repository element into typed settings, filling defaults for every
 * option left unset. All values are computed once in the constructor, except the poll period,
 * which reloadUpdateSettings can re-read later from the same element. The class also creates the
 * repository engine and checks a connection by running an environment test, a server info query
 * and a latest-revision query.
 */
package com.evbevex.fisheye.perforce;

import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.scmapi.BaseScmConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.RepositorySystemType;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.perforce.client.P4Exec;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.Throttle;

import java.util.Map;

public class P4ScmConfig extends BaseScmConfig {
    /**
     * Used when the repository element sets no port.
     */
    private static final int DEFAULT_P4_PORT = 1666;
    /**
     * The JVM's file.encoding property, used only when the server is not unicode and no charset is
     * given.
     */
    public static final String DEFAULT_ENCODING = System.getProperty("file.encoding");
    /**
     * Passed to the base configuration in the constructor.
     */
    public static final int CACHE_VERSION = 12;

    private String server;
    private int port;
    private String path;
    private boolean isUnicode;
    private String encoding;
    private long blocksize;
    private boolean caseSensitive;
    private int maxFilelogs;
    private Interval commandTimeout;
    private NetworkRepositorySettings networkSettings;
    private boolean skipLabels;
    private long startRev;
    private boolean initialImport;
    private boolean multiPrintEnabled;

    /**
     * The raw element is kept so parseUpdateSettings can re-read the updater settings after
     * construction.
     */
    private final P4RepType p4Config;

    public P4ScmConfig(String name, RootConfig defaults, RepositorySystemType scmConfig) {
        super(CACHE_VERSION, defaults);
        p4Config = (P4RepType) scmConfig;

        server = p4Config.getServer();
        if (p4Config.isSetPort()) {
            this.port = p4Config.getPort().intValue();
        } else {
            this.port = DEFAULT_P4_PORT;
        }

        path = p4Config.getPath();
        // A unicode server forces UTF-8, and any configured charset is then ignored.
        isUnicode = p4Config.isSetUnicode() && p4Config.getUnicode();
        if (isUnicode) {
            encoding = "UTF-8";
        } else {
            if (p4Config.isSetCharset()) {
                encoding = p4Config.getCharset();
            } else {
                encoding = DEFAULT_ENCODING;
            }
        }

        if (p4Config.isSetSkipLabels()) {
            skipLabels = p4Config.getSkipLabels();
        } else {
            skipLabels = false;
        }

        if (p4Config.isSetBlocksize()) {
            this.blocksize = p4Config.getBlocksize().longValue();
        } else {
            this.blocksize = 200;
        }

        UserPassAuthType auth = null;
        if (p4Config.isSetAuth() ) {
            auth = p4Config.getAuth();
        }

        float cpsLimit = 0;
        if (p4Config.isSetCps()) {
            cpsLimit = p4Config.getCps();
        }

        // initialImport is read only together with a start revision; without one both fall back to
        // 0 and false.
        if (p4Config.isSetStartRev()) {
            startRev = p4Config.getStartRev().longValue();
            initialImport = p4Config.getInitialImport();
        } else {
            startRev = 0;
            initialImport = false;
        }

        // A cps of 0 here makes the engine leave its throttle unlimited.
        networkSettings = new NetworkRepositorySettings(auth, parseUpdateSettings(), cpsLimit);

        if (p4Config.isSetCasesensitive()) {
            caseSensitive = p4Config.getCasesensitive();
        } else {
            caseSensitive = true;
        }

        // -1 stands for no filelog limit.
        if (p4Config.isSetFileloglimit()) {
            maxFilelogs = p4Config.getFileloglimit().intValue();
        } else {
            maxFilelogs = -1;
        }

        // A timeout that is blank or only whitespace counts as unset. An unparsable interval is
        // recorded through setConfigException rather than thrown, so construction finishes and
        // commandTimeout stays null.
        if (p4Config.isSetCommandTimeout() && !StringUtil.nullOrEmpty(p4Config.getCommandTimeout().trim())) {
            String commandTimeoutStr = p4Config.getCommandTimeout();
            try {
                commandTimeout = new Interval(commandTimeoutStr, 2);
            } catch (NumberFormatException e) {
                setConfigException("Command timeout interval is not valid: " + commandTimeoutStr);
            }

        } else {
            commandTimeout = null;
        }

        // Multi-file printing stays on unless the element disables it.
        multiPrintEnabled = !p4Config.getDisableMulti();
    }

    /**
     * Updates the existing NetworkRepositorySettings in place, so every holder of that object sees
     * the new poll period.
     */
    public void reloadUpdateSettings() {
        String pollPeriod = parseUpdateSettings();
        networkSettings.setPollPeriod(pollPeriod);
    }

    /**
     * The repository's own updater wins over the defaults' polled updater; the result is null when
     * neither is set.
     */
    private String parseUpdateSettings() {
        String pollPeriod = null;
        if (p4Config.isSetUpdater()) {
            pollPeriod = p4Config.getUpdater().getPollPeriod();
        } else if (defaults != null && defaults.isSetUpdater()) {
            pollPeriod = defaults.getUpdater().getPolled().getPollPeriod();
        }
        return pollPeriod;
    }

    public P4RepositoryEngine createRepositoryEngine( RepositoryConfig cfg, UpgradeManager upgradeManager, IndexingContext context) {
        return new P4RepositoryEngine( cfg, upgradeManager, context );
    }

    public void testConnection( RepositoryConfig config ) throws ConfigException {
        testConnection(new P4RepositoryInfo(config));
    }

    /**
     * Checks the local client environment first, then needs a non-empty info map from the server.
     * Any P4ClientException is wrapped in a ConfigException that carries its message. The client
     * is built with a fresh throttle and a null third argument.
     */
    public void testConnection( P4RepositoryInfo info ) throws ConfigException {
        P4Exec.testP4Env(info, true);

        try {
            P4Client conn = new P4Client(info, new Throttle(), null);
            Map<String, String> infoMap = conn.info();
            if (infoMap == null || infoMap.isEmpty()) {
                throw new ConfigException("Unable to get server information");
            }
            Logs.APP_LOG.info("Perforce Server Version: " + infoMap.get("serverVersion"));
            Logs.APP_LOG.info("Perforce Server Time: " + infoMap.get("serverDate"));

            // ask for the latest revision
            conn.getLatestRevision();
        } catch (P4ClientException e) {
            throw new ConfigException("Problem communicating with repository : " + e.getMessage(), e);
        }
    }

    public ScmType getRepositoryType() {
        return ScmType.P4;
    }

    public NetworkRepositorySettings getNetworkSettings() {
        return networkSettings;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public boolean isUnicodeServer() {
        return isUnicode;
    }

    public String getEncoding() {
        return encoding;
    }

    public long getBlocksize() {
        return blocksize;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isSkipLabels() {
        return skipLabels;
    }

    public long getStartRev() {
        return startRev;
    }

    public boolean isInitialImport() {
        return initialImport;
    }

    public int getMaxFilelogs() {
        return maxFilelogs;
    }

    public Interval getCommandTimeout() {
        return commandTimeout;
    }

    public String getRepositoryDescriptor() {
        // The port and path are joined with no separator, so server host, port 1666 and path
        // //depot/proj give "host:1666//depot/proj".
        return getServer() + ":" + getPort() + getPath();
    }

    public boolean isMultiPrintEnabled() {
        return multiPrintEnabled;
    }
}
