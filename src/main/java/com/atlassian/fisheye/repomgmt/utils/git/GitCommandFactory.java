/*
 * Builds GitCommand objects for managed repositories, turning each repository name into its root
 * folder through ManagedRepositoryUtils and the shared Configuration. Most commands are anonymous
 * GitCommand subclasses whose instance initialisers add their arguments after the subcommand. The
 * delete command instead overrides execute to remove the folder from Java, without running git.
 * Commands are only built here; running them is left to the caller.
 */
package com.atlassian.fisheye.repomgmt.utils.git;

import com.atlassian.fisheye.repomgmt.Configuration;
import com.atlassian.fisheye.repomgmt.utils.ManagedRepositoryUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Makes the git commands that change managed repositories, each working on the repository's root
 * folder.
 */
public class GitCommandFactory
{
    private final Configuration config;

    public GitCommandFactory(Configuration config)
    {
        this.config = config;
    }

    private File root(String name)
    {
        return ManagedRepositoryUtils.getRepositoryRoot(config, name);
    }

    /**
     * "git init [--bare] ROOT".
     */
    public GitCommand getInitCommand(String name, boolean bare)
    {
        final File root = root(name);
        // The initialiser block runs after the GitCommand constructor, so --bare, when asked for,
        // comes before the folder.
        return new GitCommand(config, "init")
        {
            {
                if (bare)
                {
                    addArgument("--bare");
                }
                addArgument(root);
            }
        };
    }

    public GitCommand getConfigCommand(String name, String key, Object value)
    {
        return new ConfigCommand(config, root(name), key, value);
    }

    /**
     * "git clone --bare SOURCE_ROOT FORK_ROOT"; the fork's origin is the source's folder.
     */
    public GitCommand getCloneCommand(String name, String forkName)
    {
        final File source = root(name);
        final File fork = root(forkName);
        return new GitCommand(config, "clone")
        {
            {
                addArgument("--bare");
                addArgument(source);
                addArgument(fork);
            }
        };
    }

    /**
     * Removes the repository's folder from disk.
     */
    public GitCommand getDeleteCommand(String name)
    {
        final File root = root(name);
        return new GitCommand(config, "delete")
        {
            @Override
            public void execute()
            {
                try
                {
                    // Removes the folder and everything under it. execute declares no checked
                    // exception, so a failure is rethrown as an IllegalStateException.
                    FileUtils.deleteDirectory(root);
                }
                catch (IOException e)
                {
                    throw new IllegalStateException("Could not delete " + root, e);
                }
            }

            @Override
            public String toString()
            {
                // The description shows the folder being deleted rather than a git command line.
                return "delete " + root;
            }
        };
    }

    /**
     * Points the remote at another repository's folder.
     */
    public GitCommand getSetUrlCommand(String name, String remote, File url)
    {
        // Sets remote.REMOTE.url through git config; the absolute path keeps the remote usable
        // from any working directory.
        return new ConfigCommand(config, root(name), "remote." + remote + ".url", url.getAbsolutePath());
    }

    /**
     * "git remote rm REMOTE".
     */
    public GitCommand getRemoveUrlCommand(String name, final String remote)
    {
        return new GitCommand(config, "remote", root(name))
        {
            {
                // "rm" comes before the remote name, giving "git remote rm REMOTE" in the
                // repository's root.
                addArgument("rm");
                addArgument(remote);
            }
        };
    }
}
