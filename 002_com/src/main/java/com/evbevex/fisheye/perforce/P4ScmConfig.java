/*
 * Turns a P4RepType configuration element into typed Perforce settings, giving every optional
 * field a default, and exposes them through getters. All fields are set once in the constructor.
 * An unparseable command timeout is recorded with setConfigException instead of being thrown, so
 * construction always finishes. testConnection runs the environment check, opens a P4Client,
 * requires non-empty server info and fetches the latest revision. Any P4ClientException on that
 * path is rethrown as ConfigException.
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

public class P4ScmConfig extends BaseScmConfig
{
    // default P4 port.
    private static final int DEFAULT_P4_PORT = 1666;
    /**
     * Read once when the class loads, from the JVM's file.encoding property; it is used only when
     * the server is not unicode and no charset is configured.
     */
    public static final String DEFAULT_ENCODING = System.getProperty("file.encoding");

    public static final int CACHE_VERSION = 2 + 4;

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

    /**
     * Token to use as start of incremental import
     */
    private long startRev;

    /**
     * Should this import be incremental or not (start from first change)
     */
    private boolean initialImport;
    /**
     * True unless the element's disableMulti flag is set; P4RepositoryInfo.isMultiPrintEnabled
     * passes it on.
     */
    private boolean multiPrintEnabled;


    public P4ScmConfig(String name, RootConfig rootConfig, RepositorySystemType scmConfig)
    {
        super(CACHE_VERSION, name, rootConfig, scmConfig);
        // The element must be a P4RepType; any other RepositorySystemType fails here with
        // ClassCastException.
        P4RepType p4E = (P4RepType) scmConfig;
        server = p4E.getServer();
        if (p4E.isSetPort())
        {
            port = p4E.getPort().intValue();
        }
        else
        {
            port = DEFAULT_P4_PORT;
        }
        path = p4E.getPath();
        isUnicode = p4E.isSetUnicode() && p4E.getUnicode();
        // A unicode server always gets UTF-8 and any configured charset is ignored; the charset
        // counts only when unicode is unset or false.
        if (isUnicode)
        {
            encoding = "UTF-8";
        }
        else if (p4E.isSetCharset())
        {
            encoding = p4E.getCharset();
        }
        else
        {
            encoding = DEFAULT_ENCODING;
        }
        if (p4E.isSetSkipLabels())
        {
            skipLabels = p4E.getSkipLabels();
        }
        else
        {
            skipLabels = false;
        }
        if (p4E.isSetBlocksize())
        {
            blocksize = p4E.getBlocksize().longValue();
        }
        else
        {
            blocksize = 200;
        }

        String pollPeriod;
        if (p4E.isSetUpdater())
        {
            pollPeriod = p4E.getUpdater().getPollPeriod();
        }
        else
        {
            pollPeriod = null;
        }
        UserPassAuthType auth;
        if (p4E.isSetAuth())
        {
            auth = p4E.getAuth();
        }
        else
        {
            auth = null;
        }
        float cpsLimit;
        if (p4E.isSetCps())
        {
            cpsLimit = p4E.getCps();
        }
        else
        {
            cpsLimit = 0;
        }
        // initialInport is read only together with startRev; a config that sets initialImport
        // without startRev still ends up with false.
        if (p4E.isSetStartRev())
        {
            startRev = p4E.getStartRev().longValue();
            initialImport = p4E.getInitialImport();
        }
        else
        {
            startRev = 0;
            initialImport = false;
        }

        // Auth may be null, the poll period is null without an updater, and the cps limit is 0
        // when unset.
        networkSettings = new NetworkRepositorySettings(auth, pollPeriod, cpsLimit);
        // Case sensitivity defaults to true; only an explicit false turns it off.
        caseSensitive = !p4E.isSetCasesensitive() || p4E.getCasesensitive();
        if (p4E.isSetFileloglimit())
        {
            maxFilelogs = p4E.getFileloglimit().intValue();
        }
        else
        {
            // -1 marks that no filelog limit was configured.
            maxFilelogs = -1;
        }

        // A blank or whitespace-only value counts as unset and leaves commandTimeout null; a
        // non-blank value is passed to Interval untrimmed.
        if (p4E.isSetCommandTimeout() && !StringUtil.nullOrEmpty(p4E.getCommandTimeout().trim()))
        {
            String commandTimeoutStr = p4E.getCommandTimeout();

            try
            {
                commandTimeout = new Interval(commandTimeoutStr, 2);
            }
            catch (NumberFormatException e)
            {
                // commandTimeout stays null, and the error is stored on the config instead of
                // being thrown.
                setConfigException("Command timeout interval is not valid: " + commandTimeoutStr);
            }
        }
        else
        {
            commandTimeout = null;
        }

        // Unlike the other options, this is read without an isSet check.
        multiPrintEnabled = !p4E.getDisableMulti();
    }

    @Override
    public P4RepositoryEngine createRepositoryEngine(RepositoryConfig repoConfig, UpgradeManager upgradeManager, IndexingContext indexingContext)
    {
        return new P4RepositoryEngine(repoConfig, upgradeManager, indexingContext);
    }

    @Override
    public void testConnection(RepositoryConfig config) throws ConfigException
    {
        testConnection(new P4RepositoryInfo(config));
    }

    public void testConnection(P4RepositoryInfo info) throws ConfigException
    {
        // Passing true dumps the P4 environment variables to the debug log before the P4TICKETS
        // and P4CHARSET warnings; this step only logs.
        P4Exec.testP4Env(info, true);
        try
        {
            // Uses a fresh Throttle and no activity monitor, because this client exists only for
            // the check.
            P4Client client = new P4Client(info, new Throttle(), null);

            Map<String, String> serverInfo = client.info();
            if (serverInfo == null || serverInfo.isEmpty())
            {
                throw new ConfigException("Unable to get server information");
            }
            Logs.APP_LOG.info("Perforce Server Version: " + serverInfo.get("serverVersion"));
            Logs.APP_LOG.info("Perforce Server Time: " + serverInfo.get("serverDate"));

            // The result is discarded; the call is made only so that a failure surfaces as
            // P4ClientException.
            client.getLatestRevision();
        }
        catch (P4ClientException e)
        {
            throw new ConfigException("Problem communicating with repository : " + e.getMessage(), e);
        }
    }

    @Override
    public ScmType getRepositoryType()
    {
        return ScmType.P4;
    }

    public NetworkRepositorySettings getNetworkSettings()
    {
        return networkSettings;
    }

    public String getServer()
    {
        return server;
    }

    public int getPort()
    {
        return port;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isUnicodeServer()
    {
        return isUnicode;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public long getBlocksize()
    {
        return blocksize;
    }

    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    public boolean isSkipLabels()
    {
        return skipLabels;
    }

    public long getStartRev()
    {
        return startRev;
    }

    public boolean isInitialImport()
    {
        return initialImport;
    }

    public int getMaxFilelogs()
    {
        return maxFilelogs;
    }

    public Interval getCommandTimeout()
    {
        return commandTimeout;
    }

    public String getRepositoryDescriptor()
    {
        // No separator goes before the path, so server "host", port 1666 and path "//depot/x" give
        // "host:1666//depot/x".
        return getServer() + ":" + getPort() + getPath();
    }

    public boolean isMultiPrintEnabled()
    {
        return multiPrintEnabled;
    }
}
