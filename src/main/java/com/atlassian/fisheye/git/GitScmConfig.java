/*
 * Reads the repository's <git> config element into the DVCS base settings: location, path,
 * encoding, block size, command timeout, rename mode and poll period. It also supplies
 * credentials, the git executable and process setup for running git. The constructor has to cast
 * and store gitConfig first, because reloadUpdateSettings and every later step read that field. A
 * bad command timeout does not throw; it is recorded with setConfigException so construction still
 * finishes. testConnection runs "git ls-remote -h" against the remote with credentials and turns
 * timeouts and process failures into ConfigException.
 */
package com.atlassian.fisheye.git;

import com.atlassian.fecru.security.Credentials;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fecru.upgrade.UpgradeManager;
import com.atlassian.fisheye.dvcs.DvcsScmConfig;
import com.atlassian.fisheye.dvcs.client.DvcsCommandBuilder;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.git.client.GitCommandBuilder;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.ProcessMonitor;
import com.atlassian.utils.process.ProcessTimeoutException;
import com.atlassian.utils.process.StringProcessHandler;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.RenameOptions;
import com.evbevex.fisheye.config1.RepositorySystemType;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.IntervalUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.google.common.base.Charsets;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class GitScmConfig extends DvcsScmConfig
{
    /**
     * String representation of the Git executable
     */
    private static final String GIT_DEFAULT_EXECUTABLE = "git";

    /**
     * The maximum amount of time to allow the test connection command to run, in milliseconds
     */
    private static final long TEST_CONNECTION_TIMEOUT = 30000;

    /**
     * The cache version number. Increment this when you want to invalidate the cache.
     */
    public static final int CACHE_VERSION = 20;

    private RenameOptions.Enum renameMode;
    /**
     * The raw <git> element, read by the constructor, reloadUpdateSettings and getCredentials; it
     * is never null after construction.
     */
    private GitRepType gitConfig;

    public GitScmConfig(final String name,
                        final RootConfig rootConfig,
                        final RepositorySystemType scmConfig,
                        final SshKeyManager sshKeyManager)
    {
        super(CACHE_VERSION,
                rootConfig,
                sshKeyManager);

        // A RepositorySystemType of some other kind fails here with ClassCastException; a null one
        // reaches the IllegalStateException below.
        gitConfig = (GitRepType) scmConfig;
        if (gitConfig == null)
        {
            throw new IllegalStateException(name + " did not contain expected <git> element");
        }

        // Must run after gitConfig is assigned, because it reads the updater settings from that
        // field.
        reloadUpdateSettings();

        initRepoLocationAndCredentials(gitConfig);

        // An unset or blank path becomes "", the same as the repository root.
        if (gitConfig.isSetPath() && !StringUtils.isBlank(gitConfig.getPath()))
        {
            setPath(gitConfig.getPath());
            // Removes a single leading slash: "/sub/dir" becomes "sub/dir" and "/" becomes "".
            // Only one slash is dropped, so "//x" becomes "/x".
            if (getPath() != null && getPath().length() > 0 && getPath().charAt(0) == '/') // weird special case for roots of repos
            {
                setPath(getPath().substring(1));
            }
        }
        else
        {
            setPath("");
        }
        // The encoding is always UTF-8; the config has no setting for it.
        setEncoding(Charsets.UTF_8);
        if (gitConfig.isSetBlocksize())
        {
            setBlockSize(gitConfig.getBlocksize().intValue());
        }
        else
        {
            setBlockSize(getDefaultBlockSize());
        }
        // A timeout made only of whitespace counts as unset and gets the default. The untrimmed
        // string is what goes to Interval.
        if (gitConfig.isSetCommandTimeout() && !StringUtil.nullOrEmpty(gitConfig.getCommandTimeout().trim()))
        {
            String commandTimeoutStr = gitConfig.getCommandTimeout();
            try
            {
                setCommandTimeout(new Interval(commandTimeoutStr));
            }
            catch (NumberFormatException e)
            {
                // setCommandTimeout is not called on this path; the error is stored and
                // construction carries on.
                setConfigException("Command timeout interval is not valid: " + commandTimeoutStr);
            }
        }
        else
        {
            setCommandTimeout(getDefaultCommandTimeout());
        }

        if (gitConfig.isSetRenames())
        {
            setRenameMode(gitConfig.getRenames());
        }
        else
        {
            // With no renames setting, NONE is used, so getRenameMode never returns null after
            // construction.
            setRenameMode(RenameOptions.NONE);
        }
    }

    public void reloadUpdateSettings()
    {
        // With no updater element, null is passed and getDefaultPollPeriod is given as the
        // fallback argument.
        final String pollPeriodString = gitConfig.isSetUpdater() ? gitConfig.getUpdater().getPollPeriod() : null;
        setPollPeriod(IntervalUtils.convertStringToLongOrNever(pollPeriodString, getDefaultPollPeriod()));
    }

    public Credentials getCredentials()
    {
        // Password auth is checked first, so it wins if both password and SSH auth are set.
        if (gitConfig.isSetPasswordAuth())
        {
            return createCredentials(gitConfig.getPasswordAuth());
        }
        else if (gitConfig.isSetSshAuth())
        {
            return createCredentials(gitConfig.getSshAuth());
        }
        else
        {
            // no authentication configured, returns null
            return null;
        }
    }

    private void initRepoLocationAndCredentials(final GitRepType gitConfig)
    {
        // Only the location is stored here; getCredentials builds credentials on demand from
        // gitConfig.
        setLocation(gitConfig.getLocation());
    }

    public GitRepositoryEngine createRepositoryEngine(final RepositoryConfig repoConfig, UpgradeManager upMan, IndexingContext indexingContext)
    {
        return new GitRepositoryEngine(repoConfig, upMan, indexingContext);
    }

    @Override
    protected ExternalProcessBuilder createProcessBuilder(DvcsCommandBuilder command,
            PluggableProcessHandler handler,
            File workingDir,
            String executable,
            long timeout,
            ProcessMonitor...monitors) throws ProcessException
    {
        ExternalProcessBuilder processBuilder = super.createProcessBuilder(command, handler, workingDir, executable, timeout, monitors);
        // For SSH-authenticated repositories, git's GIT_SSH environment variable is set to the
        // wrapper command, so git runs its SSH transport through that wrapper.
        if (isSshAuthenticatedRepo())
        {
            processBuilder.env("GIT_SSH", SshWrapper.getSshWrapperCmd(true));
        }
        return processBuilder;
    }

    public void testConnection(RepositoryConfig config) throws ConfigException
    {
        final StringProcessHandler handler = new StringProcessHandler();
        try
        {
            // Lists only the remote's heads, runs with a null working directory, and is limited by
            // TEST_CONNECTION_TIMEOUT.
            executeCommand(new GitCommandBuilder("ls-remote", "-h", getRemoteLocationWithCredentials()), handler, null, getExecutable(), TEST_CONNECTION_TIMEOUT);
        }
        catch (ProcessTimeoutException e)
        {
            // A timeout message includes only the captured output. The general failure below adds
            // the captured error stream as well.
            String message = DvcsContext.OBFUSCATOR.obfuscate("The operation timed out while connecting to the repository. The server may be waiting for a password.\n" + handler.getOutput());
            throw new ConfigException(message);
        }
        catch (ProcessException e)
        {
            String message = DvcsContext.OBFUSCATOR.obfuscate("Error talking to repository: \n" + handler.getOutput() + "\n" + handler.getError());
            throw new ConfigException(message);
        }
    }

    public ScmType getRepositoryType()
    {
        return ScmType.GIT;
    }

    public boolean isLocalRepo()
    {
        // Always false; Git repositories here are always treated as remote.
        return false;
    }

    public RenameOptions.Enum getRenameMode()
    {
        return renameMode;
    }

    public void setRenameMode(final RenameOptions.Enum renameMode)
    {
        this.renameMode = renameMode;
    }

    public String getExecutable()
    {
        // The server-wide git executable is used only when the root config has a git config
        // element with a non-null executable; otherwise the plain "git" command name is used.
        ConfigDocument.Config serverConfig = getRootConfig().getConfig();
        if (serverConfig != null && serverConfig.isSetGitConfig())
        {
            if (serverConfig.getGitConfig().getGitExecutable() != null)
            {
                return serverConfig.getGitConfig().getGitExecutable();
            }
        }
        return GIT_DEFAULT_EXECUTABLE;
    }
}
