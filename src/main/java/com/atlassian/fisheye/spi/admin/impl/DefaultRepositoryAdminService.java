/*
 * Administers the configured source repositories. It reads and edits their entries in the shared
 * application configuration and converts between those XML-bound types and the plain data objects
 * given to callers. It also drives each repository's lifecycle and indexing through handles
 * obtained from the repository manager. Most public methods first require an admin or the super
 * user, then hold the reentrant configLock while they read or write the configuration, and persist
 * changes through saveConfig. Updates merge new values into the live entry field by field and
 * report whether a restart or reindex is needed. Lifecycle calls enforce an order: a repository
 * must be enabled to have a state, running to be stopped, and stopped to be started, disabled or,
 * when enabled, deleted.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.checkouturl.CheckoutURLAdminManager;
import com.atlassian.fecru.page.Page;
import com.atlassian.fecru.page.PageRequest;
import com.atlassian.fecru.security.SshKey;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.event.RepositoryDeletedEventImpl;
import com.atlassian.fisheye.spi.admin.data.AdvancedLinker;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePath;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HasAuthenticationData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.ImportMode;
import com.atlassian.fisheye.spi.admin.data.PolledUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryState;
import com.atlassian.fisheye.spi.admin.data.RepositoryUpdateResult;
import com.atlassian.fisheye.spi.admin.data.SimpleLinker;
import com.atlassian.fisheye.spi.admin.data.TarballSettings;
import com.atlassian.fisheye.spi.admin.data.UpdateOptions;
import com.atlassian.fisheye.spi.admin.services.CvsRepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.atlassian.fisheye.spi.admin.services.RepositoryIndexer;
import com.atlassian.fisheye.spi.admin.services.RepositorySearchCriteria;
import com.atlassian.fisheye.spi.admin.services.RepositoryStateException;
import com.atlassian.guava.base.Strings;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryConfigFactory;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.HgRepType;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.PasswordAuthenticationType;
import com.evbevex.fisheye.config1.PolledUpdaterType;
import com.evbevex.fisheye.config1.RenameOptions;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SshKeyAuthenticationType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.impl.NullLicenseEnforcer;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.UrlUtils;
import com.evbevex.fisheye.util.XmlbeansUtil;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Sets;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered with Spring under the bean name repositoryAdminService, and annotated so that the
 * same instance is offered to plugins.
 */
@Component ("repositoryAdminService")
@AvailableToPlugins
public class DefaultRepositoryAdminService implements RepositoryAdminService
{
    // Supplies the live RepositoryHandle for a name, runs repositories on start, and rebuilds its
    // list after create and delete.
    private final RepositoryManager repositoryManager;
    // Stores SSH key pairs by name. Keys are saved during create, update and connection tests, and
    // removed when they are replaced, used only for a test, or belong to a deleted repository.
    private final SshKeyManager sshKeyManager;
    // Used only by delete, which publishes a RepositoryDeletedEventImpl after the entry and its
    // storage are gone.
    private final EventPublisher eventPublisher;
    // Consulted by ensureAdminPermission for the admin flag and the effective principal.
    private final EffectiveUserProvider effectiveUserProvider;
    // Holds the show-checkout flag and checkout URL, both per repository and as defaults. The
    // options methods read and write these here, not through the options helpers.
    private final CheckoutURLAdminManager checkoutUrlAdminManager;
    // Used only by testConnectionFor to build a throwaway RepositoryConfig from a candidate entry.
    private final RepositoryConfigFactory repositoryConfigFactory;
    // Used only by ensureGroupExists to look up group info.
    private final UserManager userManager;
    // prevents concurrent modification of config
    private final Lock configLock = new ReentrantLock();

    // indentation to apply to new repositories (for pretty-printed xml)
    private static final int REPO_INDENT = 2;

    // 20 * 1000 = 20000 ms, so 20 seconds. Used by stopAndWait(name) and by fullReindex when a
    // running repository must be stopped first.
    private static final long STOP_RUNNING_TIMEOUT_MS = 20 * 1000;



    // Package-private constructor for Spring autowiring. It only stores the collaborators and
    // reads nothing from the configuration.
    @Autowired
    DefaultRepositoryAdminService(final RepositoryManager repositoryManager,
                                  final SshKeyManager sshKeyManager,
                                  final EventPublisher eventPublisher,
                                  final EffectiveUserProvider effectiveUserProvider,
                                  final CheckoutURLAdminManager checkoutUrlAdminManager,
                                  final RepositoryConfigFactory repositoryConfigFactory,
                                  final UserManager userManager)
    {
        this.repositoryManager = repositoryManager;
        this.sshKeyManager = sshKeyManager;
        this.eventPublisher = eventPublisher;
        this.effectiveUserProvider = effectiveUserProvider;
        this.checkoutUrlAdminManager = checkoutUrlAdminManager;
        this.repositoryConfigFactory = repositoryConfigFactory;
        this.userManager = userManager;
    }

    @Override
    public Set<String> getNames()
    {
        ensureAdminPermission();

        // Holding configLock while iterating keeps this service's create and delete from adding or
        // removing entries mid-loop.
        configLock.lock();
        try
        {
            Set<String> result = new HashSet<String>();
            // Collected into a HashSet, so order is unspecified and two entries with exactly the
            // same name collapse to one.
            for (RepositoryType repType : AppConfig.getsConfig().getConfig().getRepositoryArray())
            {
                result.add(repType.getName());
            }
            return result;
        }
        finally
        {
            configLock.unlock();
        }
    }

    @Override
    public boolean exists(final String name)
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            // A null name skips the scan and returns false instead of failing inside
            // equalsIgnoreCase.
            if (name != null)
            {
                for (RepositoryType repType : AppConfig.getsConfig().getConfig().getRepositoryArray())
                {
                    // Matching ignores case, so asking for "Repo" finds an entry named "repo".
                    // create and delete rely on this check.
                    if (name.equalsIgnoreCase(repType.getName()))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        finally
        {
            configLock.unlock();
        }
    }

    @Override
    public Set<RepositoryData> getRepositories()
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            // We return a sorted Set so that the returned entries are in a predictable order (by name).
            Set<RepositoryData> result = new TreeSet<RepositoryData>(new Comparator<RepositoryData>()
            {
                @Override
                public int compare(final RepositoryData repositoryData1, final RepositoryData repositoryData2)
                {
                    return repositoryData1.getName().compareTo(repositoryData2.getName());
                }
            });

            for (RepositoryType repType : AppConfig.getsConfig().getConfig().getRepositoryArray())
            {
                // getRepositoryData checks permission and takes configLock again; ReentrantLock
                // lets the current holder re-enter. It throws NotFoundException if the manager has
                // no handle for a configured name.
                result.add(getRepositoryData(repType.getName()));
            }
            return result;
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Loads every repository through getRepositories, filters with the three criteria combined by
    // AND, and pages the result. A null criterion matches everything, and the pages keep the name
    // order of the sorted set.
    public Page<RepositoryData> searchRepositories(final RepositorySearchCriteria repositorySearchCriteria,
                                                   final PageRequest pageRequest)
    {
        final Set<RepositoryData> repositoriesData = getRepositories();
        Predicate<RepositoryData> filter = Predicates.and(
                typePredicate(repositorySearchCriteria.type),
                enabledPredicate(repositorySearchCriteria.enabled),
                startedPredicate(repositorySearchCriteria.started)
        );

        // Sets.filter returns a live filtered view, so each predicate runs when the page builder
        // iterates. That is when isEnabled and getState are called for each entry.
        final Set<RepositoryData> repositoriesDataFiltered = Sets.filter(repositoriesData, filter);
        return Page.Builder.buildFromAllDataIterable(repositoriesDataFiltered, pageRequest);
    }

    private Predicate<RepositoryData> typePredicate(final String type)
    {
        return new Predicate<RepositoryData>()
        {
            @Override
            public boolean apply(final RepositoryData repositoryData)
            {
                // Compared ignoring case with the type's name field, so a requested "GIT" matches
                // a type whose name is "git"; a null type accepts all.
                return type == null || type.equalsIgnoreCase(repositoryData.getType().name);
            }
        };
    }

    private Predicate<RepositoryData> enabledPredicate(final Boolean enabled)
    {
        return new Predicate<RepositoryData>()
        {
            @Override
            public boolean apply(final RepositoryData repositoryData)
            {
                // The Boolean is unboxed for the comparison with isEnabled's primitive result, so
                // this compares values, not references.
                return enabled == null || enabled == isEnabled(repositoryData.getName());
            }
        };
    }

    private Predicate<RepositoryData> startedPredicate(final Boolean started)
    {
        return new Predicate<RepositoryData>()
        {
            @Override
            public boolean apply(final RepositoryData repositoryData)
            {
                // A null criterion does not filter on state at all.
                if (started == null)
                {
                    return true;
                }

                // A disabled repository counts as not started. This check must precede getState,
                // which throws IllegalStateException for disabled repositories.
                if (!isEnabled(repositoryData.getName()))
                {
                    return !started;
                }

                final RepositoryState state = getState(repositoryData.getName());
                // Only RUNNING counts as started, so STARTING and STOPPING repositories match
                // started=false.
                final boolean stateRunning = state == RepositoryState.RUNNING;

                return started == stateRunning;
            }
        };
    }








    // Converts the handle's current XML entry into a data object. Throws NotFoundException when
    // the manager has no handle for the name.
    @Override
    public RepositoryData getRepositoryData(String name)
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            RepositoryHandle repHandle = getRepositoryHandle(name);
            return AdminSpiUtil.toRepositoryData(repHandle.getCfg().getRepositoryTypeConfig());
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Called only for the NotFoundException that getRepositoryHandle throws for an unknown name;
    // the handle is discarded.
    private void ensureRepositoryExists(String name)
    {
        getRepositoryHandle(name);
    }

    // Assembles the repository's own options through RepositoryOptionsHelper. For each inheritable
    // setting a null value means the repository follows the global default.
    @Override
    public RepositoryOptions getRepositoryOptions(String repoName)
    {
        ensureAdminPermission();

        // The existence check runs before the lock, so an unknown name fails before any helper is
        // built.
        ensureRepositoryExists(repoName);
        configLock.lock();
        try
        {
            RepositoryOptions options = new RepositoryOptions();
            RepositoryOptionsHelper helper = new RepositoryOptionsHelper(repoName);
            final boolean usingDefaultPermissions = helper.isUsingDefaultsPermissions();
            options.setUsingDefaultsPermissions(usingDefaultPermissions);
            // If we are using the defaults, then these two must be unset
            options.setAllowAnon(helper.isAllowAnon() && !usingDefaultPermissions);
            options.setAllowLoggedUsers(helper.isAllowLoggedUsers() && !usingDefaultPermissions);
            // Null is the marker for "use the default". setRepositoryOptions reads null back the
            // same way, so passing this object back unchanged keeps each setting's inheritance.
            if (helper.isUsingDefaultChangesetDiscussionsEnabled())
            {
                options.setChangesetDiscussionsEnabled(null);
            }
            else 
            {
                options.setChangesetDiscussionsEnabled(helper.isChangesetDiscussionsEnabled());
            }

            if (helper.isUsingDefaultWatchesEnabled())
            {
                options.setWatchesEnabled(null);
            }
            else
            {
                options.setWatchesEnabled(helper.isWatchesEnabled());
            }
            options.setSimpleLinkers(helper.getSimpleLinkers());
            options.setAdvancedLinkers(helper.getAdvancedLinkers());
            options.setAllowIncludes(helper.getAllowIncludePaths());
            options.setAllowExcludes(helper.getAllowExcludeGlobs());
            options.setHiddenDirectories(helper.getHiddenDirectories());
            options.setRequiredGroups(helper.getRequiredGroups());
            options.setExternalAuthSettings(helper.getExternalAuthSettings());
            if (helper.isUsingDefaultCommitMessageSyntaxSettings())
            {
                options.setCommitMessageSyntaxSettings(null);
            }
            else
            {
                options.setCommitMessageSyntaxSettings(helper.getCommitMessageSyntaxSettings());
            }

            if (helper.isUsingDefaultTarballSettings())
            {
                options.setTarballSettings(null);
            }
            else
            {
                options.setTarballSettings(helper.getTarballSettings());
            }

            if (helper.isUsingDefaultMaxIndexableSize())
            {
                options.setMaxIndexableSize(null);
            }
            else
            {
                options.setMaxIndexableSize(helper.getMaxIndexableSize());
            }

            if (helper.isUsingDefaultUpdateOptions())
            {
                options.setUpdateOptions(null);
            }
            else
            {
                options.setUpdateOptions(helper.getUpdateOptions());
            }

            // Checkout settings come from the checkout URL manager, not from the options helper.
            options.setShowCheckoutURL(checkoutUrlAdminManager.getRepositoryShowCheckoutUrl(repoName));
            Map<String, String> checkoutUrl = checkoutUrlAdminManager.getCheckoutUrl(repoName);
            // When no repository-specific URL is stored, the default computed for this repository
            // is shown instead. setRepositoryOptions drops a URL equal to that default, which
            // keeps the two methods consistent.
            options.setCheckoutURL(checkoutUrl == null ? checkoutUrlAdminManager.getDefaultCheckoutUrl(repoName, null) : checkoutUrl);

            return options;
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Writes the given options through the helper and saves. It then reloads linkers and update
    // options only when those changed, and finally stores the checkout settings. Passing back
    // unchanged output of getRepositoryOptions returns early without saving.
    @Override
    public void setRepositoryOptions(String repoName, RepositoryOptions options)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            // Fetching the current options also throws NotFoundException for an unknown
            // repository. The result is used both for the early return and for the change checks
            // after saving.
            RepositoryOptions existingOptions = getRepositoryOptions(repoName);
            if (existingOptions.equals(options))
            {
                // no need to save anything if the options are the same
                return;
            }
            RepositoryOptionsHelper helper = new RepositoryOptionsHelper(repoName);
            final boolean usingDefaultsPermissions = options.isUsingDefaultsPermissions();
            // Permissions are either wholly inherited or wholly local. Inheriting removes every
            // local permission entry, including the write variants, so nothing stale remains.
            if (usingDefaultsPermissions)
            {
                helper.setUseDefaultsPermissions(true);
                helper.removeAllowAnon();
                helper.removeAllowAnonWrite();
                helper.removeAllowLoggedUsers();
                helper.removeAllowLoggedUsersWrite();
                helper.removeRequiredGroups();
                helper.removeRequiredWriteGroups();
            }
            else
            {
                // In the local branch the read flags and groups come from options. The
                // write-related entries are removed in both branches, and nothing from options is
                // written to them.
                helper.setUseDefaultsPermissions(false);
                helper.setAllowAnon(options.isAllowAnon());
                helper.setAllowLoggedUsers(options.isAllowLoggedUsers());
                helper.setRequiredGroups(options.getRequiredGroups());
                helper.removeAllowAnonWrite();
                helper.removeAllowLoggedUsersWrite();
                helper.removeRequiredWriteGroups();
            }

            // A null flag switches the repository back to the default; a non-null value overrides
            // it. The same pattern is used for the watches, commit message, tarball, size and
            // update settings below.
            if (options.isChangesetDiscussionsEnabled() == null)
            {
                helper.useDefaultChangesetDiscussionsEnabled();
            }
            else
            {
                helper.setChangesetDiscussionEnabled(options.isChangesetDiscussionsEnabled());
            }

            if (options.isWatchesEnabled() == null)
            {
                helper.useDefaultWatchesEnabled();
            }
            else
            {
                helper.setWatchesEnabled(options.isWatchesEnabled());
            }

            helper.setSimpleLinkers(options.getSimpleLinkers());
            helper.setAdvancedLinkers(options.getAdvancedLinkers());
            helper.setAllowIncludePaths(options.getAllowIncludes());
            helper.setAllowExcludeGlobs(options.getAllowExcludes());
            helper.setHiddenDirectories(options.getHiddenDirectories());
            helper.setExternalAuth(options.getExternalAuthSettings());

            if (options.getCommitMessageSyntaxSettings() == null)
            {
                helper.useDefaultCommitMessageSyntaxSettings();
            }
            else
            {
                helper.setCommitMessageSyntaxSettings(options.getCommitMessageSyntaxSettings());
            }

            if (options.getTarballSettings() == null)
            {
                helper.useDefaultTarballSettings();
            }
            else
            {
                helper.setTarballSettings(options.getTarballSettings());
            }

            if (options.getMaxIndexableSize() == null)
            {
                helper.useDefaultMaxIndexableSize();
            }
            else
            {
                helper.setMaxIndexableSize(options.getMaxIndexableSize());
            }

            // Update options that are neither null nor PolledUpdateOptions match no branch, so the
            // stored update setting is left as it was.
            if (options.getUpdateOptions() == null)
            {
                helper.useDefaultUpdateOptions();
            }
            else if (options.getUpdateOptions() instanceof PolledUpdateOptions)
            {
                helper.setUpdateOptions((PolledUpdateOptions) options.getUpdateOptions());
            }

            saveConfig(); // This needs to be done before we reload the linkers
            // A change in either simple or advanced linkers reloads the linkers.
            if (!existingOptions.getSimpleLinkers().equals(options.getSimpleLinkers())
                || !existingOptions.getAdvancedLinkers().equals(options.getAdvancedLinkers()))
            {
                helper.updateLinkers();
            }

            // Objects.equal is null-safe, so switching between the default (null) and a
            // repository-specific setting also triggers a reload.
            if (!Objects.equal(existingOptions.getUpdateOptions(), options.getUpdateOptions()))
            {
                helper.reloadUpdateOptions();
            }

            // The show-checkout flag is stored on every call, whether or not it changed.
            checkoutUrlAdminManager.setRepositoryShowCheckoutUrl(repoName, options.getShowCheckoutURL());
            Map<String, String> newCheckoutURL = null;
            if (options.getCheckoutURL() != null && !options.getCheckoutURL().equals(checkoutUrlAdminManager.getDefaultCheckoutUrl(repoName, null)))
            {
                // Only store a checkout URL that differs from the default one
                newCheckoutURL = options.getCheckoutURL();
            }
            // Storing null clears any repository-specific URL. For example, passing back the
            // default map that getRepositoryOptions returned stores null, so the repository keeps
            // following the default.
            checkoutUrlAdminManager.setCheckoutUrl(repoName, newCheckoutURL);
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Read-modify-write of only the update options under configLock. The nested
    // getRepositoryOptions and setRepositoryOptions re-acquire the lock through reentrancy, and
    // passing null reverts the repository to the default update options.
    public void setRepositoryUpdateOptions(String repositoryName, UpdateOptions options)
            throws RepositoryConfigException
    {
        ensureAdminPermission();
        configLock.lock();
        try
        {
            RepositoryOptions repositoryOptions = getRepositoryOptions(repositoryName);
            repositoryOptions.setUpdateOptions(options);
            this.setRepositoryOptions(repositoryName, repositoryOptions);
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Group lists are managed only when the repository uses its own permissions and neither
    // anonymous nor logged-in access is allowed. Any of those flags makes checkState throw
    // IllegalStateException with the matching message.
    private void ensurePermissionPropertiesAllowsForGroups(final RepositoryOptions repositoryOptions)
    {
        Preconditions.checkState(!repositoryOptions.isUsingDefaultsPermissions(),
                "permissions/groups are disabled when useDefaults is true; to get/modify repository allowed groups change useDefaults to false;");
        Preconditions.checkState(!repositoryOptions.isAllowAnon(),
                "permissions/groups are disabled when allowAnonymous is true; to get/modify repository allowed groups change allowAnonymous to false;");
        Preconditions.checkState(!repositoryOptions.isAllowLoggedUsers(),
                "permissions/groups are disabled when allowLoggedIn is true; to get/modify repository allowed groups change allowLoggedIn to false;");
    }

    // A group is treated as missing when the user manager returns no group info; that case is
    // reported as IllegalArgumentException.
    private void ensureGroupExists(String groupName)
        throws NotFoundException
    {
        if (userManager.getGroupInfo(groupName) == null)
        {
            throw new IllegalArgumentException(String.format("Group '%s' does not exist.", groupName));
        }
    }

    // Adds a group to the repository's required groups after checking permission, the permission
    // flags and that the group exists. It saves through setRepositoryOptions and returns whether
    // the list changed.
    public boolean addRequiredGroup(final String repositoryName, final String groupName)
            throws NotPermittedException, RepositoryConfigException, NotFoundException, IllegalStateException, IllegalArgumentException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            final RepositoryOptions repositoryOptions = getRepositoryOptions(repositoryName);
            ensurePermissionPropertiesAllowsForGroups(repositoryOptions);
            ensureGroupExists(groupName);

            // When add reports no change, as for a group already present, this returns false
            // without saving.
            if (!repositoryOptions.getRequiredGroups().add(groupName))
            {
                return false;
            }

            setRepositoryOptions(repositoryName, repositoryOptions);
            return true;
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Unlike addRequiredGroup, this does not check that the group exists, so removing an unknown
    // group simply returns false.
    public boolean removeRequiredGroup(final String repositoryName, final String groupName)
            throws NotPermittedException, RepositoryConfigException, NotFoundException, IllegalStateException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            final RepositoryOptions repositoryOptions = getRepositoryOptions(repositoryName);
            ensurePermissionPropertiesAllowsForGroups(repositoryOptions);

            // Returns false, without saving, when the group was not in the list.
            if (!repositoryOptions.getRequiredGroups().remove(groupName))
            {
                return false;
            }

            setRepositoryOptions(repositoryName, repositoryOptions);
            return true;
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Returns one page of the required groups, sorted by natural String order. The permission
    // flags must allow groups, as for add and remove.
    public Page<String> getRequiredGroups(String repositoryName, PageRequest pageRequest)
            throws NotPermittedException, NotFoundException, IllegalStateException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            final RepositoryOptions repositoryOptions = getRepositoryOptions(repositoryName);
            ensurePermissionPropertiesAllowsForGroups(repositoryOptions);
            // Copying into a TreeSet gives a stable, case-sensitive sort before paging and
            // collapses duplicate entries.
            final SortedSet<String> allowedGroups = new TreeSet<String>(repositoryOptions.getRequiredGroups());
            final Page<String> groupPage = Page.Builder.buildFromAllDataIterable(allowedGroups, pageRequest);

            return groupPage;
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Toggles permission inheritance. Switching to true makes setRepositoryOptions remove every
    // local permission entry. Switching to false writes the flags as getRepositoryOptions reported
    // them, which are both false while defaults were in use, plus the required groups the helper
    // returned.
    public void setUseDefaults(final String repositoryName, final boolean useDefaults)
            throws NotPermittedException, RepositoryConfigException, NotFoundException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            final RepositoryOptions repositoryOptions = getRepositoryOptions(repositoryName);
            repositoryOptions.setUsingDefaultsPermissions(useDefaults);

            setRepositoryOptions(repositoryName, repositoryOptions);
        }
        finally
        {
            configLock.unlock();
        }
    }

    public boolean getUseDefaults(final String repositoryName) throws NotPermittedException, NotFoundException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            return getRepositoryOptions(repositoryName).isUsingDefaultsPermissions();
        }
        finally
        {
            configLock.unlock();
        }
    }

    // When the repository inherits permissions, the new flag is discarded: setRepositoryOptions
    // takes the defaults branch and removes the anonymous setting.
    public void setAllowAnonymous(final String repositoryName, final boolean allowAnonymous)
            throws NotPermittedException, RepositoryConfigException, NotFoundException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            final RepositoryOptions repositoryOptions = getRepositoryOptions(repositoryName);
            repositoryOptions.setAllowAnon(allowAnonymous);

            setRepositoryOptions(repositoryName, repositoryOptions);
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Reports false whenever permissions are inherited, because getRepositoryOptions masks the
    // flag in that case.
    public boolean getAllowAnonymous(final String repositoryName) throws NotPermittedException, NotFoundException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            return getRepositoryOptions(repositoryName).isAllowAnon();
        }
        finally
        {
            configLock.unlock();
        }
    }

    // As with setAllowAnonymous, the flag is discarded while the repository inherits its
    // permissions.
    public void setAllowLoggedIn(final String repositoryName, final boolean allowLoggedIn)
            throws NotPermittedException, RepositoryConfigException, NotFoundException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            final RepositoryOptions repositoryOptions = getRepositoryOptions(repositoryName);
            repositoryOptions.setAllowLoggedUsers(allowLoggedIn);

            setRepositoryOptions(repositoryName, repositoryOptions);
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Reports false whenever permissions are inherited, because getRepositoryOptions masks the
    // flag in that case.
    public boolean getAllowLoggedIn(final String repositoryName) throws NotPermittedException, NotFoundException
    {
        ensureAdminPermission();

        configLock.lock();
        try
        {
            return getRepositoryOptions(repositoryName).isAllowLoggedUsers();
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Builds the global defaults from the singleton DefaultRepositoryOptionsHelper and the
    // checkout manager's default show flag. Unlike the repository options, no field here is null
    // to mark inheritance.
    @Override
    public DefaultRepositoryOptions getDefaultOptions()
    {
        ensureAdminPermission();
        
        DefaultRepositoryOptions defaultOptions = new DefaultRepositoryOptions();
        DefaultRepositoryOptionsHelper helper = DefaultRepositoryOptionsHelper.INSTANCE;
        defaultOptions.setAllowAnon(helper.isAllowAnon());
        defaultOptions.setAllowLoggedUsers(helper.isAllowLoggedUsers());
        defaultOptions.setChangesetDiscussionsEnabled(helper.isChangesetDiscussionsEnabled());
        defaultOptions.setWatchesEnabled(helper.isWatchesEnabled());
        defaultOptions.setSimpleLinkers(helper.getSimpleLinkers());
        defaultOptions.setAdvancedLinkers(helper.getAdvancedLinkers());
        defaultOptions.setAllowIncludes(helper.getAllowIncludePaths());
        defaultOptions.setAllowExcludes(helper.getAllowExcludeGlobs());
        defaultOptions.setHiddenDirectories(helper.getHiddenDirectories());
        defaultOptions.setTarballSettings(helper.getTarballSettings());
        defaultOptions.setCommitMessageSyntaxSettings(helper.getCommitMessageSyntaxSettings());
        defaultOptions.setRequiredGroups(helper.getRequiredGroups());
        defaultOptions.setMaxIndexableSize(helper.getMaxIndexableSize());
        defaultOptions.setUpdateOptions(helper.getUpdateOptions());
        defaultOptions.setShowCheckoutURLs(checkoutUrlAdminManager.getDefaultShowCheckoutUrl());
        return defaultOptions;
    }

    // Writes every default field through the singleton helper and the checkout manager, saves,
    // then reloads linkers and update options only when they changed. Equal options return early
    // without saving.
    @Override
    public void setDefaultOptions(DefaultRepositoryOptions options)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        DefaultRepositoryOptions existingOptions = getDefaultOptions();
        if (existingOptions.equals(options))
        {
            // no need to save anything if the options are the same
            return;
        }

        DefaultRepositoryOptionsHelper helper = DefaultRepositoryOptionsHelper.INSTANCE;
        helper.setAllowAnon(options.isAllowAnon());
        helper.setAllowLoggedUsers(options.isAllowLoggedUsers());
        helper.setWatchesEnabled(options.isWatchesEnabled());
        helper.setChangesetDiscussionEnabled(options.isChangesetDiscussionsEnabled());
        helper.setSimpleLinkers(options.getSimpleLinkers());
        helper.setAdvancedLinkers(options.getAdvancedLinkers());
        helper.setAllowIncludePaths(options.getAllowIncludes());
        helper.setAllowExcludeGlobs(options.getAllowExcludes());
        helper.setHiddenDirectories(options.getHiddenDirectories());
        helper.setTarballSettings(options.getTarballSettings());
        helper.setCommitMessageSyntaxSettings(options.getCommitMessageSyntaxSettings());
        helper.setRequiredGroups(options.getRequiredGroups());
        helper.setMaxIndexableSize(options.getMaxIndexableSize());
        helper.setUpdateOptions(options.getUpdateOptions());
        checkoutUrlAdminManager.setDefaultShowCheckoutUrl(options.getShowCheckoutURLs());

        saveConfig();  // This needs to be done before we reload the linkers

        // A change in either simple or advanced linkers reloads them.
        if (!existingOptions.getSimpleLinkers().equals(options.getSimpleLinkers())
            || !existingOptions.getAdvancedLinkers().equals(options.getAdvancedLinkers()))
        {
            helper.updateLinkers();
        }
        // Null-safe comparison, so a change from or to null update options also reloads them.
        if (!Objects.equal(existingOptions.getUpdateOptions(), options.getUpdateOptions()))
        {
            helper.reloadUpdateOptions();
        }
    }

    // Computes the options actually in force for one repository. Permissions come wholly from
    // either the defaults or the repository. List settings are concatenated, defaults first.
    // Scalar settings take the repository value when it is non-null and the default otherwise.
    // Permission checks happen inside getDefaultOptions and getRepositoryOptions.
    public RepositoryOptions getEffectiveOptions(String name)
    {
        DefaultRepositoryOptions defaultOptions = getDefaultOptions();
        RepositoryOptions repOptions = getRepositoryOptions(name);
        RepositoryOptions effectiveOptions = new RepositoryOptions();
        // Permission options must be EITHER defaulted or not but not a mix, so if using defaults we get the default
        // permissions, otherwise we take it from the repository.
        if (repOptions.isUsingDefaultsPermissions())
        {
            effectiveOptions.setAllowAnon(defaultOptions.isAllowAnon());
            effectiveOptions.setAllowLoggedUsers(defaultOptions.isAllowLoggedUsers());
            effectiveOptions.setRequiredGroups(defaultOptions.getRequiredGroups());
        }
        else
        {
            effectiveOptions.setAllowAnon(repOptions.isAllowAnon());
            effectiveOptions.setAllowLoggedUsers(repOptions.isAllowLoggedUsers());
            effectiveOptions.setRequiredGroups(repOptions.getRequiredGroups());
        }
        
        // Example: a repository value of null yields the default's value, while an explicit false
        // overrides a default of true.
        if (repOptions.isWatchesEnabled() == null)
        {
            effectiveOptions.setWatchesEnabled(defaultOptions.isWatchesEnabled());
        }
        else
        {
            effectiveOptions.setWatchesEnabled(repOptions.isWatchesEnabled());
        }

        // The linkers/includes/excludes lists should be a combination of default and repository specific ones
        List<SimpleLinker> simpleLinkers = defaultOptions.getSimpleLinkers();
        // Defaults come first, then the repository's entries, and duplicates are kept: default
        // linkers [A] with repository linkers [B] give [A, B]. The list belongs to the local
        // defaultOptions object built for this call.
        simpleLinkers.addAll(repOptions.getSimpleLinkers());
        effectiveOptions.setSimpleLinkers(simpleLinkers);

        List<AdvancedLinker> advancedLinkers = defaultOptions.getAdvancedLinkers();
        advancedLinkers.addAll(repOptions.getAdvancedLinkers());
        effectiveOptions.setAdvancedLinkers(advancedLinkers);

        List<CaseAwarePath> allowIncludes = defaultOptions.getAllowIncludes();
        allowIncludes.addAll(repOptions.getAllowIncludes());
        effectiveOptions.setAllowIncludes(allowIncludes);

        List<CaseAwarePathGlob> allowExcludes = defaultOptions.getAllowExcludes();
        allowExcludes.addAll(repOptions.getAllowExcludes());
        effectiveOptions.setAllowExcludes(allowExcludes);

        List<CaseAwarePath> hiddenDirectories = defaultOptions.getHiddenDirectories();
        hiddenDirectories.addAll(repOptions.getHiddenDirectories());
        effectiveOptions.setHiddenDirectories(hiddenDirectories);

        // Only the excludes for tarball are merged; the other tarball settings come from the repository.
        if (repOptions.getTarballSettings() == null)
        {
            effectiveOptions.setTarballSettings(defaultOptions.getTarballSettings());
        }
        else
        {
            // This branch reads the default tarball settings' excludes, so it relies on the
            // defaults carrying tarball settings. The repository's own TarballSettings object is
            // reused with its exclude list replaced by default excludes followed by repository
            // excludes.
            List<TarballSettings.Exclude> allExcludes = defaultOptions.getTarballSettings().getExcludes();
            allExcludes.addAll(repOptions.getTarballSettings().getExcludes());
            TarballSettings effectiveTarballSettings = repOptions.getTarballSettings();
            effectiveTarballSettings.setExcludes(allExcludes);
            effectiveOptions.setTarballSettings(effectiveTarballSettings);
        }

        // Either the default option or the repository option is used - there is no merge.
        if (repOptions.getUpdateOptions() == null)
        {
            // The default update options are adapted to this repository's type with forRepoType.
            // getRepositoryData supplies the type and checks permission again.
            effectiveOptions.setUpdateOptions(defaultOptions.getUpdateOptions().forRepoType(getRepositoryData(name).getType()));
        }
        else
        {
            effectiveOptions.setUpdateOptions(repOptions.getUpdateOptions());
        }

        // Start from the default and override only when the repository sets an explicit value. The
        // same pattern is used for commit message syntax, show-checkout and max indexable size
        // below.
        effectiveOptions.setChangesetDiscussionsEnabled(defaultOptions.isChangesetDiscussionsEnabled());
        if (repOptions.isChangesetDiscussionsEnabled() != null)
        {
            effectiveOptions.setChangesetDiscussionsEnabled(repOptions.isChangesetDiscussionsEnabled());
        }

        // Regardless of the setting only one option can be specified so there is no merging.
        effectiveOptions.setCommitMessageSyntaxSettings(defaultOptions.getCommitMessageSyntaxSettings());
        if (repOptions.getCommitMessageSyntaxSettings() != null)
        {
            effectiveOptions.setCommitMessageSyntaxSettings(repOptions.getCommitMessageSyntaxSettings());
        }
        effectiveOptions.setShowCheckoutURL(defaultOptions.getShowCheckoutURLs());
        if (repOptions.getShowCheckoutURL() != null)
        {
            effectiveOptions.setShowCheckoutURL(repOptions.getShowCheckoutURL());
        }

        effectiveOptions.setMaxIndexableSize(defaultOptions.getMaxIndexableSize());
        if (repOptions.getMaxIndexableSize() != null)
        {
            effectiveOptions.setMaxIndexableSize(repOptions.getMaxIndexableSize());
        }

        // The checkout URL and external auth have no default counterpart here and come only from
        // the repository. getRepositoryOptions has already put the default URL in place when none
        // is stored.
        effectiveOptions.setCheckoutURL(repOptions.getCheckoutURL());
        effectiveOptions.setExternalAuthSettings(repOptions.getExternalAuthSettings());
        return effectiveOptions;
    }

    // Creates a repository in this order: reject an existing name, save any SSH key and move Git
    // or Hg URL passwords into authentication data, then append the entry and save under the lock.
    // Finally it reloads the manager's list outside the lock.
    @Override
    public void create(RepositoryData repData)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        // exists ignores case, so creating "Repo" fails when "repo" is already configured.
        if (exists(repData.getName()))
        {
            throw new IllegalArgumentException(String.format("Repository '%s' already exists.", repData.getName()));
        }
        // Reassigned from the visitor's result. For Git and Hg the visitor may have rewritten the
        // location and authentication before the entry is converted.
        repData = postValidationPreCreationVisitor(repData);
        configLock.lock();
        try
        {
            // A null enabled flag becomes false, so new repositories start disabled unless the
            // caller asks otherwise.
            setDefaultsForCreate(repData);
            RepositoryType repType = AdminSpiUtil.toRepositoryType(repData);
            // addRepositoryType returns the index of the new entry. That index is needed to find
            // the same element for indentation.
            int configIndex = AppConfig.getsConfig().addRepositoryType(repType);
            // Puts the new XML element on its own line at indent 2, so the saved configuration
            // stays pretty-printed.
            XmlbeansUtil.placeOnNewLine(AppConfig.getsConfig().getRepositoryType(configIndex), REPO_INDENT);
            saveConfig();
        }
        finally
        {
            configLock.unlock();
        }
        try
        {
            // The manager learns about the new entry only here. A ConfigException at this point is
            // reported after the configuration has already been saved.
            repositoryManager.reloadList();
        }
        catch (ConfigException e)
        {
            throw new RepositoryConfigException(String.format("Problem reloading configuration when creating '%s'.", repData.getName()), e);
        }
    }

    // Only the enabled flag gets a default; all other fields are taken as given.
    private static void setDefaultsForCreate(RepositoryData repData)
    {
        if (repData.getEnabled() == null)
        {
            repData.setEnabled(Boolean.FALSE);
        }
    }

    // Saves a key pair only for data that carries authentication with a non-empty private key. The
    // pair is stored under the repository name, and the name the key manager returns is written
    // back into the authentication data so the converted entry refers to it. Returns the saved
    // key, or null when none was saved.
    private SshKey createSshKeysForRepository(RepositoryData repData)
            throws IOException, JSchException
    {
        if (repData instanceof HasAuthenticationData)
        {
            AuthenticationData authData = ((HasAuthenticationData) repData).getAuthentication();
            if (authData != null && StringUtils.isNotEmpty(authData.getPrivateKey()))
            {
                SshKey key = sshKeyManager.saveKeyPair(repData.getName(), authData.getPublicKey(), authData.getPrivateKey());
                authData.setKeyName(key.getName());
                return key;
            }
        }
        return null;
    }

    // Runs after caller-side validation and before the entry is built. A key-saving failure is
    // logged and held back while the type visitor still runs. The collected message is then thrown
    // as RepositoryConfigException, discarding the visitor's result.
    private RepositoryData postValidationPreCreationVisitor(RepositoryData repData)
            throws RepositoryConfigException
    {
        final StringBuilder error = new StringBuilder();

        try
        {
            createSshKeysForRepository(repData);
        }
        catch (Exception e)
        {
            String message = "Failed to save ssh key (pair) for repository '" + repData.getName() + "', " + e.getMessage();
            Logs.APP_LOG.error(message, e);
            error.append(message);
        }
        // Dispatches on the repository type. Git and Hg data may be rewritten, and every other
        // type is returned unchanged.
        final RepositoryData result = repData.getType().visit(new RepositoryData.Type.Visitor<RepositoryData>()
        {
            @Override
            public RepositoryData visitCvs()
            {
                return repData;
            }

            @Override
            public RepositoryData visitSvn()
            {
                return repData;
            }

            @Override
            public RepositoryData visitGit()
            {
                return cleanGitUrl((GitRepositoryData) repData);
            }

            @Override
            public RepositoryData visitP4()
            {
                return repData;
            }

            @Override
            public RepositoryData visitClearcase()
            {
                return repData;
            }

            @Override
            public RepositoryData visitHg()
            {
                return cleanHgUrl((HgRepositoryData) repData);
            }

            // If the location parses as a URL whose user info includes a password, the location is
            // rebuilt from protocol and simple URL with only the user name re-added. The password
            // is moved into the authentication data, created if absent, with PASSWORD style; a URL
            // without a password is left alone.
            private RepositoryData cleanHgUrl(HgRepositoryData repData)
            {
                if (UrlUtils.isUrl(repData.getLocation()))
                {
                    UrlUtils.UrlDetails urlDetails = UrlUtils.parse(repData.getLocation());
                    if (!StringUtil.nullOrEmpty(urlDetails.password))
                    {
                        // move the password from the url into the authentication settings
                        String cleanUrl = UrlUtils.addAuthentication(urlDetails.protocol + urlDetails.simpleUrl, urlDetails.username);
                        repData.setLocation(cleanUrl);
                        if (repData.getAuthentication() == null)
                        {
                            repData.setAuthentication(new AuthenticationData());
                        }
                        repData.getAuthentication().setPassword(urlDetails.password);
                        repData.getAuthentication().setAuthenticationStyle(AuthenticationStyle.PASSWORD);
                    }
                }
                return repData;
            }

            // Same rewrite as cleanHgUrl, applied to Git data: a password found in the URL moves
            // into PASSWORD-style authentication, and the location keeps only the user name.
            private GitRepositoryData cleanGitUrl(GitRepositoryData repData)
            {
                if (UrlUtils.isUrl(repData.getLocation()))
                {
                    UrlUtils.UrlDetails urlDetails = UrlUtils.parse(repData.getLocation());
                    if (!StringUtil.nullOrEmpty(urlDetails.password))
                    {
                        // move the password from the url into the authentication settings
                        String cleanUrl = UrlUtils.addAuthentication(urlDetails.protocol + urlDetails.simpleUrl, urlDetails.username);
                        repData.setLocation(cleanUrl);
                        if (repData.getAuthentication() == null)
                        {
                            repData.setAuthentication(new AuthenticationData());
                        }
                        repData.getAuthentication().setPassword(urlDetails.password);
                        repData.getAuthentication().setAuthenticationStyle(AuthenticationStyle.PASSWORD);
                    }
                }
                return repData;
            }

        });
        // Checked only after the visitor has run, so a key failure still reaches the caller as a
        // RepositoryConfigException.
        if (error.length() > 0)
        {
            throw new RepositoryConfigException(error.toString());
        }
        return result;
    }

    // Tests whether a candidate configuration can connect, without saving it. Any key saved for
    // the test is removed afterwards in the finally block.
    @Override
    public void testConnectionFor(RepositoryData repData)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        SshKey createdKey = null;
        try
        {
            try
            {
                createdKey = createSshKeysForRepository(repData);
            }
            catch (Exception e)
            {
                String message = "Failed to save ssh key (pair) for repository '" + repData.getName() + "'.";
                throw new RepositoryConfigException(message, e);
            }

            // For a new name the candidate is converted directly. For an existing repository the
            // candidate is merged into a copy of the live entry, so blank passwords and
            // passphrases fall back to the saved ones, as they would on update.
            RepositoryHandle existingRepo = repositoryManager.getRepository(repData.getName());
            RepositoryType repType;
            if (existingRepo == null)
            {
                repType = AdminSpiUtil.toRepositoryType(repData);
            }
            else
            {
                // copy() detaches the entry from the live configuration, so the merge below
                // changes only this copy. The merge still queries the existing repository's
                // enabled flag and state.
                RepositoryType existingRepType = (RepositoryType) existingRepo.getCfg().getRepositoryTypeConfig().copy();
                update(existingRepType, AdminSpiUtil.toRepositoryType(repData));
                repType = existingRepType;
            }

            // The config is built with a NullLicenseEnforcer; it exists only for this test.
            RepositoryConfig repoConfig = repositoryConfigFactory.createRepositoryConfig(repType, new NullLicenseEnforcer());
            // The factory reports configuration problems through getConfigException instead of
            // throwing, so the result is checked before testing.
            if (repoConfig.getConfigException() != null)
            {
                throw new RepositoryConfigException(repoConfig.getConfigException());
            }

            repoConfig.testConnection();
        }
        catch (ConfigException e)
        {
            throw new RepositoryConfigException(e);
        }
        finally
        {
            // Remove the key created above so the key manager is left in the same state as we found it.
            if (createdKey != null)
            {
                // Runs on success and failure alike, leaving the key manager as it was found.
                sshKeyManager.removeKey(createdKey.getName());
            }
        }

    }

    // Only Hg and Git entries carry SSH authentication here. The Hg entry is checked first, and
    // every other type yields null.
    private String getSshKeyName(RepositoryType repType)
    {
        if (repType.isSetHg() && repType.getHg().isSetSshAuth())
        {
            return repType.getHg().getSshAuth().getKeyName();
        }
        else if (repType.isSetGit() && repType.getGit().isSetSshAuth())
        {
            return repType.getGit().getSshAuth().getKeyName();
        }
        return null;
    }

    // Updates a repository in place. It rejects a type change, fills in the enabled flag, saves
    // any new SSH key, merges into the live entry and saves. Only after that save succeeds is a
    // key no longer referenced removed. The result says whether a restart or reindex is needed.
    @Override
    public RepositoryUpdateResult update(RepositoryData repData)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        RepositoryData existingRepData = getRepositoryData(repData.getName());
        // checkArgument throws IllegalArgumentException with the %s placeholders filled, for
        // example when Git data is sent for an Svn repository.
        Preconditions.checkArgument(existingRepData.getType().equals(repData.getType()),
                "Can't change repository type from: %s to %s", existingRepData.getType(), repData.getType());
        // A null enabled flag keeps the current value, unlike create, where it defaults to false.
        setDefaultsForUpdate(repData, existingRepData);


        try
        {
            // The key is saved before the lock is taken. A failure is logged with its cause and
            // rethrown with only the message.
            createSshKeysForRepository(repData);
        }
        catch (Exception e)
        {
            String message = "Failed to save ssh key (pair) for repository '" + repData.getName() + "'.";
            Logs.APP_LOG.error(message, e);
            throw new RepositoryConfigException(message);
        }

        configLock.lock();
        try
        {
            RepositoryHandle repositoryHandle = getRepositoryHandle(repData.getName());
            // This is the live XML entry, and update below modifies it in place.
            RepositoryType existing = repositoryHandle.getCfg().getRepositoryTypeConfig();
            // Captured before the merge, because the merge can replace the SSH authentication
            // element.
            String oldKeyName = getSshKeyName(existing);

            RepositoryType updated = AdminSpiUtil.toRepositoryType(repData);

            RepositoryUpdateResult updateResult = update(existing, updated);
            saveConfig();  // This can throw - do it last

            // If we succeeded in saving the new repository, discard the old key
            String newKeyName = getSshKeyName(existing);
            // Example: the entry referred to key "k1" and after the merge refers to "k2" or to
            // none, so "k1" is removed. If it still refers to "k1", the key is kept.
            if (oldKeyName != null && !oldKeyName.equals(newKeyName))
            {
                // We have removed the ssh config from the repo, or generated new keys
                sshKeyManager.removeKey(oldKeyName);
            }
            return updateResult;
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Only the enabled flag inherits from the existing data when it is null.
    private static void setDefaultsForUpdate(RepositoryData update, RepositoryData existing)
    {
        if (update.getEnabled() == null)
        {
            update.setEnabled(existing.getEnabled());
        }
    }

    // Merges updated into existing: the common fields first, then the SCM-specific fields chosen
    // by which type element is set in updated. Reindex is reported whenever either part needs it.
    // Restart is reported only when the repository is also enabled and running or starting.
    private RepositoryUpdateResult update(RepositoryType existing, RepositoryType updated)
    {
        RepositoryUpdateResult commonResult = updateCommonFields(existing, updated);

        //
        // We need to build a result for the change based on what the SCM Type was changed to
        //
        RepositoryUpdateResult scmResult;
        if (updated.isSetSvn())
        {
            scmResult = updateSvn(existing, updated);
        }
        else if (updated.isSetCvs())
        {
            scmResult = updateCvs(existing, updated);
        }
        else if (updated.isSetPerforce())
        {
            scmResult = updateP4(existing, updated);
        }
        else if (updated.isSetGit())
        {
            scmResult = updateGit(existing, updated);
        }
        else if (updated.isSetClearcase())
        {
            // This type is rejected with a RuntimeException, so no update for it is merged.
            throw new RuntimeException("ClearCase is no longer supported.");
        }
        else if (updated.isSetHg())
        {
            scmResult = updateHg(existing, updated);
        }
        else
        {
            // Reached only when updated has no recognised type element set.
            throw new AssertionError("Unknown repository type.");
        }

        boolean isRunning = false;
        // The enabled check must come first, because getState throws for disabled repositories.
        // Example: changing the location of a disabled Git repository gives restartRequired=false.
        if (isEnabled(existing.getName()))
        {
            RepositoryState state = getState(existing.getName());
            isRunning = (state == RepositoryState.RUNNING) || (state == RepositoryState.STARTING);
        }


        return
                new RepositoryUpdateResult(
                        isRunning && (commonResult.isRestartRequired() || scmResult.isRestartRequired()),
                        commonResult.isReindexRequired() || scmResult.isReindexRequired());
    }

    // The restart/reindex check runs before any field is overwritten, since it compares old and
    // new values. Description and storeDiff are copied only when set in updated, while enabled is
    // always copied.
    private RepositoryUpdateResult updateCommonFields(
            RepositoryType existing, RepositoryType updated)
    {
        final RepositoryUpdateResult updateResult = checkForCommonRestartReindex(existing, updated);

        if (updated.isSetDescription())
        {
            existing.setDescription(updated.getDescription());
        }

        if (updated.isSetStoreDiff())
        {
            existing.setStoreDiff(updated.getStoreDiff());
        }

        existing.setEnabled(updated.getEnabled());

        return updateResult;
    }

    // Creates a fresh element when none exists. An empty submitted password keeps the stored one,
    // while any non-empty value replaces it.
    private PasswordAuthenticationType updatePasswordAuth(final PasswordAuthenticationType existing,
                                                          final PasswordAuthenticationType updated)
    {
        PasswordAuthenticationType editing = existing;
        if (editing == null)
        {
            editing = PasswordAuthenticationType.Factory.newInstance();
        }
        if (StringUtils.isNotEmpty(updated.getPassword()))
        {
            // if the entered password sent over is empty, and a password has been set, keep the saved password
            // otherwise save the given password
            editing.setPassword(updated.getPassword());
        }
        return editing;
    }

    // A non-empty key name that differs from the stored one means new keys were saved, so the
    // whole submitted element replaces the stored one. Otherwise only a non-empty passphrase is
    // copied, and the stored key name and passphrase are kept.
    private SshKeyAuthenticationType updateSshAuth(final SshKeyAuthenticationType existing,
                                                   final SshKeyAuthenticationType updated)
    {
        SshKeyAuthenticationType editing = existing;
        if (editing == null)
        {
            editing = SshKeyAuthenticationType.Factory.newInstance();
        }

        if (!Strings.isNullOrEmpty(updated.getKeyName()) && !updated.getKeyName().equals(editing.getKeyName()))
        {
            // There must have been new keys generated.  Take them all.
            editing = (SshKeyAuthenticationType) updated.copy();
        }
        else if (updated.isSetPassphrase() && !StringUtils.isEmpty(updated.getPassphrase()))
        {
            // If the entered password sent over is empty, and a password has been set, keep the saved password
            // otherwise save the given password
            editing.setPassphrase(updated.getPassphrase());
        }
        return editing;
    }

    // Merges Git fields into the live entry. The check runs first against the unmodified values.
    // Location and path are always copied, while optional fields are set when present and unset
    // when absent, so clearing a field in the form clears it in the configuration.
    private RepositoryUpdateResult updateGit(RepositoryType existing, RepositoryType updated)
    {
        final RepositoryUpdateResult updateResult = checkForGitRestartReindex(existing.getGit(), updated.getGit());

        final GitRepType editing = existing.getGit();
        final GitRepType git = updated.getGit();
        editing.setLocation(git.getLocation());
        editing.setPath(git.getPath());
        if (git.isSetBlocksize())
        {
            editing.setBlocksize(git.getBlocksize());
        }
        else if (editing.isSetBlocksize())
        {
            editing.unsetBlocksize();
        }

        if (git.isSetCommandTimeout())
        {
            editing.setCommandTimeout(git.getCommandTimeout());
        }
        else if (editing.isSetCommandTimeout())
        {
            editing.unsetCommandTimeout();
        }

        // Renames are copied as given, including null.
        editing.setRenames(git.getRenames());
        //
        // Since we can have different types of authentication, we have to unset the other type so that
        // only one authentication setting is stored.
        //
        if (git.isSetPasswordAuth())
        {
            editing.setPasswordAuth(updatePasswordAuth(editing.getPasswordAuth(), git.getPasswordAuth()));
            if (editing.isSetSshAuth())
            {
                editing.unsetSshAuth();
            }
        }
        else if (git.isSetSshAuth())
        {
            editing.setSshAuth(updateSshAuth(editing.getSshAuth(), git.getSshAuth()));
            if (editing.isSetPasswordAuth())
            {
                editing.unsetPasswordAuth();
            }
        }
        else
        {
            // The user has removed all the settings  - remove the stored ones here if any.
            if (editing.isSetPasswordAuth())
            {
                editing.unsetPasswordAuth();
            }
            if (editing.isSetSshAuth())
            {
                editing.unsetSshAuth();
            }
        }
        return updateResult;
    }

    // Merges Hg fields the same way as updateGit, except that Hg has no path or rename options.
    private RepositoryUpdateResult updateHg(final RepositoryType existing, final RepositoryType updated)
    {
        final RepositoryUpdateResult updateResult = checkForHgRestartReindex(existing.getHg(), updated.getHg());

        final HgRepType editing = existing.getHg();
        final HgRepType hg = updated.getHg();

        editing.setLocation(hg.getLocation());

        if (hg.isSetBlocksize())
        {
            editing.setBlocksize(hg.getBlocksize());
        }
        else if (editing.isSetBlocksize())
        {
            editing.unsetBlocksize();
        }

        if (hg.isSetCommandTimeout())
        {
            editing.setCommandTimeout(hg.getCommandTimeout());
        }
        else if (editing.isSetCommandTimeout())
        {
            editing.unsetCommandTimeout();
        }

        // Since we can have different types of authentication, we have to unset the other type so that
        // only one authentication setting is stored.
        if (hg.isSetPasswordAuth())
        {
            editing.setPasswordAuth(updatePasswordAuth(editing.getPasswordAuth(), hg.getPasswordAuth()));
            if (editing.isSetSshAuth())
            {
                editing.unsetSshAuth();
            }
        }
        else if (hg.isSetSshAuth())
        {
            editing.setSshAuth(updateSshAuth(editing.getSshAuth(), hg.getSshAuth()));
            if (editing.isSetPasswordAuth())
            {
                editing.unsetPasswordAuth();
            }
        }
        else
        {
            // The user has removed all the settings  - remove the stored ones here if any.
            if (editing.isSetPasswordAuth())
            {
                editing.unsetPasswordAuth();
            }
            if (editing.isSetSshAuth())
            {
                editing.unsetSshAuth();
            }
        }
        return updateResult;
    }

    // A missing rename option counts as NONE, so null compared with NONE is equal. Values are
    // compared by their enum int values.
    private boolean gitRenameOptionsEqual(final GitRepType current, final GitRepType git)
    {
        return ((RenameOptions.Enum) Objects.firstNonNull(current.getRenames(), RenameOptions.NONE)).intValue() ==
               ((RenameOptions.Enum) Objects.firstNonNull(git.getRenames(), RenameOptions.NONE)).intValue();
    }

    // Any of blocksize, command timeout, location or rename option differing means restart. The
    // else-if chain stops at the first difference, which gives the same flag. A path change alone
    // means reindex without restart.
    RepositoryUpdateResult checkForGitRestartReindex(GitRepType current, GitRepType git)
    {
        //
        // We need to check each possible field for change, and note which fields cause a restart
        //
        boolean restart = false;
        boolean reindex = false;

        if (!numbersEqual(current.getBlocksize(), git.getBlocksize()))
        {
            restart = true;
        }
        else if (!StringUtil.equalsWithNullsAsEmpty(current.getCommandTimeout(), git.getCommandTimeout()))
        {
            restart = true;
        }
        else if (!StringUtil.equalsWithNullsAsEmpty(current.getLocation(), git.getLocation()))
        {
            restart = true;
        }
        else if (!gitRenameOptionsEqual(current, git))
        {
            restart = true;
        }


        // A reindex is only needed if the path changes
        if (!StringUtil.equalsWithNullsAsEmpty(current.getPath(), git.getPath()))
        {
            reindex = true;
        }

        return new RepositoryUpdateResult(restart, reindex);
    }

    // Blocksize, command timeout or location changes mean restart. Nothing here sets reindex, so
    // an Hg change never requests one.
    RepositoryUpdateResult checkForHgRestartReindex(final HgRepType current, final HgRepType hg)
    {
        //
        // We need to check each possible field for change, and note which fields cause a restart
        //
        boolean restart = false;
        boolean reindex = false;

        if (!numbersEqual(current.getBlocksize(), hg.getBlocksize()))
        {
            restart = true;
        }
        else if (!StringUtil.equalsWithNullsAsEmpty(current.getCommandTimeout(), hg.getCommandTimeout()))
        {
            restart = true;
        }
        if (!StringUtil.equalsWithNullsAsEmpty(current.getLocation(), hg.getLocation()))
        {
            restart = true;
        }

        return new RepositoryUpdateResult(restart, reindex);
    }

    // Merges P4 fields into the live entry after checking what changed. Server and path are always
    // copied. Optional fields are set or unset to mirror updated, and the boolean flags are always
    // copied.
    private RepositoryUpdateResult updateP4(RepositoryType existing, RepositoryType updated)
    {
        final RepositoryUpdateResult updateResult = checkForP4RestartReindex(existing.getPerforce(), updated.getPerforce());

        final P4RepType p4Editing = existing.getPerforce();
        final P4RepType p4 = updated.getPerforce();

        p4Editing.setServer(p4.getServer());
        p4Editing.setPath(p4.getPath());
        if (p4.isSetPort())
        {
            p4Editing.setPort(p4.getPort());
        }
        else if (p4Editing.isSetPort())
        {
            p4Editing.unsetPort();
        }

        if (p4.isSetBlocksize())
        {
            p4Editing.setBlocksize(p4.getBlocksize());
        }
        else if (p4Editing.isSetBlocksize())
        {
            p4Editing.unsetBlocksize();
        }


        if (p4.isSetFileloglimit())
        {
            p4Editing.setFileloglimit(p4.getFileloglimit());
        }
        else if (p4Editing.isSetFileloglimit())
        {
            p4Editing.unsetFileloglimit();
        }

        if (p4.isSetCharset())
        {
            p4Editing.setCharset(p4.getCharset());
        }
        else if (p4Editing.isSetCharset())
        {
            p4Editing.unsetCharset();
        }

        if (p4.isSetAuth())
        {
            p4Editing.setAuth(p4.getAuth());
        }
        else if (p4Editing.isSetAuth())
        {
            p4Editing.unsetAuth();
        }

        if (p4.isSetCps())
        {
            p4Editing.setCps(p4.getCps());
        }
        else if (p4Editing.isSetCps())
        {
            p4Editing.unsetCps();
        }

        if (p4.isSetCommandTimeout())
        {
            p4Editing.setCommandTimeout(p4.getCommandTimeout());
        }
        else if (p4Editing.isSetCommandTimeout())
        {
            p4Editing.unsetCommandTimeout();
        }

        // A null start revision clears a stored one, and a set non-null one replaces it. Any other
        // combination leaves the stored value untouched.
        if (p4.getStartRev() == null && p4Editing.isSetStartRev())
        {
            p4Editing.unsetStartRev();
        }
        else if (p4.getStartRev() != null && p4.isSetStartRev())
        {
            p4Editing.setStartRev(p4.getStartRev());
        }

        p4Editing.setInitialImport(p4.getInitialImport());

        p4Editing.setUnicode(p4.getUnicode());
        p4Editing.setSkipLabels(p4.getSkipLabels());
        p4Editing.setCasesensitive(p4.getCasesensitive());
        p4Editing.setDisableMulti(p4.getDisableMulti());

        return updateResult;
    }

    // Connection-related fields (cps, port, path, server, blocksize, filelog limit, charset,
    // command timeout, auth) mean restart. Changes to unicode or case sensitivity, turning on the
    // initial import together with a start revision, or a change to a previously set start
    // revision mean reindex.
    RepositoryUpdateResult checkForP4RestartReindex(final P4RepType current, final P4RepType p4)
    {
        //
        // We need to check each possible field for change, and note which fields cause a restart
        //
        boolean restart = false;
        boolean reindex = false;

        if (current.getCps() != p4.getCps() ||
            !numbersEqual(current.getPort(), p4.getPort()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getPath(), p4.getPath()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getServer(), p4.getServer()) ||
            !numbersEqual(current.getBlocksize(), p4.getBlocksize()) ||
            !numbersEqual(current.getFileloglimit(), p4.getFileloglimit()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getCharset(), p4.getCharset()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getCommandTimeout(), p4.getCommandTimeout()) ||
            !authsEqual(current.getAuth(), p4.getAuth())
                )
        {
            restart = true;
        }

        if (current.getUnicode() != p4.getUnicode())
        {
            reindex = true;
        }

        if (current.getCasesensitive() != p4.getCasesensitive())
        {
            reindex = true;
        }

        if (!current.getInitialImport() && p4.getInitialImport() && p4.isSetStartRev())
        {
            reindex = true;
        }

        // equals on the stored start revision treats a null new value as different. Example:
        // stored 100 and submitted null gives reindex=true.
        if (current.isSetStartRev() && !current.getStartRev().equals(p4.getStartRev()))
        {
            reindex = true;
        }

        return new RepositoryUpdateResult(restart, reindex);
    }

    // Only the directory and charset are merged for CVS; the charset is set or unset to mirror
    // updated.
    private RepositoryUpdateResult updateCvs(final RepositoryType existing, final RepositoryType updated)
    {
        final CvsRepType existingCvs = existing.getCvs();
        final CvsRepType updatedCvs = updated.getCvs();
        final RepositoryUpdateResult updateResult = checkForCvsRestartReindex(existingCvs, updatedCvs);

        existingCvs.setDir(updatedCvs.getDir());
        if (updatedCvs.isSetCharset())
        {
            existingCvs.setCharset(updatedCvs.getCharset());
        }
        else if (existingCvs.isSetCharset())
        {
            existingCvs.unsetCharset();
        }

        return updateResult;
    }

    // The same directory comparison drives both flags, so changing the directory from "/a" to "/b"
    // requests restart and reindex, while changing only the charset requests neither.
    RepositoryUpdateResult checkForCvsRestartReindex(final CvsRepType existingCvs, final CvsRepType updatedCvs)
    {
        return new RepositoryUpdateResult(
                !StringUtil.equalsWithNullsAsEmpty(existingCvs.getDir(), updatedCvs.getDir()),
                !StringUtil.equalsWithNullsAsEmpty(existingCvs.getDir(), updatedCvs.getDir()));
    }

    // Merges Svn fields into the live entry after checking what changed. URL, path, follow-base
    // and symbolic settings are always copied. Optional fields are set or unset to mirror updated,
    // with access and start revision handled by value as shown below.
    private RepositoryUpdateResult updateSvn(final RepositoryType existing, final RepositoryType updated)
    {

        SvnRepType existingSvn = existing.getSvn();
        SvnRepType updatedSvn = updated.getSvn();
        RepositoryUpdateResult updateResult = checkForSvnRestartReindex(existingSvn, updatedSvn);

        existingSvn.setUrl(updatedSvn.getUrl());
        existingSvn.setPath(updatedSvn.getPath());

        if (updatedSvn.isSetBlocksize())
        {
            existingSvn.setBlocksize(updatedSvn.getBlocksize());
        }
        else if (existingSvn.isSetBlocksize())
        {
            existingSvn.unsetBlocksize();
        }

        if (updatedSvn.isSetCharset())
        {
            existingSvn.setCharset(updatedSvn.getCharset());
        }
        else if (existingSvn.isSetCharset())
        {
            existingSvn.unsetCharset();
        }

        // An empty submitted access value clears a stored one, and a non-empty set value replaces
        // it.
        if (StringUtils.isEmpty(updatedSvn.getAccess()) && existingSvn.isSetAccess())
        {
            existingSvn.unsetAccess();
        }
        else if (!StringUtils.isEmpty(updatedSvn.getAccess()) && updatedSvn.isSetAccess())
        {
            existingSvn.setAccess(updatedSvn.getAccess());
        }

        // Same rule as for P4: null clears, a set non-null value replaces, anything else leaves
        // the stored value.
        if (updatedSvn.getStartRev() == null && existingSvn.isSetStartRev())
        {
            existingSvn.unsetStartRev();
        }
        else if (updatedSvn.getStartRev() != null && updatedSvn.isSetStartRev())
        {
            existingSvn.setStartRev(updatedSvn.getStartRev());
        }

        existingSvn.setFollowBase(updatedSvn.getFollowBase());

        if (updatedSvn.isSetInitialImport())
        {
            existingSvn.setInitialImport(updatedSvn.getInitialImport());
        }
        else if (existingSvn.isSetInitialImport())
        {
            existingSvn.unsetInitialImport();
        }

        if (updatedSvn.isSetAuth())
        {
            existingSvn.setAuth(updatedSvn.getAuth());
        }
        else if (existingSvn.isSetAuth())
        {
            existingSvn.unsetAuth();
        }

        if (updatedSvn.isSetCps())
        {
            existingSvn.setCps(updatedSvn.getCps());
        }
        else if (existingSvn.isSetCps())
        {
            existingSvn.unsetCps();
        }

        if (updatedSvn.isSetCommandTimeout())
        {
            existingSvn.setCommandTimeout(updatedSvn.getCommandTimeout());
        }
        else if (existingSvn.isSetCommandTimeout())
        {
            existingSvn.unsetCommandTimeout();
        }

        existingSvn.setSymbolic(updatedSvn.getSymbolic());

        return updateResult;
    }

    // Marks the existing entry's storeDiff as true when it is unset, so an unset value is compared
    // as true. This writes into existing before the comparison and never asks for a restart.
    // Example: existing unset and updated false gives reindex=true; existing unset and updated
    // true gives no reindex.
    static RepositoryUpdateResult checkForCommonRestartReindex(
            final RepositoryType existing, final RepositoryType updated)
    {
        boolean restart = false;
        boolean reindex = false;

        // Storediff defaults to true, so if it isnt set set it to true
        // so that we don't flag reindex when storediff hasnt changed
        if (!existing.isSetStoreDiff())
        {
            existing.setStoreDiff(true);
        }

        if (existing.getStoreDiff() != updated.getStoreDiff())
        {
            reindex = true;
        }

        return new RepositoryUpdateResult(restart, reindex);
    }

    // Any change to a connection-related field (cps, path, URL, blocksize, charset, access,
    // command timeout, auth) means restart. Changes to follow-base, start revision, symbolic path
    // rules or initial import mode can mean reindex.
    @SuppressWarnings ({ "ConstantConditions" })
    RepositoryUpdateResult checkForSvnRestartReindex(SvnRepType existingSvn, SvnRepType updatedSvn)
    {
        //
        // We need to check each possible field for change, and note which fields cause a restart
        //
        boolean restart = false;
        boolean reindex = false;

        if (existingSvn.getCommandTimeout() == null)
        {
            existingSvn.setCommandTimeout("");
        }

        if (existingSvn.getCps() != updatedSvn.getCps() ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getPath(), updatedSvn.getPath()) ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getUrl(), updatedSvn.getUrl()) ||
                !numbersEqual(existingSvn.getBlocksize(), updatedSvn.getBlocksize()) ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getCharset(), updatedSvn.getCharset()) ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getAccess(), updatedSvn.getAccess()) ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getCommandTimeout(), updatedSvn.getCommandTimeout()) ||
                !authsEqual(existingSvn.getAuth(), updatedSvn.getAuth()))
        {
            restart = true;
        }

        if (existingSvn.getFollowBase() != updatedSvn.getFollowBase() ||
                !numbersEqual(existingSvn.getStartRev(), updatedSvn.getStartRev()))
        {
            reindex = true;
        }

        // The symbolic settings may fail to parse, so we do the best we can to figure out if we need a reindex
        try
        {
            // Both symbolic settings are parsed and the matchers compared. A ConfigException from
            // either parse also sets reindex.
            SvnLogicalPathMatcher currentMatcher = new SvnLogicalPathMatcher(existingSvn.getSymbolic());
            SvnLogicalPathMatcher newMatcher = new SvnLogicalPathMatcher(updatedSvn.getSymbolic());
            if (!currentMatcher.equals(newMatcher))
            {
                reindex = true;
            }
        }
        catch (ConfigException e)
        {
            // there was an error so we should reindex just in case this fixes the problems
            reindex = true;
        }

        // If updated asks for an import mode other than NO_IMPORT, reindex only when it differs
        // from the stored mode. Otherwise reindex when the stored entry had such a mode, which
        // means import is being turned off.
        if (updatedSvn.isSetInitialImport() && ImportMode.fromString(updatedSvn.getInitialImport()) != ImportMode.NO_IMPORT)
        {
            if (!StringUtil.equalsWithNullsAsEmpty(existingSvn.getInitialImport(), updatedSvn.getInitialImport()))
            {
                reindex = true;
            }
        }
        else if (existingSvn.isSetInitialImport() && ImportMode.fromString(existingSvn.getInitialImport()) != ImportMode.NO_IMPORT)
        {
            reindex = true;
        }

        return new RepositoryUpdateResult(restart, reindex);
    }

    // Two identical references, including two nulls, are equal. Otherwise null auth counts as
    // empty username and password, so a null auth equals one with both fields empty.
    static boolean authsEqual(UserPassAuthType a1, UserPassAuthType a2)
    {
        if (a1 == a2)
        {
            return true;
        }
        String a1Username = a1 == null ? null : a1.getUsername();
        String a2Username = a2 == null ? null : a2.getUsername();
        String a1Password = a1 == null ? null : a1.getPassword();
        String a2Password = a2 == null ? null : a2.getPassword();
        boolean an = StringUtil.equalsWithNullsAsEmpty(a1Username, a2Username);
        boolean ap = StringUtil.equalsWithNullsAsEmpty(a1Password, a2Password);
        return an && ap;
    }

    // Null equals only null. Number.equals is type-sensitive, so Integer 5 and Long 5 compare as
    // different.
    static boolean numbersEqual(Number num1, Number num2)
    {
        if (num1 == num2)
        {
            return true;
        }
        if (num1 == null || num2 == null)
        {
            return false;
        }
        return num1.equals(num2);
    }

    // Maps the handle's flags to a state, checking stopped, stopping, running and starting in that
    // order. Disabled repositories throw IllegalStateException, and a handle matching none of the
    // four throws AssertionError.
    @Override
    public RepositoryState getState(String name)
    {
        ensureAdminPermission();

        if (!isEnabled(name))
        {
            throw new IllegalStateException(String.format("Repository '%s' must be enabled.", name));
        }
        RepositoryHandle rep = getRepositoryHandle(name);
        if (rep.isStopped())
        {
            return RepositoryState.STOPPED;
        }
        if (rep.isStopping())
        {
            return RepositoryState.STOPPING;
        }
        if (rep.isRunning())
        {
            return RepositoryState.RUNNING;
        }
        if (rep.isStarting())
        {
            return RepositoryState.STARTING;
        }
        throw new AssertionError(String.format("Unknown repository state: %s", rep.getStateDescription()));
    }

    // Returns false for every name; no repository lookup is done.
    public boolean isManaged(String name)
    {
        return false;
    }

    @Override
    public boolean isPipelined(String name)
    {
        // No admin check. An unknown name throws NotFoundException from getRepositoryHandle.
        return getRepositoryHandle(name).isPipelined();
    }

    @Override
    public boolean isEnabled(String name)
    {
        // Reads the flag from the handle's configuration, with no admin check. Many callers use it
        // to guard getState.
        return getRepositoryHandle(name).getCfg().isEnabled();
    }

    // Only sets the configuration flag and saves; it does not start the repository. Enabling an
    // already enabled repository returns without saving.
    @Override
    public void enable(String name)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        if (isEnabled(name))
        {
            return;
        }
        configLock.lock();
        try
        {
            // AdminSpiUtil.configIndex maps the name to the entry's position in the repository
            // array.
            RepositoryType repository = AppConfig.getsConfig().getConfig().getRepositoryArray(AdminSpiUtil.configIndex(name));
            repository.setEnabled(true);
            saveConfig();
        }
        finally
        {
            configLock.unlock();
        }
    }

    @Override
    public void disable(String name)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        // getState throws IllegalStateException for a repository that is already disabled.
        // Disabling twice therefore fails, and a running repository fails with the message below.
        RepositoryState state = getState(name);
        if (state != RepositoryState.STOPPED)
        {
            throw new IllegalStateException(String.format("Repository '%s' (currently '%s') must be stopped before disabling.", name, state));
        }

        // Reset the status of the stopped repository
        getRepositoryHandle(name).getStatus().reset();

        configLock.lock();
        try
        {
            RepositoryType repository = AppConfig.getsConfig().getConfig().getRepositoryArray(AdminSpiUtil.configIndex(name));
            repository.setEnabled(false);
            saveConfig();
        }
        finally
        {
            configLock.unlock();
        }
    }

    // Requires RUNNING and triggers the stop without waiting. The returned state may still be
    // STOPPING.
    @Override
    public RepositoryState stop(String name)
    {
        ensureStoppable(name);
        Logs.APP_LOG.debug(String.format("Stop triggered for repository %s", name));
        getRepositoryHandle(name).stop();
        return getState(name);
    }

    // Requires RUNNING and waits up to timeoutMs through tryStop. Callers must check the returned
    // state, which is STOPPED only if the stop finished in time.
    @Override
    public RepositoryState stopAndWait(String name, final long timeoutMs)
    {
        ensureStoppable(name);
        getRepositoryHandle(name).tryStop(timeoutMs);

        return getState(name);
    }

    // Uses the 20-second default timeout.
    public RepositoryState stopAndWait(String name)
    {
        return stopAndWait(name, STOP_RUNNING_TIMEOUT_MS);
    }


    // Shared precondition of the stop methods: admin permission, an enabled repository (through
    // getState), and RUNNING state.
    private void ensureStoppable(String name)
    {
        ensureAdminPermission();

        RepositoryState state = getState(name);
        if (state != RepositoryState.RUNNING)
        {
            throw new IllegalStateException(String.format("Repository '%s' (currently %s) must be running before stopping.", name, state));
        }
    }

    // Requires an enabled and STOPPED repository, then asks the manager to run it. Each checked
    // failure is wrapped in RepositoryConfigException. The state returned afterwards may be
    // STARTING.
    @Override
    public RepositoryState start(String name)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        Logs.APP_LOG.debug(String.format("Start triggered for repository %s", name));

        RepositoryState state = getState(name);
        if (state != RepositoryState.STOPPED)
        {
            throw new IllegalStateException(String.format("Repository '%s' (currently %s) must be stopped before starting.", name, state));
        }
        try
        {
            repositoryManager.runRepository(name);
        }
        catch (ConfigException e)
        {
            throw new RepositoryConfigException(String.format("Problem loading repository '%s' - %s.", name, e.getMessage()), e);
        }
        catch (RepositoryHandle.StateException e)
        {
            // Should never get here since the state was checked above.
            throw new AssertionError(String.format("Repository '%s' is already stopped.", name));
        }
        catch (DbException e)
        {
            throw new RepositoryConfigException(e);
        }
        catch (IOException e)
        {
            throw new RepositoryConfigException(e);
        }
        catch (LicensePolicyException e)
        {
            throw new RepositoryConfigException(e);
        }
        return getState(name);
    }

    // Deletes a repository. It checks the name exists ignoring case and that an enabled repository
    // is stopped. It then removes the entry and saves under the lock, deletes the on-disk storage,
    // publishes the deletion event, reloads the manager's list and, last, removes the repository's
    // SSH key.
    @Override
    public void delete(String name)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        if (!exists(name))
        {
            // Thrown as NotFoundException even though the method declares
            // RepositoryConfigException.
            throw new NotFoundException(String.format("Repository %s not found.", name));
        }

        // Disabled repositories are deleted without a state check, since getState would throw for
        // them.
        if (isEnabled(name))
        {
            RepositoryState state = getState(name);
            if (state != RepositoryState.STOPPED)
            {
                throw new IllegalStateException(
                        String.format("Repository '%s' disabled or stopped (currently %s) before deleting.", name, state));
            }
        }

        // The config and key name are captured before removal. Once the list is reloaded the
        // manager no longer has a handle for this name.
        final RepositoryConfig repoConfig = getRepositoryHandle(name).getCfg();
        final String sshKeyName = getSshKeyName(repoConfig.getRepositoryTypeConfig());

        configLock.lock();
        try
        {
            AppConfig.getsConfig().getConfig().removeRepository(AdminSpiUtil.configIndex(name));
            saveConfig();
        }
        finally
        {
            configLock.unlock();
        }

        // Delete all the storage before we reload the config
        removeRepoStorage(repoConfig);

        eventPublisher.publish(new RepositoryDeletedEventImpl(name));

        try
        {
            // need to reload the repository list immediately
            repositoryManager.reloadList();
        }
        catch (ConfigException e)
        {
            throw new RepositoryConfigException(String.format("Problem reloading configuration when deleting '%s'.", name), e);
        }

        // Delete the ssh key, if any
        if (StringUtils.isNotEmpty(sshKeyName))
        {
            sshKeyManager.removeKey(sshKeyName);
        }
    }

    // Deletes the cache and temp directories of the repository plus the subdirectory named after
    // it under the diff text cache directory.
    private void removeRepoStorage(final RepositoryConfig repoConfig)
    {
        FileUtils.deleteTree(repoConfig.getCacheDir());
        FileUtils.deleteTree(repoConfig.getTempDir());
        FileUtils.deleteTree(new File(AppConfig.getDiffTextCacheDir(), repoConfig.getName()));
    }

    /**
     * Get a repository indexer. WARNING: the indexer returned is specific to
     * the repository configuration and current repository state. If the
     * repository is changed or the state changes, the indexer must be discarded
     * and a new one retrieved.
     *
     * @param name Repository name.
     * @return an indexer.
     */
    @Override
    public RepositoryIndexer getIndexer(String name)
    {
        ensureAdminPermission();

        RepositoryHandle repositoryHandle = getRepositoryHandle(name);
        final ScmType type = repositoryHandle.getCfg().getRepositoryType();
        // A null SCM type is reported as AssertionError, since there is no type to supply an
        // indexer.
        if (type == null)
        {
            throw new AssertionError(String.format("Unknown repository type '%s'.", name));
        }
        // The SCM type builds its default indexer from this service and the live handle, so the
        // indexer reflects the handle's current state.
        return type.getDefaultRepositoryIndexer(this, repositoryHandle);
    }

    // Sets the poll period of the repository's polled updater to "never" and saves. Unlike
    // setRepositoryOptions, it does not call reloadUpdateOptions.
    public void disablePolling(String name)
            throws RepositoryConfigException
    {
        ensureAdminPermission();

        RepositoryHandle repositoryHandle = getRepositoryHandle(name);
        PolledUpdaterType updater = AdminSpiUtil.getPolledRepoUpdater(repositoryHandle.getCfg().getRepositoryTypeConfig(), true);
        updater.setPollPeriod("never");
        saveConfig();
    }

    // Passes for admins or for the super user principal; anyone else gets NotPermittedException.
    private void ensureAdminPermission()
    {
        if (!effectiveUserProvider.isAdmin() && !Principal.SuperUser.isSuperUser(effectiveUserProvider.getEffectivePrincipal()))
        {
            throw new NotPermittedException("You are not authorized to perform this operation");
        }
    }

    // Converts the manager's null for an unknown name into NotFoundException, which many methods
    // rely on as their existence check.
    private RepositoryHandle getRepositoryHandle(String name)
    {
        RepositoryHandle handle = repositoryManager.getRepository(name);
        if (handle == null)
        {
            throw new NotFoundException(String.format("Repository '%s' does not exist.", name));
        }
        return handle;
    }

    // Takes configLock itself, so saves from methods that do not hold it are still serialized with
    // the locked sections. Reentrancy lets callers that already hold the lock call it. IOException
    // is wrapped in RepositoryConfigException.
    private void saveConfig()
        throws RepositoryConfigException
    {
        configLock.lock();
        try
        {
            AppConfig.getsConfig().saveConfig();
        }
        catch (IOException e)
        {
            throw new RepositoryConfigException("Problem saving configuration.", e);
        }
        finally
        {
            configLock.unlock();
        }
    }



    // Starts a full reindex. A running repository is first stopped with the 20-second wait, and
    // TimeoutException is thrown if it has not stopped. getState throws for disabled repositories.
    // The Disposer thread instance is pushed before this work and popped in finally.
    @Override
    public void fullReindex(String repositoryName, boolean clone)
            throws RepositoryConfigException, TimeoutException
    {
        ensureAdminPermission();
        Logs.APP_LOG.debug(String.format("Full reindex triggered for repository %s", repositoryName));
        Disposer.pushThreadInstance();
        try
        {
            boolean wasRunning = getState(repositoryName) == RepositoryState.RUNNING;
            if (wasRunning)
            {
                RepositoryState repositoryState = stopAndWait(repositoryName, STOP_RUNNING_TIMEOUT_MS);
                if (repositoryState != RepositoryState.STOPPED)
                {
                    throw new TimeoutException(String.format("Timed out waiting for the repository %s to stop", repositoryName));
                }
            }

            // Only the DVCS indexer receives the clone flag; every other indexer starts a full
            // reindex without it.
            RepositoryIndexer indexer = getIndexer(repositoryName);
            if (indexer instanceof DefaultDvcsRepositoryIndexer)
            {
                ((DefaultDvcsRepositoryIndexer) indexer).startFullReindexing(clone);
            }
            else
            {
                indexer.startFullReindexing();
            }
        }
        finally
        {
            Disposer.popThreadInstance();
        }


    }

    // Like the other reindex requests below, this requires an enabled, running repository and asks
    // the handle to schedule the work; the call does not wait for it.
    public void reindexReviews(String repositoryName)
            throws RepositoryStateException
    {
        ensureAdminPermission();
        verifyRunning(repositoryName);
        Logs.APP_LOG.debug(String.format("Reindex reviews triggered for repository %s", repositoryName));
        getRepoHandle(repositoryName).requestCrucibleReindex(false);
    }

    public void reindexLineCount(String repositoryName) throws RepositoryStateException {
        ensureAdminPermission();
        verifyRunning(repositoryName);
        Logs.APP_LOG.debug(String.format("Reindex linecounts triggered for repository %s", repositoryName));
        getRepoHandle(repositoryName).requestLinecountReindex();
    }

    public void reindexSearch(String repositoryName)
            throws RepositoryStateException
    {
        ensureAdminPermission();
        verifyRunning(repositoryName);
        Logs.APP_LOG.debug(String.format("Reindex search triggered for repository %s", repositoryName));
        getRepoHandle(repositoryName).requestCrossRepositoryRescan(true);
    }

    public void reindexChangesetDiscussion(String repositoryName)
            throws RepositoryStateException
    {
        ensureAdminPermission();
        verifyRunning(repositoryName);
        Logs.APP_LOG.debug(String.format("Reindex changeset discussions requested for repository %s", repositoryName));
        getRepoHandle(repositoryName).requestChangesetCommentReindex();
    }

    // The wait flag goes straight to oneOffScan.
    public void incrementalIndex(String repositoryName, boolean wait)
            throws RepositoryStateException
    {
        ensureAdminPermission();
        verifyRunning(repositoryName);
        Logs.APP_LOG.debug(String.format("Incremental index triggered for repository %s", repositoryName));
        getRepoHandle(repositoryName).oneOffScan(wait);
    }

    // CVS indexers get a full scan. Every other type falls back to incrementalIndex without
    // waiting, which repeats the permission and running checks.
    public void fullIncrementalIndex(String repositoryName)
            throws RepositoryStateException
    {
        ensureAdminPermission();
        verifyRunning(repositoryName);
        Logs.APP_LOG.debug(String.format("Full incremental index triggered for repository %s", repositoryName));
        RepositoryIndexer indexer = getIndexer(repositoryName);
        if (indexer instanceof CvsRepositoryIndexer)
        {
            ((CvsRepositoryIndexer) indexer).startFullScan();
        }
        else
        {
            incrementalIndex(repositoryName, false);
        }
    }

    public void rescanMetadata(String repositoryName, String fromRevision, String toRevision)
            throws RepositoryStateException
    {
        ensureAdminPermission();
        verifyRunning(repositoryName);
        Logs.APP_LOG.debug(String.format("Metadata rescan triggered for repository %s", repositoryName));
        getRepoHandle(repositoryName).rescan(fromRevision, toRevision);
    }

    // The isEnabled test short-circuits before getState. A disabled repository therefore yields
    // RepositoryStateException here rather than getState's IllegalStateException.
    private void verifyRunning(String repositoryName)
            throws RepositoryStateException
    {
        if (isEnabled(repositoryName) && getState(repositoryName) == RepositoryState.RUNNING)
        {
            return;
        }
        throw new RepositoryStateException("Repository needs to be enabled and running");
    }

    // Same lookup as getRepositoryHandle, throwing NotFoundException with a different message.
    private RepositoryHandle getRepoHandle(String repositoryName)
    {
        RepositoryHandle handle = repositoryManager.getRepository(repositoryName);
        if (handle == null)
        {
            throw new NotFoundException("Repository " + repositoryName + " not found");
        }
        return handle;
    }
}
