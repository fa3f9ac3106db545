package com.atlassian.fisheye.repomgmt.service;

import com.atlassian.fisheye.repomgmt.Configuration;
import com.atlassian.fisheye.repomgmt.utils.ManagedRepositoryUtils;
import com.atlassian.fisheye.repomgmt.utils.git.GitCommand;
import com.atlassian.fisheye.repomgmt.utils.git.GitCommandFactory;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.io.File;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Wraps the fisheye repository admin calls and git commands used for managed repositories; each
 * one lives under the root that ManagedRepositoryUtils derives from the configuration and the
 * repository name.
 */
@Component
class ManagedRepositoryServiceHelper
{
    private final RepositoryAdminService repositoryService;
    private final RepositoryManager repositoryManager;
    private final Configuration config;
    private final GitCommandFactory gitCommandFactory;

    @Autowired
    ManagedRepositoryServiceHelper(@SuppressWarnings("SpringJavaAutowiringInspection")RepositoryAdminService repositoryService,
                                   RepositoryManager repositoryManager,
                                   Configuration config)
    {
        this.repositoryService = repositoryService;
        this.repositoryManager = repositoryManager;
        this.config = config;
        this.gitCommandFactory = new GitCommandFactory(config);
    }

    /**
     * Register a new managed repository in the fisheye configs
     * @param name the repository name
     * @param description the repository description
     * @param parent the repository's logical parent, or null if it doesn't have one
     * @throws RepositoryConfigException if the repository can not be registered
     */
    void registerRepository(String name, String description, @Nullable String parent) throws RepositoryConfigException
    {
        // A blank or whitespace-only parent becomes null, so "  " is treated as no parent and
        // skips the parent lookup below.
        parent = StringUtils.trimToNull(parent);
        AuthenticationData auth = new AuthenticationData();
        // Managed repositories are local directories, so no credentials are configured for them.
        auth.setAuthenticationStyle(AuthenticationStyle.NONE);
        String location = ManagedRepositoryUtils.getRepositoryRoot(config, name).getAbsolutePath();
        GitRepositoryData repositoryData = new GitRepositoryData(name, location);
        repositoryData.setAuthentication(auth);
        repositoryData.setManaged(true);
        repositoryData.setParent(parent);
        repositoryData.setDescription(StringUtils.defaultString(description));

        if (parent != null)
        {
            RepositoryData parentData = repositoryService.getRepositoryData(parent);
            // If the lookup yields null, instanceof is false too, so an unknown parent ends in
            // IllegalArgumentException, not RepositoryConfigException.
            if (!(parentData instanceof GitRepositoryData))
            {
                throw new IllegalArgumentException("Parent repository '" + parent + "' is not a git repository");
            }
            GitRepositoryData parentGitData = (GitRepositoryData) parentData;
            // Path, block size, rename option and command timeout are copied before create, so the
            // child is registered with the parent's settings from the start.
            repositoryData.setPath(parentGitData.getPath());
            repositoryData.setBlockSize(parentGitData.getBlockSize());
            repositoryData.setRenameOption(parentGitData.getRenameOption());
            repositoryData.setCommandTimeout(parentGitData.getCommandTimeout());
        }

        repositoryService.create(repositoryData);
        // Options are set by repository name, so copying them has to follow create.
        if (parent != null)
        {
            // use same options as the parent
            repositoryService.setRepositoryOptions(name, repositoryService.getRepositoryOptions(parent));
        }
    }

    /**
     * Unregister a repository from the fisheye configs
     * @param name the repository name
     * @throws RepositoryConfigException if the repository can not be unregistered
     */
    void unregisterRepository(String name) throws RepositoryConfigException
    {
        repositoryService.delete(name);
    }

    /**
     * Returns the parent repository name of a managed repository.
     *
     * @param repository repository name
     * @return parent repository name, or null if there is none.
     */
    String getParentRepository(String repository)
    {
        // An unknown repository has no handle and is reported as having no parent.
        final RepositoryHandle handle = repositoryManager.getRepository(repository);
        if (handle != null)
        {
            final RepositoryType type = handle.getCfg().getRepositoryTypeConfig();
            if (type.isSetParent())
            {
                String parent = type.getParent();
                // A parent that is set but blank counts as none, matching the trimToNull in
                // registerRepository.
                return StringUtils.isBlank(parent) ? null : parent;
            }
        }
        return null;
    }

    /**
     * Updates all managed repositories with the provided parent to a different parent.
     * <p>
     * This method will:
     * <ol>
     *     <li>Set the origin url to the new parent path or remove it if null or empty is provided</li>
     *     <li>Set the fisheye configs parent to the new parent</li>
     * </ol>
     *
     * @param parent current parent repository name
     * @param newParent new parent repository name, or null if child should have no parent
     * @throws RepositoryConfigException if fisheye repository configs fail to be updated
     */
    void reparent(String parent, @Nullable String newParent) throws RepositoryConfigException
    {
        Set<RepositoryData> repositories = repositoryService.getRepositories();
        for (RepositoryData repository : repositories)
        {
            // Repositories without a parent are skipped, so a null parent argument never matches
            // anything.
            if (repository.getParent() != null && repository.getParent().equals(parent))
            {
                // Git failures are only logged, so the configured parent is still updated even
                // when origin could not be changed on disk.
                reparentGitRepository(repository, newParent);
                repository.setParent(newParent);
                repositoryService.update(repository);
            }
        }
    }

    /**
     * Set the parent repository remote address of a managed Git repository.
     * If newParent is not provided, the repository's remote ("origin") url is removed.
     *
     * @param repository the repository to be updated
     * @param newParent the parent repository name, or null if the repository shouldn't have a parent
     */
    private void reparentGitRepository(RepositoryData repository, @Nullable String newParent)
    {
        final String name = repository.getName();
        // An empty newParent is treated like null: origin is removed instead of repointed.
        final boolean hasNewParent = StringUtils.isNotEmpty(newParent);
        final File repositoryRoot = ManagedRepositoryUtils.getRepositoryRoot(config, name);
        final File newParentRoot = hasNewParent ? ManagedRepositoryUtils.getRepositoryRoot(config, newParent) : null;

        // Each failed check only logs a warning and leaves git untouched; the caller still updates
        // the configured parent.
        if (!repository.isManaged())
        {
            Logs.APP_LOG.warn("Can not update origin.url of a non-managed repository: " + name);
        }
        else if (repository.getType() != RepositoryData.Type.GIT)
        {
            Logs.APP_LOG.warn("Can not update origin.url of repository "+ name +" as it is not a Git repository");
        }
        else if (!repositoryRoot.isDirectory())
        {
            Logs.APP_LOG.warn("Can not update origin.url of repository " + name + 
                              " as " + repositoryRoot + " is not a directory");
        }
        else if (hasNewParent && !newParentRoot.isDirectory())
        {
            Logs.APP_LOG.warn("Can not update origin.url of repository " + name + 
                              " as " + newParentRoot + " is not a directory");
        }
        else
        {
            try
            {
                // Origin is pointed at the new parent's directory on disk, not at a URL.
                GitCommand command = hasNewParent ?
                    gitCommandFactory.getSetUrlCommand(name, "origin", newParentRoot) :
                    gitCommandFactory.getRemoveUrlCommand(name, "origin");
                command.execute();
            }
            catch (Exception e)
            {
                Logs.APP_LOG.error("Could not update origin.url for repository: " + name, e);
            }
        }
    }

    /**
     * Try to disable a repository on a best effort basis, log an error if this fails
     * @param name the repository name
     */
    void disableRepositorySafely(String name)
    {
        try
        {
            repositoryService.disable(name);
        }
        catch (Exception e)
        {
            Logs.APP_LOG.error("Could not disable the repository " + name, e);
        }
    }

    /**
     * Try to delete a repository on a best effort basis, log an error if this fails
     * @param name the repository name
     */
    void deleteRepositorySafely(String name)
    {
        try
        {
            // Deletes the whole repository root recursively. Failures are logged and not thrown,
            // so cleanup after a failed create or fork never replaces the original error.
            FileUtils.deleteDirectory(ManagedRepositoryUtils.getRepositoryRoot(config, name));
        }
        catch (Exception e) // include IllegalArgumentException
        {
            Logs.APP_LOG.error("Could not remove the repository " + name + " from disk", e);
        }
    }

    /**
     * Starts the repository then starts incremental indexing.
     * Used after a fork.
     * @param repositoryName repository to start
     * @throws RepositoryConfigException if starting the repository fails
     */
    public void startAndPingRepository(String repositoryName) throws RepositoryConfigException
    {
        startRepository(repositoryName);
        // Indexing starts only if startRepository succeeded; any start failure skips it.
        repositoryService.getIndexer(repositoryName).startIncrementalIndexing();
    }

    public void startRepository(String repositoryName) throws RepositoryConfigException
    {
        // Polling is turned off before the repository is enabled and started, so it starts without
        // polling; callers that need indexing start it explicitly.
        repositoryService.disablePolling(repositoryName);
        repositoryService.enable(repositoryName);
        repositoryService.start(repositoryName);
    }
}
