/*
 * Reads the Mercurial settings of one repository from its configuration element and exposes them
 * to the shared DVCS base class. The constructor loads location, block size, command timeout, poll
 * period and filename encoding once, falling back to defaults where an element is missing.
 * Credentials, the hg executable path and the repository engine are resolved on each call rather
 * than stored. testConnection runs a real clone into a scratch directory under the application
 * temp dir to check that the settings work, and turns any process or I/O failure into a
 * ConfigException.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fecru.security.Credentials;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.dvcs.DvcsScmConfig;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.hg.client.HgCommandBuilder;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.ProcessTimeoutException;
import com.atlassian.utils.process.StringProcessHandler;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.HgRepType;
import com.evbevex.fisheye.config1.RepositorySystemType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.util.FileSystemUtils;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.IntervalUtils;
import com.evbevex.fisheye.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import org.apache.commons.lang.StringUtils;

/**
 * The Mercurial specific implementation of {@link DvcsScmConfig}.
 *
 * @see com.evbevex.fisheye.ScmType#HG
 */
public class HgScmConfig extends DvcsScmConfig
{
    private static final String HG_DEFAULT_EXECUTABLE = "hg";
    /**
     * Sixty seconds in milliseconds; a test clone that takes longer is stopped and reported as a
     * timeout.
     */
    private static final long TEST_CONNECTION_TIMEOUT = 60 * 1000L;

    /**
     * Passed to the base class as the cache version of this SCM type.
     */
    public static final int CACHE_VERSION = 11;

    private HgRepType hgConfig;
    private FileSystemUtils fileSystemUtils;

    public HgScmConfig(String name, RootConfig rootConfig, RepositorySystemType scmConfig, SshKeyManager sshKeyManager)
    {
        super(CACHE_VERSION, rootConfig, sshKeyManager);
        // A null element passes the cast and is caught by the check below; an element of another
        // repository type fails here with a ClassCastException.
        this.hgConfig = (HgRepType) scmConfig;
        if (hgConfig == null)
        {
            throw new IllegalStateException(name + " did not contain expected <hg> element");
        }

        // Must follow the assignment of hgConfig, because reloadUpdateSettings reads the updater
        // element from it.
        reloadUpdateSettings();
        setLocation(hgConfig.getLocation());
        if (hgConfig.isSetBlocksize())
        {
            setBlockSize(hgConfig.getBlocksize().intValue());
        }
        else
        {
            setBlockSize(getDefaultBlockSize());
        }

        // A timeout element that is present but blank is handled like a missing one and gets the
        // default timeout.
        if (hgConfig.isSetCommandTimeout() && !StringUtil.nullOrEmpty(hgConfig.getCommandTimeout().trim()))
        {
            String commandTimeoutStr = hgConfig.getCommandTimeout();
            try
            {
                setCommandTimeout(new Interval(commandTimeoutStr));
            } catch (NumberFormatException e)
            {
                // A value that cannot be parsed is recorded as a configuration error instead of
                // thrown, so construction still completes.
                setConfigException("Command timeout interval is not valid: " + commandTimeoutStr);
            }
        }
        else
        {
            setCommandTimeout(getDefaultCommandTimeout());
        }
        setEncoding(determineEncoding());
    }

    @Override
    public void reloadUpdateSettings()
    {
        // With no updater element, null is passed on together with the default poll period.
        String pollPeriodString = hgConfig.isSetUpdater() ? hgConfig.getUpdater().getPollPeriod() : null;
        setPollPeriod(IntervalUtils.convertStringToLongOrNever(pollPeriodString, getDefaultPollPeriod()));
    }

    @Override
    public Credentials getCredentials()
    {
        // Password authentication wins when both kinds are configured; with neither, null is
        // returned.
        if (hgConfig.isSetPasswordAuth())
        {
            return createCredentials(hgConfig.getPasswordAuth());
        }
        else if (hgConfig.isSetSshAuth())
        {
            return createCredentials(hgConfig.getSshAuth());
        }
        else
        {
            return null;
        }
    }

    @Override
    public HgRepositoryEngine createRepositoryEngine(RepositoryConfig repoConfig, UpgradeManager upgradeManager,
                                                     IndexingContext indexingContext)
    {
        return new HgRepositoryEngine(repoConfig, upgradeManager, indexingContext);
    }

    public FileSystemUtils getFileSystemUtils()
    {
        // The component is looked up in the Spring context on first use and cached for later
        // calls.
        if (fileSystemUtils == null)
        {

            fileSystemUtils = (FileSystemUtils) SpringContext.getComponent("fileSystemUtils");
        }
        return fileSystemUtils;
    }

    @Override
    public void testConnection(RepositoryConfig config) throws ConfigException
    {
        // The current time in milliseconds is added to the name so that repeated tests get
        // separate directories.
        File dir = new File(AppConfig.getTempDir(), "hg_test_clone_" + System.currentTimeMillis());
        try
        {
            IOHelper.mkdirs(dir);

            StringProcessHandler processHandler = new StringProcessHandler();
            //first we try to clone the repository.
            try
            {
                HgCommandBuilder command = HgCommandBuilder.createTestCloneCommand(
                        getRemoteLocationWithCredentials(), dir);
                // For SSH repositories hg is given the SSH wrapper command, with spaces in its
                // path escaped so the command line does not split it.
                if (isSshAuthenticatedRepo())
                {
                    command.setSshCommand(getFileSystemUtils().spaceEscapeFilePath(SshWrapper.getSshWrapperCmd(false)));
                }
                executeCommand(command, processHandler, null, getExecutable(), TEST_CONNECTION_TIMEOUT);
            }
            catch (ProcessTimeoutException e)
            {
                // The message includes whatever output the clone produced before it was stopped.
                String message = DvcsContext.OBFUSCATOR.obfuscate("The operation timed out while connecting to the repository." +
                    " The server may be waiting for a password.\n" +
                    processHandler.getOutput());
                throw new ConfigException(message, e);
            }
            catch (ProcessException e)
            {
                // Both standard output and standard error of the failed clone go into the message.
                String message = DvcsContext.OBFUSCATOR.obfuscate("Error talking to repository: \n" +
                    processHandler.getOutput() + "\n" +
                    processHandler.getError());
                throw new ConfigException(message, e);
            }
        }
        catch (IOException e)
        {
            throw new ConfigException("Could not create test hg clone", e);
        }
        finally
        {
            // The scratch clone is deleted whether the test passed, failed or threw.
            IOHelper.recursiveDelete(dir, Integer.MAX_VALUE, true);
        }
    }

    @Override
    public ScmType getRepositoryType()
    {
        return ScmType.HG;
    }

    @Override
    public String getExecutable()
    {
        final ConfigDocument.Config serverConfig = getRootConfig().getConfig();
        // The server-wide hg setting overrides the plain "hg" command name only when it actually
        // names an executable.
        if (serverConfig != null && serverConfig.isSetHgConfig() && serverConfig.getHgConfig().getHgExecutable() != null)
        {
            return serverConfig.getHgConfig().getHgExecutable();
        }
        else
        {
            return HG_DEFAULT_EXECUTABLE;
        }
    }


    /**
     * Chooses the charset from the HGENCODING environment variable. A blank variable gives the JVM
     * default. A name the JVM does not support, or cannot parse, logs a warning and also gives the
     * default. A supported name is used as given. For example, HGENCODING=UTF-8 on a JVM whose
     * default is ISO-8859-1 returns UTF-8 and logs the mismatch warning.
     */
    public Charset determineEncoding()
    {
        String hgEncodingString = System.getenv("HGENCODING");
        Charset hgEncoding = null;
        Charset defaultEncoding = Charset.defaultCharset();

        if (!StringUtils.isBlank(hgEncodingString))
        {
            if (isSupportedCharset(hgEncodingString))
            {
                try
                {
                    hgEncoding = Charset.forName(hgEncodingString);
                    if (!hgEncoding.equals(Charset.defaultCharset()))
                    {
                        Logs.APP_LOG.warn("HGENCODING is set, but is different from the default encoding used by Java. " +
                                "This will cause encoding issues for filenames, branches and tags that have non-ASCII characters in them . " +
                                "The issue can be corrected by adding a -Dfile.encoding=" + hgEncoding.name() + " parameter to the FishEye/Crucible startup.");
                    }
                }
                catch (IllegalCharsetNameException e)
                {
                    // the encoding name could not be used; no encoding is determined
                }
            }
            else
            {
                Logs.APP_LOG.warn("HGENCODING is set, but doesn't refer to a known encoding " + hgEncodingString + "; using " + defaultEncoding);
                hgEncoding = defaultEncoding;
            }

        }
        else
        {
            hgEncoding = defaultEncoding;
        }
        return hgEncoding;

    }

    /**
     * Charset.isSupported throws IllegalCharsetNameException for malformed names such as ones
     * containing spaces; this turns that case into false.
     */
    private static boolean isSupportedCharset(String charsetName)
    {
        try
        {
            return Charset.isSupported(charsetName);
        }
        catch (IllegalCharsetNameException e)
        {
            return false;
        }
    }

}
