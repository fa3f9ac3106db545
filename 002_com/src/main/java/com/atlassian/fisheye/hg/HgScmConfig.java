/*
 * Reads an hg repository's configuration element into the shared DVCS settings. The constructor
 * sets the poll period, location, block size, command timeout and encoding in turn, using defaults
 * when an element is missing. Credentials come from password auth, else ssh auth, else null. The
 * connection test clones into a temporary directory with a fixed 60-second limit and deletes the
 * directory afterwards whether or not the clone worked. The executable name comes from the
 * server-wide hg settings and falls back to "hg".
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fecru.security.Credentials;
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
import com.evbevex.fisheye.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;

import org.apache.commons.lang.StringUtils;

/**
 * Configuration for {@link ScmType#HG} repositories, including the name of the hg executable.
 */
public class HgScmConfig extends DvcsScmConfig {

    private static final String HG_DEFAULT_EXECUTABLE = "hg";
    /**
     * 60 * 1000 ms gives the connection test a fixed 60-second limit, separate from the configured
     * command timeout.
     */
    private static final long TEST_CONNECTION_TIMEOUT = 60 * 1000L;
    /**
     * Passed to the superclass as this repository type's cache version.
     */
    private static final int CACHE_VERSION = 5;

    private HgRepType hgConfig;

    private FileSystemUtils fileSystemUtils;

    public HgScmConfig(final String name, final RootConfig rootConfig, final RepositorySystemType scmConfig) {
        super(CACHE_VERSION, name, rootConfig, scmConfig);
        // A null element casts to null, so the check below reports a missing hg element; an
        // element of some other type fails at the cast.
        hgConfig = (HgRepType) scmConfig;
        if (hgConfig == null) {
            throw new IllegalStateException(name + " did not contain expected <hg> element");
        }
        // The default is set first, so a missing or unparsable poll period leaves the default in
        // place.
        setPollPeriod(getDefaultPollPeriod());
        if (hgConfig.isSetUpdater()) {
            String pollPeriodString = hgConfig.getUpdater().getPollPeriod();
            if (pollPeriodString != null) {
                try {
                    // "never" is matched without regard to case and turns into a poll period of 0.
                    if (pollPeriodString.equalsIgnoreCase(getNever())) {
                        setPollPeriod(0);
                    } else {
                        Interval period = new Interval(pollPeriodString);
                        setPollPeriod(period.getValueInMillis());
                    }
                } catch (NumberFormatException ex) {
                    // A bad interval is only logged; the default set above stays.
                    Logs.APP_LOG.warn("could not parse pollPeriod: " + ex.getMessage());
                }
            }
        }

        setLocation(hgConfig.getLocation());

        if (hgConfig.isSetBlocksize()) {
            setBlockSize(hgConfig.getBlocksize().intValue());
        } else {
            setBlockSize(getDefaultBlockSize());
        }

        // A timeout that is missing or blank after trimming falls back to the default.
        if (hgConfig.isSetCommandTimeout() && !StringUtil.nullOrEmpty(hgConfig.getCommandTimeout().trim())) {
            String commandTimeoutStr = hgConfig.getCommandTimeout();
            try {
                setCommandTimeout(new Interval(commandTimeoutStr));
            } catch (NumberFormatException e) {
                // An invalid timeout is recorded with setConfigException instead of being thrown,
                // so construction goes on.
                setConfigException("Command timeout interval is not valid: " + commandTimeoutStr);
            }
        } else {
            setCommandTimeout(getDefaultCommandTimeout());
        }

        // Encoding is resolved last, from the environment, not from the configuration element.
        setEncoding(determineEncoding());
    }

    @Override
    public Credentials getCredentials() {
        // Password auth wins when both kinds of auth are configured; null means no credentials.
        if (hgConfig.isSetPasswordAuth()) {
            return createCredentials(hgConfig.getPasswordAuth());
        } else if (hgConfig.isSetSshAuth()) {
            return createCredentials(hgConfig.getSshAuth());
        }

        return null;
    }

    @Override
    public HgRepositoryEngine createRepositoryEngine(final RepositoryConfig repoConfig, final UpgradeManager upgradeManager, final IndexingContext indexingContext) {
        return new HgRepositoryEngine(repoConfig, upgradeManager, indexingContext);
    }

    public FileSystemUtils getFileSystemUtils() {
        // Looked up from the Spring context on first use and kept for later calls.
        if (fileSystemUtils == null) {
            fileSystemUtils = (FileSystemUtils) SpringContext.getComponent("fileSystemUtils");
        }
        return fileSystemUtils;
    }

    @Override
    public void testConnection(final RepositoryConfig config) throws ConfigException {
        // The current time in milliseconds makes the clone directory name unique for each test.
        File dir = new File(AppConfig.getTempDir(), "hg_test_clone_" + System.currentTimeMillis());
        try {
            IOHelper.mkdirs(dir);
            final StringProcessHandler processHandler = new StringProcessHandler();
            try {
                final HgCommandBuilder command = HgCommandBuilder.createTestCloneCommand(getRemoteLocationWithCredentials(), dir);
                if (isSshAuthenticatedRepo()) {
                    // ssh repositories run hg through the ssh wrapper, with spaces in its path
                    // escaped so the command line stays intact.
                    command.setSshCommand(getFileSystemUtils().spaceEscapeFilePath(SshWrapper.getPathToWrapper()));
                }
                executeCommand(command, processHandler, null, getExecutable(), TEST_CONNECTION_TIMEOUT);
            } catch (final ProcessTimeoutException e) {
                String message = DvcsContext.OBFUSCATOR.obfuscate("The operation timed out while connecting to the repository. The server may be waiting for a password.\n" + processHandler.getOutput());
                throw new ConfigException(message);
            } catch (final ProcessException e) {
                String message = DvcsContext.OBFUSCATOR.obfuscate("Error talking to repository: \n" + processHandler.getOutput() + "\n" + processHandler.getError());
                throw new ConfigException(message);
            }
        } catch (IOException e) {
            throw new ConfigException("Could not create test hg clone", e);
        } finally {
            // The temporary clone is always deleted with no depth limit, even when creating it or
            // cloning failed.
            IOHelper.recursiveDelete(dir, Integer.MAX_VALUE, true);
        }
    }

    @Override
    public ScmType getRepositoryType() {
        return ScmType.HG;
    }

    /**
     * Returns the currently configured name of the hg executable.
     *
     * @return executable name
     */
    @Override
    public String getExecutable() {
        ConfigDocument.Config serverConfig = getRootConfig().getConfig();
        // Falls back to "hg" when the server config, its hg section or the executable setting is
        // absent.
        if (serverConfig != null && serverConfig.isSetHgConfig() && serverConfig.getHgConfig().getHgExecutable() != null) {
            return serverConfig.getHgConfig().getHgExecutable();
        } else {
            return HG_DEFAULT_EXECUTABLE;
        }
    }

    @Override
    public boolean isLocalRepo() {
        return false;
    }

    public String determineEncoding() {
        final String hgEncoding = System.getenv("HGENCODING");
        String defaultEncoding = Charset.defaultCharset().name();

        // A blank or unset HGENCODING falls through to the JVM default charset.
        if (!StringUtils.isBlank(hgEncoding)) {
            if (isSupportedCharset(hgEncoding)) {
                try {
                    Charset charset = Charset.forName(hgEncoding);
                    // For example, HGENCODING=UTF-8 on a JVM whose default is ISO-8859-1 logs this
                    // warning but still returns "UTF-8".
                    if (!charset.equals(Charset.defaultCharset())) {
                        Logs.APP_LOG.warn("HGENCODING is set, but is different from the default encoding used by Java. This will cause encoding issues for filenames, branches and tags that have non-ASCII characters in them . " +
                                "The issue can be corrected by adding a -Dfile.encoding=" + charset.name() + " parameter to the FishEye/Crucible startup.");
                    }
                } catch (IllegalCharsetNameException e) {
                    // do nothing
                }

                // Returns the name exactly as it appears in the environment, not the canonical
                // charset name.
                return hgEncoding;
            } else {
                Logs.APP_LOG.warn("HGENCODING is set, but doesn't refer to a known encoding " + hgEncoding + "; using " + defaultEncoding);
            }
        }

        return defaultEncoding;
    }

    private static boolean isSupportedCharset(final String name) {
        try {
            // Malformed names make isSupported throw, so they are treated as unsupported and the
            // default encoding is used.
            return Charset.isSupported(name);
        } catch (IllegalCharsetNameException e) {
            return false;
        }
    }
}
