/*
 * Creates, forks, deletes and lists Git repositories kept under the configured managed-repository
 * root and registered in FishEye's repository configs. Each changing operation reads caller
 * details on the calling thread, then hands a Callable to submitAsCaller. That Callable checks the
 * target path, runs a git command from GitCommandFactory, and then registers, unregisters or
 * starts the repository through ManagedRepositoryServiceHelper, in a fixed order. Some failures
 * clean up after themselves and others leave partial state. The queries isManaged, listManaged and
 * getUrl run on the calling thread and need both the config flag and the directory on disk.
 */
package com.atlassian.fisheye.repomgmt.service;

import com.atlassian.crucible.resource.ThreadPool;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.repomgmt.Configuration;
import com.atlassian.fisheye.repomgmt.utils.ManagedRepositoryUtils;
import com.atlassian.fisheye.repomgmt.utils.git.ConfigCommand;
import com.atlassian.fisheye.repomgmt.utils.git.GitCommandFactory;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.UrlUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Create, fork and delete run on the shared thread pool. Their failures reach the caller through
 * the returned Future, which wraps the RepositoryChangeException in an ExecutionException on get.
 * Each runs as the caller: the caller's effective principal is pushed on the pool thread for its run.
 */
@Service("managedRepositoryService")
@AvailableToPlugins
public final class ManagedRepositoryServiceImpl implements ManagedRepositoryService
{
    private final Configuration config;
    /**
     * Built here from the injected config rather than injected, just as the helper builds its own.
     */
    private final GitCommandFactory gitCommandFactory;
    private final RepositoryManager repositoryManager;
    private final ManagedRepositoryServiceHelper helper;
    private final ThreadPool threadPool;
    private final ImpersonationService impersonationService;
    private final EffectiveUserProvider effectiveUserProvider;

    @Autowired
    public ManagedRepositoryServiceImpl(@SuppressWarnings("SpringJavaAutowiringInspection") Configuration config,
                                        RepositoryManager repositoryManager,
                                        ManagedRepositoryServiceHelper helper,
                                        ThreadPool threadPool,
                                        ImpersonationService impersonationService,
                                        EffectiveUserProvider effectiveUserProvider)
    {
        this.config = config;
        this.repositoryManager = repositoryManager;
        this.helper = helper;
        this.impersonationService = impersonationService;
        this.effectiveUserProvider = effectiveUserProvider;
        this.gitCommandFactory = new GitCommandFactory(config);
        this.threadPool = threadPool;
    }

    @Override
    public Future<ManagedRepositoryResult> createManaged(final ScmType type, final String name, final String description) {
        // Any type other than GIT throws IllegalArgumentException on the calling thread, before
        // any task is submitted.
        Preconditions.checkArgument(type == ScmType.GIT, "Unsupported type: " + type);
        // The user and site URL are read before submission, so the returned URL reflects the
        // caller at call time; the task only reads these final copies.
        final String currentUser = getCurrentUser();
        final String siteUrl = UrlUtils.getSiteUrl();

        return submitAsCaller(new Callable<ManagedRepositoryResult>()
        {
            @Override
            public ManagedRepositoryResult call() throws RepositoryChangeException
            {
                // Throws if anything already exists at the target path, so init never runs over
                // existing data.
                validateCanCreateRepository(name);

                try
                {
                    // Nothing is registered yet, so a failure here needs no cleanup.
                    gitCommandFactory.getInitCommand(name, true).execute();
                }
                catch (Exception e)
                {
                    throw new RepositoryChangeException("Could not create the repository on disk: " + name, e);
                }

                try
                {
                    // Turns on the HTTP_RECEIVEPACK setting, then registers the repository with no
                    // parent; if either step fails, the new directory is deleted so a later create
                    // with the same name can pass validation.
                    gitCommandFactory.getConfigCommand(name, ConfigCommand.HTTP_RECEIVEPACK, true).execute();
                    helper.registerRepository(name, description, null);
                }
                catch (Exception e)
                {
                    helper.deleteRepositorySafely(name);
                    throw new RepositoryChangeException("Could not create the repository " + name, e);
                }

                try
                {
                    // A start failure does no cleanup: the repository stays on disk and
                    // registered, and only the exception reports it.
                    helper.startRepository(name);
                }
                catch (Exception e)
                {
                    throw new RepositoryChangeException("Could not start the repository " + name, e);
                }

                // currentUser may be null when impersonationService reports no user.
                final String url = ManagedRepositoryUtils.getRepositoryURI(siteUrl, currentUser, name);
                return new ManagedRepositoryResult(name, url);
            }
        });
    }

    @Override
    public Future<ManagedRepositoryResult> forkManaged(final ScmType type, final String name, final String forkName, final String description) {
        Preconditions.checkArgument(type == ScmType.GIT, "Unsupported type: " + type);
        final String currentUser = getCurrentUser();
        final String siteUrl = UrlUtils.getSiteUrl();

        return submitAsCaller(new Callable<ManagedRepositoryResult>()
        {
            @Override
            public ManagedRepositoryResult call() throws RepositoryChangeException
            {
                // Only the fork's target path is checked; the source repository name is passed to
                // clone unchecked.
                validateCanCreateRepository(forkName);

                try
                {
                    gitCommandFactory.getCloneCommand(name, forkName).execute();
                }
                catch (Exception e)
                {
                    throw new RepositoryChangeException("Could not fork the repository " + name + " to " + forkName + " on disk", e);
                }

                try
                {
                    // With name as the parent, the helper copies the source's path, block size,
                    // rename option, command timeout and repository options to the fork.
                    helper.registerRepository(forkName, description, name);
                }
                catch (Exception e)
                {
                    // attempt to clean up
                    helper.deleteRepositorySafely(forkName);
                    throw new RepositoryChangeException("Could not fork the repository " + name + " to " + forkName, e);
                }

                final List<String> copyErrors = new ArrayList<String>();

                try
                {
                    // Index copy problems are gathered into copyErrors instead of thrown, and the
                    // copy runs before startAndPingRepository begins incremental indexing.
                    repositoryManager.copyRepositoryIndex(name, forkName, copyErrors);
                    helper.startAndPingRepository(forkName);
                }
                catch (Exception e)
                {
                    // This failure leaves the clone on disk and registered.
                    throw new RepositoryChangeException("Could not start the repository " + forkName, e);
                }

                final String url = ManagedRepositoryUtils.getRepositoryURI(siteUrl, currentUser, forkName);
                final ManagedRepositoryResult result = new ManagedRepositoryResult(forkName, url);
                // The copy errors are attached to the result only when there are some, so an
                // error-free fork returns the plain result.
                return copyErrors.isEmpty() ? result : result.addCopyErrors(copyErrors);
            }
        });
    }

    @Override
    public boolean isManaged(String name) {
        final RepositoryHandle repository = repositoryManager.getRepository(name);
        // An unknown name has a null handle and counts as not managed.
        return repository != null && isManagedGit(repository);
    }

    private boolean isManagedGit(RepositoryHandle repository) {
        RepositoryType repositoryType = repository.getCfg().getRepositoryTypeConfig();

        // Both the managed flag must be set and true and the directory must exist; a configured
        // repository whose directory has been removed reports as unmanaged.
        if (repositoryType.isSetManaged() && repositoryType.getManaged()) {
            // check that the repository directory exists on disk
            File repositoryRoot = ManagedRepositoryUtils.getRepositoryRoot(config, repository.getName());
            return repositoryRoot.isDirectory();
        }

        return false;
    }

    @Override
    public Future<ManagedRepositoryResult> deleteManaged(final String name) {
        return submitAsCaller(new Callable<ManagedRepositoryResult>()
        {
            @Override
            public ManagedRepositoryResult call() throws RepositoryChangeException
            {
                try
                {
                    // The disk delete runs first; if it fails, the repository is only disabled and
                    // stays registered.
                    gitCommandFactory.getDeleteCommand(name).execute();
                }
                catch (Exception e)
                {
                    // attempt to disable the repository, best effort. Log an error in case it doesn't succeed
                    helper.disableRepositorySafely(name);
                    throw new RepositoryChangeException("Could not delete repository " + name, e);
                }

                try
                {
                    // Must lookup the parent before removing repository from fisheye configs.
                    String parent = helper.getParentRepository(name);
                    helper.unregisterRepository(name);
                    // After the parent has been removed from fisheye configs. reparent all the child repositories.
                    helper.reparent(name, parent);

                    // A deleted repository has no URL, so the result carries null.
                    return new ManagedRepositoryResult(name, null);
                }
                catch (Exception e)
                {
                    // This also wraps failures of the parent lookup and unregister steps; by then
                    // the directory delete has already succeeded.
                    throw new RepositoryChangeException("Could not reparent repositories whose parent is " + name, e);
                }
            }
        });
    }

    @Override
    public Iterable<String> listManaged() {
        List<RepositoryHandle> repositories = repositoryManager.getHandles();

        // Names come out in the order that getHandles returns the handles.
        List<String> managedRepositories = new LinkedList<String>();

        for (RepositoryHandle repository : repositories) {
            if (isManagedGit(repository))
                managedRepositories.add(repository.getName());
        }

        return managedRepositories;
    }

    @Override
    public String getUrl(String name) {
        // No user is passed, so the URL is built without a user part, and unmanaged names give
        // null.
        if (isManaged(name))
            return ManagedRepositoryUtils.getRepositoryURI(UrlUtils.getSiteUrl(), (String) null, name);
        else
            return null;
    }

    /**
     * Submits the task to the thread pool, where it runs under the caller's effective principal and
     * closes the Hibernate session it leaves open.
     */
    private Future<ManagedRepositoryResult> submitAsCaller(final Callable<ManagedRepositoryResult> task)
    {
        // Read on the submitting thread, because the pool thread keeps its own effective-user
        // state.
        final Principal principal = effectiveUserProvider.getEffectivePrincipal();
        final User user = effectiveUserProvider.getEffectiveUser();
        return threadPool.getExecutor().submit(new Callable<ManagedRepositoryResult>()
        {
            @Override
            public ManagedRepositoryResult call() throws Exception
            {
                effectiveUserProvider.pushEffectivePrincipal(principal, user);
                try
                {
                    return task.call();
                }
                finally
                {
                    // Popping in finally stops this principal from leaking into the next task that
                    // reuses the pooled thread, even when the task throws.
                    effectiveUserProvider.popEffectivePrincipal();
                    // as at the end of a request: the session the admin calls opened on this thread ends
                    new TxHelper().closeSession();
                }
            }
        });
    }

    private String getCurrentUser()
    {
        // A missing current user gives a null name, not an exception.
        UserData currentUser = impersonationService.getCurrentUser(null);
        return currentUser == null ? null : currentUser.getUserName();
    }

    private void validateCanCreateRepository(String name) throws RepositoryChangeException
    {
        File repositoryRoot = ManagedRepositoryUtils.getRepositoryRoot(config, name);
        // A file and a directory are rejected separately so that the message names what is in the
        // way.
        if (repositoryRoot.isFile())
        {
            throw new RepositoryChangeException("Can not create the repository " + name + " at " + repositoryRoot + ": a file exists at the same location");
        }
        else if (repositoryRoot.isDirectory())
        {
            throw new RepositoryChangeException("Can not create the repository " + name + " at " + repositoryRoot + ": a directory exists at the same location");
        }
    }
}
