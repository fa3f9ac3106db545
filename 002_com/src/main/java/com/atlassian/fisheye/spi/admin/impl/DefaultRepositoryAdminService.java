/*
 * Administers repository definitions kept in the shared XML configuration from AppConfig, and the
 * running repositories that RepositoryManager builds from it. Reads and writes of per-repository
 * and default options go through option helper objects, and each change is saved to disk with
 * saveConfig. Create, update and delete edit the repository elements directly. Create and delete
 * then ask the manager to reload its list, while update merges new settings into the existing
 * element per SCM type and reports whether a restart or reindex is needed. Lifecycle calls enforce
 * an order: enable, start, stop, disable, then delete. SSH key pairs go through SshKeyManager and
 * are removed when replaced, when a repository is deleted, or after a connection test.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.security.SshKey;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fisheye.event.RepositoryDeletedEventImpl;
import com.atlassian.fisheye.model.managers.ChangesetCommentManager;
import com.atlassian.fisheye.spi.admin.data.AdvancedLinker;
import com.atlassian.fisheye.spi.admin.data.AuthenticationData;
import com.atlassian.fisheye.spi.admin.data.AuthenticationStyle;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePath;
import com.atlassian.fisheye.spi.admin.data.CaseAwarePathGlob;
import com.atlassian.fisheye.spi.admin.data.DefaultRepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;
import com.atlassian.fisheye.spi.admin.data.HasAuthenticationData;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryData;
import com.atlassian.fisheye.spi.admin.data.RepositoryOptions;
import com.atlassian.fisheye.spi.admin.data.RepositoryState;
import com.atlassian.fisheye.spi.admin.data.RepositoryUpdateResult;
import com.atlassian.fisheye.spi.admin.data.SimpleLinker;
import com.atlassian.fisheye.spi.admin.data.TarballSettings;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.admin.services.RepositoryConfigException;
import com.atlassian.fisheye.spi.admin.services.RepositoryIndexer;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config1.ClearcaseRepType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.GitRepType;
import com.evbevex.fisheye.config1.HgRepType;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.PasswordAuthenticationType;
import com.evbevex.fisheye.config1.PolledUpdaterType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SshKeyAuthenticationType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.impl.NullLicenseEnforcer;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.UrlUtils;
import com.evbevex.fisheye.util.XmlbeansUtil;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of RepositoryAdminService
 *
 */
@Component("repositoryAdminService")
@AvailableToPlugins
public class DefaultRepositoryAdminService implements RepositoryAdminService
{
    /**
     * Looks up live repository handles by name; it is also asked to reload its list after an entry
     * is added or removed, and to run a repository on start.
     */
    private final RepositoryManager repositoryManager;
    /**
     * Stores the SSH key pairs supplied with repository data, and removes keys once no repository
     * entry refers to them.
     */
    private final SshKeyManager sshKeyManager;
    /**
     * Used only by delete, to announce a removed repository after its config entry and storage are
     * gone.
     */
    private final EventPublisher eventPublisher;
    private final ProjectManager projectManager;
    private final ChangesetCommentManager commentManager;
    /**
     * Supplies the admin flag and the effective principal checked by ensureAdminPermission.
     */
    private final EffectiveUserProvider effectiveUserProvider;

    /**
     * Indentation passed to XmlbeansUtil.placeOnNewLine when create appends a repository element,
     * so the saved XML puts each repository on its own indented line.
     */
    private static final int REPO_INDENT = 2;

    /**
     * Spring builds the single repositoryAdminService bean with this package-private constructor
     * and supplies every collaborator.
     */
    @Autowired
    DefaultRepositoryAdminService(ProjectManager projectManager, ChangesetCommentManager commentManager,
            RepositoryManager repositoryManager, SshKeyManager sshKeyManager, EventPublisher eventPublisher,
            EffectiveUserProvider effectiveUserProvider)
    {
        this.commentManager = commentManager;
        this.projectManager = projectManager;
        this.repositoryManager = repositoryManager;
        this.sshKeyManager = sshKeyManager;
        this.eventPublisher = eventPublisher;
        this.effectiveUserProvider = effectiveUserProvider;
    }

    /**
     * Names come straight from the config elements with their stored case, so the set can hold two
     * names that differ only by case even though exists treats them as equal.
     */
    @Override
    public Set<String> getNames()
    {
        ensureAdminPermission();

        Set<String> result = new HashSet<String>();

        for (RepositoryType repType : getConfig().getRepositoryArray())
        {
            result.add(repType.getName());
        }

        return result;
    }

    @Override
    public boolean exists(String name)
    {
        ensureAdminPermission();

        // A null name is never found and gives false rather than an exception.
        if (name != null)
        {
            for (RepositoryType repType : getConfig().getRepositoryArray())
            {
                // The match ignores case, so exists("Core") is true when the config holds "core";
                // create relies on this to reject such near-duplicates.
                if (name.equalsIgnoreCase(repType.getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Set<RepositoryData> getRepositories()
    {
        ensureAdminPermission();

        Set<RepositoryData> result = new HashSet<RepositoryData>();

        // Each entry goes back through getRepositoryData, which needs a live handle from the
        // manager, so a config entry with no handle there makes the whole call throw
        // NotFoundException.
        for (RepositoryType repType : getConfig().getRepositoryArray())
        {
            result.add(getRepositoryData(repType.getName()));
        }

        return result;
    }

    @Override
    public RepositoryData getRepositoryData(String name)
    {
        ensureAdminPermission();
        // Throws NotFoundException for an unknown name; the data is converted from the handle's
        // current config element, not from the raw config array.
        RepositoryHandle repHandle = getRepositoryHandle(name);

        return AdminSpiUtil.toRepositoryData(repHandle.getCfg().getRepositoryTypeConfig());
    }

    /**
     * Relies only on the side effect of getRepositoryHandle, which throws NotFoundException when
     * the manager has no such repository.
     */
    private void ensureRepositoryExists(String name)
    {
        //check that the repository exists
        getRepositoryHandle(name);
    }

    @Override
    public RepositoryOptions getRepositoryOptions(String name)
    {
        ensureAdminPermission();
        ensureRepositoryExists(name);
        RepositoryOptions options = new RepositoryOptions();
        RepositoryOptionsHelper helper = new RepositoryOptionsHelper(name);

        // In the returned options a null value means the repository inherits the default for that
        // field; the permission flags use usingDefaultsPermissions instead.
        boolean usingDefaultPermissions = helper.isUsingDefaultsPermissions();
        options.setUsingDefaultsPermissions(usingDefaultPermissions);
        // Each permission flag is reported as false while defaults are in use, whatever the helper
        // still holds, so callers only see explicit overrides.
        options.setAllowAnon(helper.isAllowAnon() && !usingDefaultPermissions);
        options.setAllowAnonWrite(helper.isAllowAnonWrite() && !usingDefaultPermissions);
        options.setAllowLoggedUsers(helper.isAllowLoggedUsers() && !usingDefaultPermissions);
        options.setAllowLoggedUsersWrite(helper.isAllowLoggedUsersWrite() && !usingDefaultPermissions);

        // Tri-state result: null when the repository follows the default, otherwise the
        // repository's own true or false; setRepositoryOptions reads null back the same way.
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
        // Write groups have meaning only for managed repositories, so null is reported for any
        // other kind; setRepositoryOptions likewise removes them when not managed.
        if (helper.isManaged())
        {
            options.setRequiredWriteGroups(helper.getRequiredWriteGroups());
        }
        else
        {
            options.setRequiredWriteGroups(null);
        }
        if (helper.isUsingDefaultProperties())
        {
            options.setProperties(null);
        }
        else
        {
            options.setProperties(helper.getProperties());
        }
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

        return options;
    }

    @Override
    public void setRepositoryOptions(String name, RepositoryOptions options) throws RepositoryConfigException
    {
        // The permission and existence checks happen inside getRepositoryOptions, and its
        // normalized result lets an unchanged options object skip every write and the config save.
        RepositoryOptions existingOptions = getRepositoryOptions(name);
        if (!existingOptions.equals(options))
        {
            RepositoryOptionsHelper helper = new RepositoryOptionsHelper(name);
            boolean usingDefaultsPermissions = options.isUsingDefaultsPermissions();

            // Read before writing, because write permissions are stored only for managed
            // repositories.
            boolean managed = isManaged(name);

            // Going back to defaults removes every repository-level permission override, including
            // groups, so stale values cannot resurface when the flag is later turned off.
            if(usingDefaultsPermissions)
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
                helper.setUseDefaultsPermissions(false);
                helper.setAllowAnon(options.isAllowAnon());
                helper.setAllowLoggedUsers(options.isAllowLoggedUsers());
                helper.setRequiredGroups(options.getRequiredGroups());
                // Write flags and write groups are stored only for managed repositories; for
                // others they are removed, so a request to grant anonymous write there has no
                // effect.
                if (managed)
                {
                    helper.setAllowAnonWrite(options.isAllowAnonWrite());
                    helper.setAllowLoggedUsersWrite(options.isAllowLoggedUsersWrite());
                    helper.setRequiredWriteGroups(options.getRequiredWriteGroups());
                }
                else
                {
                    helper.removeAllowAnonWrite();
                    helper.removeAllowLoggedUsersWrite();
                    helper.removeRequiredWriteGroups();
                }
            }

            // A null here means inherit, so the helper is switched to the default instead of
            // storing a value; the same null rule applies to properties, commit message syntax,
            // tarball settings and maximum indexable size below.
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
            
            if (options.getProperties() == null)
            {
                helper.useDefaultProperties();
            }
            else
            {
                helper.setProperties(options.getProperties());
            }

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

            // The configuration is saved before the linkers are refreshed; the refresh runs only
            // when the simple or advanced linker list differs from the one read at the start.
            saveConfig();
            if (!existingOptions.getSimpleLinkers().equals(options.getSimpleLinkers()) ||
                    !existingOptions.getAdvancedLinkers().equals(options.getAdvancedLinkers()))
            {
                helper.updateLinkers();
            }
        }
    }

    @Override
    public DefaultRepositoryOptions getDefaultOptions()
    {
        ensureAdminPermission();

        DefaultRepositoryOptions defaultOptions = new DefaultRepositoryOptions();
        // Defaults come from one shared helper instance, so every repository that inherits a field
        // sees changes written through it.
        DefaultRepositoryOptionsHelper helper = DefaultRepositoryOptionsHelper.INSTANCE;
        defaultOptions.setAllowAnon(helper.isAllowAnon());
        defaultOptions.setAllowAnonWrite(helper.isAllowAnonWrite());
        defaultOptions.setAllowLoggedUsers(helper.isAllowLoggedUsers());
        defaultOptions.setAllowLoggedUsersWrite(helper.isAllowLoggedUsersWrite());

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
        defaultOptions.setRequiredWriteGroups(helper.getRequiredWriteGroups());
        defaultOptions.setProperties(helper.getProperties());
        defaultOptions.setMaxIndexableSize(helper.getMaxIndexableSize());

        return defaultOptions;
    }

    @Override
    public void setDefaultOptions(DefaultRepositoryOptions options) throws RepositoryConfigException
    {
        // Getting the current defaults first also performs the admin check, and equal options skip
        // all writes and the save.
        DefaultRepositoryOptions existingOptions = getDefaultOptions();
        if (!existingOptions.equals(options))
        {
            DefaultRepositoryOptionsHelper helper = DefaultRepositoryOptionsHelper.INSTANCE;
            helper.setAllowAnon(options.isAllowAnon());
            helper.setAllowAnonWrite(options.isAllowAnonWrite());
            helper.setAllowLoggedUsers(options.isAllowLoggedUsers());
            helper.setAllowLoggedUsersWrite(options.isAllowLoggedUsersWrite());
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
            helper.setRequiredWriteGroups(options.getRequiredWriteGroups());
            helper.setProperties(options.getProperties());
            helper.setMaxIndexableSize(options.getMaxIndexableSize());

            // As with per-repository options, the linkers are refreshed only after a successful
            // save, and only if either linker list changed.
            saveConfig();
            if (!existingOptions.getSimpleLinkers().equals(options.getSimpleLinkers()) ||
                    !existingOptions.getAdvancedLinkers().equals(options.getAdvancedLinkers()))
            {
                helper.updateLinkers();
            }
        }
    }

    /**
     * Merges defaults with the repository's own settings: permissions come wholly from one side,
     * watches fall back to the default when null, list fields are concatenated, and tarball
     * excludes are combined. Other option fields are left as a new RepositoryOptions holds them.
     */
    public RepositoryOptions getEffectiveOptions(final String name)
    {
        DefaultRepositoryOptions defaultOptions = getDefaultOptions();
        RepositoryOptions repOptions = getRepositoryOptions(name);
        RepositoryOptions effectiveOptions = new RepositoryOptions();

        // Permission flags and groups are taken as one block from a single side, never mixed field
        // by field.
        if (repOptions.isUsingDefaultsPermissions())
        {
            effectiveOptions.setAllowAnon(defaultOptions.isAllowAnon());
            effectiveOptions.setAllowAnonWrite(defaultOptions.isAllowAnonWrite());
            effectiveOptions.setAllowLoggedUsers(defaultOptions.isAllowLoggedUsers());
            effectiveOptions.setAllowLoggedUsersWrite(defaultOptions.isAllowLoggedUsersWrite());
            effectiveOptions.setRequiredGroups(defaultOptions.getRequiredGroups());
            effectiveOptions.setRequiredWriteGroups(defaultOptions.getRequiredWriteGroups());
        }
        else
        {
            effectiveOptions.setAllowAnon(repOptions.isAllowAnon());
            effectiveOptions.setAllowAnonWrite(repOptions.isAllowAnonWrite());
            effectiveOptions.setAllowLoggedUsers(repOptions.isAllowLoggedUsers());
            effectiveOptions.setAllowLoggedUsersWrite(repOptions.isAllowLoggedUsersWrite());
            effectiveOptions.setRequiredGroups(repOptions.getRequiredGroups());
            effectiveOptions.setRequiredWriteGroups(repOptions.getRequiredWriteGroups());
        }

        if (repOptions.isWatchesEnabled() == null)
        {
            effectiveOptions.setWatchesEnabled(defaultOptions.isWatchesEnabled());
        }
        else
        {
            effectiveOptions.setWatchesEnabled(repOptions.isWatchesEnabled());
        }

        // The lists from the freshly built default options are extended in place, so default
        // entries come first and repository entries follow; for example default linkers [A] and
        // repository linkers [B] give [A, B].
        List<SimpleLinker> simpleLinkers = defaultOptions.getSimpleLinkers();
        simpleLinkers.addAll(repOptions.getSimpleLinkers());

        List<AdvancedLinker> advancedLinkers = defaultOptions.getAdvancedLinkers();
        advancedLinkers.addAll(repOptions.getAdvancedLinkers());

        effectiveOptions.setSimpleLinkers(simpleLinkers);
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

        // Without repository tarball settings the defaults are used unchanged; otherwise the
        // repository's settings are kept and its excludes are followed by the default excludes, so
        // repository [x] and default [y] give [x, y].
        if (repOptions.getTarballSettings() == null)
        {
            effectiveOptions.setTarballSettings(defaultOptions.getTarballSettings());
        }
        else
        {
            List<TarballSettings.Exclude> allExcludes = repOptions.getTarballSettings().getExcludes();
            if (defaultOptions.getTarballSettings() != null)
            {
                allExcludes.addAll(defaultOptions.getTarballSettings().getExcludes());
            }
            TarballSettings effectiveTarballSettings = repOptions.getTarballSettings();
            effectiveTarballSettings.setExcludes(allExcludes);
            effectiveOptions.setTarballSettings(effectiveTarballSettings);
        }

        return effectiveOptions;
    }

    @Override
    public void create(RepositoryData repData) throws RepositoryConfigException
    {
        ensureAdminPermission();
        // The lookup ignores case, so "Core" is refused when "core" exists, with
        // IllegalArgumentException rather than a config exception.
        if (exists(repData.getName()))
        {
            throw new IllegalArgumentException(String.format("Repository '%s' already exists.", repData.getName()));
        }

        // Saves any supplied SSH key pair and moves passwords out of Git and Mercurial URLs before
        // conversion, so the stored element holds the cleaned data.
        repData = postValidationPreCreationVisitor(repData);
        RepositoryType repType = AdminSpiUtil.toRepositoryType(repData);
        // New repositories are always stored disabled; enable must be called before the repository
        // can be started.
        repType.setEnabled(false);

        // The index returned by addRepositoryType locates the new element so it can be laid out on
        // a new line with REPO_INDENT.
        int configIndex = AppConfig.getsConfig().addRepositoryType(repType);
        XmlbeansUtil.placeOnNewLine(AppConfig.getsConfig().getRepositoryType(configIndex), REPO_INDENT);

        // The config is saved before reloadList so the manager builds its list from the updated
        // config; a reload failure leaves the entry saved and raises RepositoryConfigException.
        saveConfig();
        try
        {
            repositoryManager.reloadList();
        }
        catch (ConfigException e)
        {
            throw new RepositoryConfigException(String.format("Problem reloading configuration when creating '%s'.", repData.getName()), e);
        }
    }

    /**
     * Only data carrying authentication with a non-empty private key produces a key; the pair is
     * saved under the repository name and the stored key's name is written back into the data.
     * Returns null when nothing was saved, which callers use to decide on cleanup.
     */
    private SshKey createSshKeysForRepository(final RepositoryData repData) throws IOException, JSchException
    {
        AuthenticationData authData = null;
        if (repData instanceof HasAuthenticationData)
        {
            authData = ((HasAuthenticationData)repData).getAuthentication();
            if (authData != null && StringUtils.isNotEmpty(authData.getPrivateKey()))
            {
                SshKey key = sshKeyManager.saveKeyPair(repData.getName(), authData.getPublicKey(), authData.getPrivateKey());
                authData.setKeyName(key.getName());
                return key;
            }
        }
        return null;
    }

    /**
     * Runs two steps: key saving, whose failure is logged and collected, then per-type cleanup
     * through the visitor. The collected error is thrown only after the visitor has run, so a key
     * failure still stops creation.
     */
    private RepositoryData postValidationPreCreationVisitor(final RepositoryData repData) throws RepositoryConfigException
    {
        StringBuilder error = new StringBuilder();

        try
        {
            createSshKeysForRepository(repData);
        }
        catch(Exception e)
        {
            String message = "Failed to save ssh key (pair) for repository '" + repData.getName() + "'.";
            Logs.APP_LOG.error(message, e);
            error.append(message);
        }

        // Only Git and Mercurial data is changed; every other type is returned as given.
        RepositoryData result = repData.getType().visit(new RepositoryData.Type.Visitor<RepositoryData>() {

            public RepositoryData visitCvs()
            {
                return repData;
            }

            public RepositoryData visitSvn()
            {
                return repData;
            }

            public RepositoryData visitGit()
            {
                return cleanGitUrl((GitRepositoryData)repData);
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
                return cleanHgUrl((HgRepositoryData)repData);
            }

            // For a URL that carries a password, the location is rebuilt from protocol, simpleUrl
            // and username only, and the password moves into authentication data with PASSWORD
            // style, created if absent. Non-URL locations and URLs without a password pass
            // through.
            private RepositoryData cleanHgUrl(HgRepositoryData repData)
            {
                if (UrlUtils.isUrl(repData.getLocation()))
                {
                    UrlUtils.UrlDetails urlDetails = UrlUtils.parse(repData.getLocation());
                    if (!StringUtil.nullOrEmpty(urlDetails.password))
                    {
                        //strip the password from the URL and keep it in the authentication data instead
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

            // Same rewrite as cleanHgUrl, for Git data: the password leaves the location and
            // becomes PASSWORD authentication.
            private GitRepositoryData cleanGitUrl(GitRepositoryData repData)
            {
                if (UrlUtils.isUrl(repData.getLocation()))
                {
                    UrlUtils.UrlDetails urlDetails = UrlUtils.parse(repData.getLocation());
                    if (!StringUtil.nullOrEmpty(urlDetails.password))
                    {
                        //strip the password from the URL and keep it in the authentication data instead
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
        // The message holds only key-saving failures; the URL cleanup adds none.
        if (error.length() > 0)
            throw new RepositoryConfigException(error.toString());

        return result;
    }

    @Override
    public void testConnectionFor(RepositoryData repData) throws RepositoryConfigException
    {
        // Tracks a key saved only for this test so the finally block can remove it on both success
        // and failure.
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

            RepositoryType repType = null;
            // For an existing repository the new data is merged into a copy of its element, so the
            // test sees merged settings while the live config stays unchanged.
            RepositoryHandle existingRepo = repositoryManager.getRepository(repData.getName());
            if (existingRepo == null)
            {
                repType = AdminSpiUtil.toRepositoryType(repData);
            }
            else
            {
                RepositoryType existingRepType = (RepositoryType) existingRepo.getCfg().getRepositoryTypeConfig().copy();
                // The private update copies fields into the copy, and its restart and reindex
                // result is discarded here.
                update(existingRepType, AdminSpiUtil.toRepositoryType(repData));
                repType = existingRepType;
            }


            // A NullLicenseEnforcer is passed so the test config is built without the licence
            // checks used for real repositories; a build problem is reported through
            // getConfigException instead of being thrown.
            RepositoryConfig repoConfig = ConfigUtil.createRepositoryConfig(repType, AppConfig.getsConfig(), new NullLicenseEnforcer());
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
            // Runs after both success and failure, so a key saved just for the test never stays in
            // the key manager.
            if (createdKey != null)
            {
                // Clean up temporary keys
                sshKeyManager.removeKey(createdKey.getName());
            }
        }
    }

    /**
     * Mercurial is checked before Git; any other type, or one without SSH authentication, gives
     * null.
     */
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

    @Override
    public RepositoryUpdateResult update(RepositoryData repData) throws RepositoryConfigException
    {
        ensureAdminPermission();

        // The key pair is saved before the repository lookup, so a key can be stored even when the
        // name turns out not to exist.
        try
        {
            createSshKeysForRepository(repData);
        }
        catch(Exception e)
        {
            String message = "Failed to save ssh key (pair) for repository '" + repData.getName() + "'.";
            Logs.APP_LOG.error(message, e);
            throw new RepositoryConfigException(message);
        }

        RepositoryHandle repositoryHandle = getRepositoryHandle(repData.getName());
        RepositoryType existing = repositoryHandle.getCfg().getRepositoryTypeConfig();
        // Read before the merge, because update copies new values into this same element and the
        // old key name would otherwise be lost.
        String oldKeyName = getSshKeyName(existing);
        RepositoryType updated = AdminSpiUtil.toRepositoryType(repData);
        
        // Changes the live element in place; nothing reaches disk until saveConfig below.
        final RepositoryUpdateResult updateResult = update(existing, updated);

        saveConfig();
        // Remove the previous key if the repository now uses a different one
        String newKeyName = getSshKeyName(existing);
        // After saving, the old key is removed only if it differs from the element's new key name,
        // including when SSH authentication was dropped and the new name is null.
        if (oldKeyName != null && !oldKeyName.equals(newKeyName))
        {
            sshKeyManager.removeKey(oldKeyName);
        }

        return updateResult;
    }

    /**
     * Copies changeable values from updated into existing, then combines the common and
     * SCM-specific results. Exactly one SCM branch runs, chosen by which type is set in updated,
     * not in existing.
     */
    private RepositoryUpdateResult update(RepositoryType existing, RepositoryType updated)
    {
        // In here we are going to copy modifiable properties from updated into existing
        final RepositoryUpdateResult commonResult = updateCommonFields(existing, updated);
        final RepositoryUpdateResult scmResult;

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
        } else if (updated.isSetClearcase()) {
            // ClearCase entries cannot be updated; the call fails with an unchecked exception.
            throw new RuntimeException("ClearCase is no longer supported.");
        }
        else if (updated.isSetHg())
        {
            scmResult = updateHg(existing, updated);
        }
        else
        {
            throw new AssertionError("Unknown repository type.");
        }

        // A restart is only reported as required when the repository is running or starting.
        boolean isRunning = false;
        // A restart is reported only for an enabled repository that is running or starting; a
        // change to a stopped or disabled one never asks for a restart.
        if (isEnabled(existing.getName()))
        {
            RepositoryState state = getState(existing.getName());
            isRunning = (state == RepositoryState.RUNNING) || (state == RepositoryState.STARTING);
        }

        // Reindex needs no running state: for example a changed Git path on a stopped repository
        // gives restart false and reindex true.
        return new RepositoryUpdateResult(isRunning && (commonResult.isRestartRequired() || scmResult.isRestartRequired()),
                commonResult.isReindexRequired() || scmResult.isReindexRequired());
    }

    /**
     * Update the description and diff storage fields
     */
    private RepositoryUpdateResult updateCommonFields(RepositoryType existing, RepositoryType updated)
    {
        // Must run before the copy below, since the check compares store-diff values and may
        // itself set the existing store-diff to true.
        RepositoryUpdateResult result = checkForCommonRestartReindex(existing, updated);
        
        if (updated.isSetDescription())
        {
            existing.setDescription(updated.getDescription());
        }

        if (updated.isSetStoreDiff())
        {
            existing.setStoreDiff(updated.getStoreDiff());
        }

        return result;
    }

    /**
     * Reuses the existing element, or creates one when there is none, and overwrites the password
     * only with a non-empty new one, so a null or empty password keeps the stored one.
     */
    private PasswordAuthenticationType updatePasswordAuth(final PasswordAuthenticationType existing, final PasswordAuthenticationType updated)
    {
        final PasswordAuthenticationType result;
        if (existing == null)
        {
            result = PasswordAuthenticationType.Factory.newInstance();
        }
        else
        {
            result = existing;
        }
        if (StringUtils.isNotEmpty(updated.getPassword()))
        {
            result.setPassword(updated.getPassword());
        }
        return result;
    }

    /**
     * When the key name changes, the whole SSH element is replaced by a copy of the update; when
     * it stays the same, only a non-empty passphrase is taken over.
     */
    private SshKeyAuthenticationType updateSshAuth(SshKeyAuthenticationType existing, SshKeyAuthenticationType updated)
    {
        SshKeyAuthenticationType result;
        if (existing == null)
        {
            result = SshKeyAuthenticationType.Factory.newInstance();
        }
        else
        {
            result = existing;
        }
        // The updated key name must be non-null here; an unset existing key name compares unequal,
        // so a new element always takes the full copy.
        if (!updated.getKeyName().equals(result.getKeyName()))
        {
            result = (SshKeyAuthenticationType) updated.copy();
        }
        else if (updated.isSetPassphrase() &&  !StringUtils.isEmpty(updated.getPassphrase()))
        {
            result.setPassphrase(updated.getPassphrase());
        }
        return result;
    }

    /**
     * Update a Git repository
     */
    private RepositoryUpdateResult updateGit(RepositoryType existing, final RepositoryType updated)
    {
        // Computed before any field is copied, since it compares the old values with the new ones.
        RepositoryUpdateResult result = checkForGitRestartReindex(existing.getGit(), updated.getGit());

        final GitRepType editing = existing.getGit();
        final GitRepType git = updated.getGit();
        editing.setLocation(git.getLocation());
        editing.setPath(git.getPath());

        // A repository's managed state cannot change through update; either direction throws
        // IllegalArgumentException, after location and path have already been copied into the
        // element.
        final boolean isExistingManaged = existing.isSetManaged() && existing.getManaged();
        final boolean isUpdatedManaged = updated.isSetManaged() && updated.getManaged();
        if (isExistingManaged && !isUpdatedManaged)
        {
            throw new IllegalArgumentException("Can not convert a managed repository to a non-managed one");
        }
        if (!isExistingManaged && isUpdatedManaged)
        {
            throw new IllegalArgumentException("Can not convert a non-managed repository to a managed one");
        }
        // The parent is copied only when both sides are managed.
        if (isExistingManaged && isUpdatedManaged)
        {
            existing.setParent(updated.getParent());
        }
        // Optional values absent from the update are removed from the stored element instead of
        // kept, so clearing blocksize or timeout in the data clears it in the config.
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
        editing.setRenames(git.getRenames());

        // Password authentication wins when both kinds are set; whichever kind is stored, the
        // other is removed, and with neither set both are removed.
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
            if (editing.isSetPasswordAuth())
            {
                editing.unsetPasswordAuth();
            }
            if (editing.isSetSshAuth())
            {
                editing.unsetSshAuth();
            }
        }
        return result;
    }


    /**
     * Update a Hg repository
     */
    private RepositoryUpdateResult updateHg(RepositoryType existing, final RepositoryType updated)
    {
        // Mercurial update mirrors Git without path, renames or managed handling; authentication
        // follows the same password-first rule.
        RepositoryUpdateResult result = checkForHgRestartReindex(existing.getHg(), updated.getHg());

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
            if (editing.isSetPasswordAuth())
            {
                editing.unsetPasswordAuth();
            }
            if (editing.isSetSshAuth())
            {
                editing.unsetSshAuth();
            }
        }
        return result;
    }

    /**
     * A change in blocksize, command timeout or location asks for a restart; only a change of path
     * asks for a reindex.
     */
    RepositoryUpdateResult checkForGitRestartReindex(GitRepType current, final GitRepType git)
    {
        boolean restart = false;
        boolean reindex = false;

        if (!numbersEqual(current.getBlocksize(), git.getBlocksize()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getCommandTimeout(), git.getCommandTimeout()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getLocation(), git.getLocation()))
        {
            restart = true;
        }
        if (!StringUtil.equalsWithNullsAsEmpty(current.getPath(), git.getPath()))
        {
            reindex = true;
        }
        return new RepositoryUpdateResult(restart, reindex);
    }

    /**
     * Mercurial changes can ask for a restart but never for a reindex here.
     */
    RepositoryUpdateResult checkForHgRestartReindex(HgRepType current, final HgRepType hg)
    {
        boolean restart = false;
        boolean reindex = false;

        if (!numbersEqual(current.getBlocksize(), hg.getBlocksize()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getCommandTimeout(), hg.getCommandTimeout()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getLocation(), hg.getLocation()))
        {
            restart = true;
        }
        return new RepositoryUpdateResult(restart, reindex);
    }

    /**
     * Blocksize or timeout changes mean restart; view location, view storage location and VOB
     * include, exclude or process rules mean reindex.
     */
    RepositoryUpdateResult checkForClearcaseRestartReindex(ClearcaseRepType current, final ClearcaseRepType clearcase)
    {
        boolean restart = false;
        boolean reindex = false;

        if (!numbersEqual(current.getBlocksize(), clearcase.getBlocksize()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getCommandTimeout(), clearcase.getCommandTimeout()))
        {
            restart = true;
        }

        if (!StringUtil.equalsWithNullsAsEmpty(current.getViewLocation(), clearcase.getViewLocation()) ||
            !StringUtil.equalsWithNullsAsEmpty(current.getViewStorageLocation(), clearcase.getViewStorageLocation()))
        {
            reindex = true;
        }

        // Each rule set is compared only when both sides have one, so adding or removing a whole
        // rule block is not seen as a change.
        if (current.getUcmProjectRules() != null && clearcase.getUcmProjectRules() != null)
        {
            if (!StringUtil.equalsWithNullsAsEmpty(current.getUcmProjectRules().getVobExcludes(), clearcase.getUcmProjectRules().getVobExcludes()) ||
                !StringUtil.equalsWithNullsAsEmpty(current.getUcmProjectRules().getVobIncludes(), clearcase.getUcmProjectRules().getVobIncludes()) ||
                !StringUtil.equalsWithNullsAsEmpty(current.getUcmProjectRules().getVobToProcess(), clearcase.getUcmProjectRules().getVobToProcess()))
            {
                reindex = true;
            }
        }

        if (current.getVobRules() != null && clearcase.getVobRules() != null)
        {
            if (!StringUtil.equalsWithNullsAsEmpty(current.getVobRules().getVobExcludes(), clearcase.getVobRules().getVobExcludes()) ||
                !StringUtil.equalsWithNullsAsEmpty(current.getVobRules().getVobIncludes(), clearcase.getVobRules().getVobIncludes()) ||
                !StringUtil.equalsWithNullsAsEmpty(current.getVobRules().getVobToProcess(), clearcase.getVobRules().getVobToProcess()))
            {
                reindex = true;
            }
        }

        return new RepositoryUpdateResult(restart, reindex);
    }

    /**
     * Server and path are always copied; optional values are copied when set and removed when
     * absent from the update.
     */
    private RepositoryUpdateResult updateP4(RepositoryType existing, final RepositoryType updated)
    {
        RepositoryUpdateResult result = checkForP4RestartReindex(existing.getPerforce(), updated.getPerforce());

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

        // A null start revision clears a stored one; a non-null one is copied; in any other case
        // the stored value stays.
        if (p4.getStartRev() == null && p4Editing.isSetStartRev())
        {
            p4Editing.unsetStartRev();
        }
        else if (p4.getStartRev() != null && p4.isSetStartRev())
        {
            p4Editing.setStartRev(p4.getStartRev());
        }

        // These flags are copied on every update, with no set check.
        p4Editing.setInitialImport(p4.getInitialImport());
        p4Editing.setUnicode(p4.getUnicode());
        p4Editing.setSkipLabels(p4.getSkipLabels());
        p4Editing.setCasesensitive(p4.getCasesensitive());
        p4Editing.setDisableMulti(p4.getDisableMulti());

        return result;
    }

    /**
     * Connection-related changes such as server, port, path, charset, timeout or credentials ask
     * for a restart; unicode, case sensitivity and start-revision changes ask for a reindex.
     */
    RepositoryUpdateResult checkForP4RestartReindex(P4RepType current, final P4RepType p4)
    {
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
                !authsEqual(current.getAuth(), p4.getAuth()) )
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
        
        // Turning initial import on, with a start revision set in the update, needs a reindex to
        // run the import.
        if (!(current.getInitialImport()) && p4.getInitialImport() && p4.isSetStartRev())
        {   //import needed
            reindex = true;
        }

        // With a stored start revision, any different value in the update, null included, asks for
        // a reindex.
        if (current.isSetStartRev() && !current.getStartRev().equals(p4.getStartRev()))
        {
            reindex = true;
        }

        return new RepositoryUpdateResult(restart, reindex);
    }

    /**
     * Only the directory and charset of a CVS entry can change; other CVS values stay as stored.
     */
    private RepositoryUpdateResult updateCvs(RepositoryType existing, final RepositoryType updated)
    {
        final CvsRepType existingCvs = existing.getCvs();
        final CvsRepType updatedCvs = updated.getCvs();

        RepositoryUpdateResult result = checkForCvsRestartReindex(existingCvs, updatedCvs);
        existingCvs.setDir(updatedCvs.getDir());

        if (updatedCvs.isSetCharset())
        {
            existingCvs.setCharset(updatedCvs.getCharset());
        }
        else if (existingCvs.isSetCharset())
        {
            existingCvs.unsetCharset();
        }

        return result;
    }

    /**
     * A changed CVS directory asks for both restart and reindex; nothing else affects the result.
     */
    RepositoryUpdateResult checkForCvsRestartReindex(final CvsRepType existingCvs, final CvsRepType updatedCvs)
    {
        return new RepositoryUpdateResult(
            !StringUtil.equalsWithNullsAsEmpty(existingCvs.getDir(), updatedCvs.getDir()),
            !StringUtil.equalsWithNullsAsEmpty(existingCvs.getDir(), updatedCvs.getDir())
        );
    }

    /**
     * URL, path, follow-base and symbolic are always copied; other values follow the
     * copy-when-set, remove-when-absent rule, with access and start revision using their own null
     * checks.
     */
    private RepositoryUpdateResult updateSvn(RepositoryType existing, RepositoryType updated)
    {
        final SvnRepType existingSvn = existing.getSvn();
        final SvnRepType updatedSvn = updated.getSvn();

        RepositoryUpdateResult result = checkForSvnRestartReindex(existingSvn, updatedSvn);
        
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

        // An empty or null access value removes the stored one; a non-empty value is copied only
        // if also set; otherwise the stored value stays.
        if (StringUtils.isEmpty(updatedSvn.getAccess()) && existingSvn.isSetAccess())
        {
            existingSvn.unsetAccess();
        }
        else if (StringUtils.isEmpty(updatedSvn.getAccess()) == false && updatedSvn.isSetAccess())
        {
            existingSvn.setAccess(updatedSvn.getAccess());
        }

        // A null start revision clears a stored one and a non-null one replaces it; any other case
        // keeps the stored value.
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

        // This sets the property even when it isn't required
        existingSvn.setSymbolic(updatedSvn.getSymbolic());

        return result;
    }

    /**
     * Only the store-diff flag is checked, and it can only lead to a reindex; restart is always
     * false.
     */
    static RepositoryUpdateResult checkForCommonRestartReindex(RepositoryType existing, RepositoryType updated)
    {
        boolean restart = false;
        boolean reindex = false;

        // Check diff storage property
        if (!existing.isSetStoreDiff())
        {
            // An unset store-diff on the existing element is written as true before the compare,
            // so an unset value counts as true and the existing element changes even when nothing
            // else does. For example unset existing and updated false gives a reindex.
            existing.setStoreDiff(true);
        }
        if (existing.getStoreDiff() != updated.getStoreDiff())
        {
            reindex = true;
        }
        
        return new RepositoryUpdateResult(restart, reindex);
    }

    /**
     * Connection and revision-range changes ask for a restart; follow-base, symbolic path rules
     * and initial-import changes ask for a reindex.
     */
    RepositoryUpdateResult checkForSvnRestartReindex(final SvnRepType existingSvn, final SvnRepType updatedSvn)
    {
        boolean restart = false;
        boolean reindex = false;

        // Treat a missing command timeout as empty
        if (existingSvn.getCommandTimeout() == null)
        {
            // A missing timeout on the existing element is stored as an empty string before the
            // compare, which changes the existing element.
            existingSvn.setCommandTimeout("");
        }

        if (existingSvn.getCps() != updatedSvn.getCps() ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getPath(), updatedSvn.getPath()) ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getUrl(), updatedSvn.getUrl()) ||
                !numbersEqual(existingSvn.getBlocksize(), updatedSvn.getBlocksize()) ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getCharset(), updatedSvn.getCharset()) ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getAccess(), updatedSvn.getAccess()) ||
                !StringUtil.equalsWithNullsAsEmpty(existingSvn.getCommandTimeout(), updatedSvn.getCommandTimeout()) ||
                !numbersEqual(existingSvn.getStartRev(), updatedSvn.getStartRev()) ||
                !authsEqual(existingSvn.getAuth(), updatedSvn.getAuth()) )
        {
            restart = true;
        }


        // A change in follow base requires a reindex
        if (existingSvn.getFollowBase() != updatedSvn.getFollowBase())
        {
            reindex = true;
        }

        // Symbolic rules are compared through parsed matchers; if either fails to parse, a reindex
        // is reported rather than an error.
        try
        {
            SvnLogicalPathMatcher currentMatcher = new SvnLogicalPathMatcher(existingSvn.getSymbolic());
            SvnLogicalPathMatcher newMatcher = new SvnLogicalPathMatcher(updatedSvn.getSymbolic());
            if (!currentMatcher.equals(newMatcher))
            {
                reindex = true;
            }
        }
        catch (ConfigException e)
        {
            // Be conservative in returning reindex if something goes wrong
            reindex = true;
        }

        // Null and "none" are treated alike: "all" to "none" needs a reindex, null to "none" does
        // not, and "none" to "all" does, through the string compare.
        if (updatedSvn.getInitialImport() == null || updatedSvn.getInitialImport().equals("none"))
        {
            // It has changed from a value of something to null or "none" - this requires a reindex.
            if (existingSvn.getInitialImport() != null && !existingSvn.getInitialImport().equals("none"))
            {
                reindex = true;
            }
        }
        else if (!StringUtil.equalsWithNullsAsEmpty(existingSvn.getInitialImport(), updatedSvn.getInitialImport()))
        {
            // Ok, the initial import method has changed, we'll give that a reindex.
            reindex = true;
        }

        return new RepositoryUpdateResult(restart, reindex);
    }

    /**
     * Returns true for the same reference, both null included; otherwise a null side gives null
     * username and password, and both fields are compared with the string helper.
     */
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

        return StringUtil.equalsWithNullsAsEmpty(a1Username, a2Username) &&
            StringUtil.equalsWithNullsAsEmpty(a1Password, a2Password);
    }

    /**
     * Null-safe equality through Number.equals, which also compares types: numbersEqual(5, 5) is
     * true, numbersEqual(5, null) is false, and an Integer 5 against a Long 5 is false.
     */
    static boolean numbersEqual(Number num1, Number num2)
    {
        if (num1 == num2)
        {
            return true;
        }
        else if (num1 == null || num2 == null)
        {
            return false;
        }
        else
        {
            return num1.equals(num2);
        }
    }

    @Override
    public RepositoryState getState(final String name)
    {
        ensureAdminPermission();
        // The state is asked for only when enabled, so a disabled repository gives
        // IllegalStateException rather than STOPPED.
        if (!isEnabled(name))
        {
            throw new IllegalStateException(String.format("Repository '%s' must be enabled.", name));
        }
        RepositoryHandle rep = getRepositoryHandle(name);

        // Checked in fixed order: stopped, stopping, running, starting. A handle matching none of
        // these is treated as impossible and gives AssertionError.
        if (rep.isStopped())
        {
            return RepositoryState.STOPPED;
        }
        else if (rep.isStopping())
        {
            return RepositoryState.STOPPING;
        }
        else if (rep.isRunning())
        {
            return RepositoryState.RUNNING;
        }
        else if (rep.isStarting())
        {
            return RepositoryState.STARTING;
        }
        else
        {
            throw new AssertionError(String.format("Unknown repository state: %s", rep.getStateDescription()));
        }
    }

    @Override
    public boolean isManaged(String name)
    {
        // True only when the managed attribute is both set and true; there is no admin check here,
        // only the NotFoundException for an unknown name.
        RepositoryType config = getRepositoryHandle(name).getCfg().getRepositoryTypeConfig();
        return config.isSetManaged() && config.getManaged();
    }

    @Override
    public boolean isEnabled(String name)
    {
        // Reads the flag from the live handle's config; there is no admin check here.
        return getRepositoryHandle(name).getCfg().isEnabled();
    }

    @Override
    public void enable(String name) throws RepositoryConfigException
    {
        ensureAdminPermission();
        if (isEnabled(name))
        {
            throw new IllegalStateException(String.format("Repository '%s' must be disabled before enabling.", name));
        }
        // The element is found by configIndex of the name, edited in place, then saved; a
        // repository already enabled gives IllegalStateException instead.
        RepositoryType repository = getConfig().getRepositoryArray(AdminSpiUtil.configIndex(name));
        repository.setEnabled(true);
        saveConfig();
    }

    @Override
    public void disable(String name) throws RepositoryConfigException
    {
        ensureAdminPermission();
        // getState throws for a disabled repository, so disabling twice fails, and an enabled
        // repository must be STOPPED first.
        RepositoryState state = getState(name);
        if (state != RepositoryState.STOPPED)
        {
            throw new IllegalStateException(String.format("Repository '%s' (currently '%s') must be stopped before disabling.", name, state));
        }
        // The handle's status is reset before the element is marked disabled and saved.
        getRepositoryHandle(name).getStatus().reset();
        RepositoryType repository = getConfig().getRepositoryArray(AdminSpiUtil.configIndex(name));
        repository.setEnabled(false);
        saveConfig();
    }

    @Override
    public RepositoryState stop(String name)
    {
        // Only a RUNNING repository can be stopped; the returned state is read right after the
        // request and may still be STOPPING.
        ensureStoppable(name);
        getRepositoryHandle(name).stop();
        return getState(name);
    }

    @Override
    public RepositoryState stopAndWait(String name, long timeoutMs)
    {
        ensureStoppable(name);
        // Waits up to timeoutMs for the stop, then returns the state as it stands; the caller
        // checks for STOPPED.
        getRepositoryHandle(name).tryStop(timeoutMs);
        return getState(name);
    }

    /**
     * Combines the admin check with the RUNNING precondition shared by stop and stopAndWait; a
     * starting repository is refused too.
     */
    private void ensureStoppable(String name)
    {
        ensureAdminPermission();
        RepositoryState state = getState(name);
        if (state != RepositoryState.RUNNING)
        {
            throw new IllegalStateException(String.format("Repository '%s' (currently %s) must be running before stopping.", name, state));
        }
    }

    @Override
    public RepositoryState start(String name) throws RepositoryConfigException
    {
        // Only a STOPPED repository can be started, so the repository must be enabled and fully
        // stopped first.
        ensureAdminPermission();
        RepositoryState state = getState(name);
        if (state != RepositoryState.STOPPED)
        {
            throw new IllegalStateException(String.format("Repository '%s' (currently %s) must be stopped before starting.", name, state));
        }
        try
        {
            // The manager runs the repository by name; its checked exceptions become
            // RepositoryConfigException and a state exception becomes AssertionError, since the
            // state was checked as STOPPED just before.
            repositoryManager.runRepository(name);
        }
        catch (ConfigException e)
        {
            throw new RepositoryConfigException(String.format("Problem loading repository '%s' - %s.", name, e.getMessage()), e);
        }
        catch (RepositoryHandle.StateException e)
        {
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

    @Override
    public void delete(String name) throws RepositoryConfigException
    {
        ensureAdminPermission();
        // A disabled repository can be deleted directly; an enabled one must be STOPPED.
        if (isEnabled(name))
        {
            RepositoryState state = getState(name);
            if (state != RepositoryState.STOPPED)
            {
                throw new IllegalStateException(String.format("Repository '%s' disabled or stopped (currently %s) before deleting.", name, state));
            }
        }

        // The config and key name are captured before the entry is removed, because both are
        // needed after the entry is gone from the config.
        RepositoryConfig repoConfig = getRepositoryHandle(name).getCfg();
        String sshKeyName = getSshKeyName(repoConfig.getRepositoryTypeConfig());

        // The entry is removed from the config and saved before any files are deleted, so a failed
        // save leaves storage untouched.
        getConfig().removeRepository(AdminSpiUtil.configIndex(name));
        saveConfig();

        // Deletes the cache, temp and diff text cache directories; this runs before the event so
        // listeners see the repository already gone.
        removeRepoStorage(repoConfig);

        // fire event such that anyone who wants to clean up after a repository is deleted can do so
        eventPublisher.publish(new RepositoryDeletedEventImpl(name));

        // If reloading fails, the config is already saved without the repository but its SSH key
        // stays, since key removal comes last.
        try
        {
            repositoryManager.reloadList();
        }
        catch (ConfigException e)
        {
            throw new RepositoryConfigException(String.format("Problem reloading configuration when deleting '%s'.", name), e);
        }
        if (StringUtils.isNotEmpty(sshKeyName))
        {
            sshKeyManager.removeKey(sshKeyName);
        }
    }

    /**
     * Three trees are removed: the repository's cache dir, its temp dir, and a directory named
     * after the repository under the shared diff text cache.
     */
    private void removeRepoStorage(RepositoryConfig repoConfig)
    {
        FileUtils.deleteTree(repoConfig.getCacheDir());
        FileUtils.deleteTree(repoConfig.getTempDir());
        FileUtils.deleteTree(new File(AppConfig.getDiffTextCacheDir(), repoConfig.getName()));
    }

    @Override
    public RepositoryIndexer getIndexer(String name)
    {
        ensureAdminPermission();

        RepositoryHandle repositoryHandle = getRepositoryHandle(name);
        // The indexer comes from the SCM type, which receives this service and the handle; a
        // handle with no type gives AssertionError.
        ScmType type = repositoryHandle.getCfg().getRepositoryType();
        if (type == null)
        {
            throw new AssertionError(String.format("Unknown repository type '%s'.", type));
        }
        return type.getDefaultRepositoryIndexer(this, repositoryHandle);
    }

    @Override
    public void disablePolling(String name) throws RepositoryConfigException
    {
        RepositoryHandle repositoryHandle = getRepositoryHandle(name);
        // Sets the poll period on the repository's polled updater to "never" and saves; there is
        // no admin check or state check, so running repositories are changed too.
        PolledUpdaterType updater = AdminSpiUtil.getPolledRepoUpdater(repositoryHandle.getCfg().getRepositoryTypeConfig(), true);
        updater.setPollPeriod("never");
        saveConfig();
    }

    /**
     * Called at the start of most public operations; the option setters and getEffectiveOptions
     * get it through the option getters they call first.
     */
    private void ensureAdminPermission()
    {
        // Either an admin or the super user passes. Everyone else gets NotPermittedException.
        if (!effectiveUserProvider.isAdmin() && !Principal.SuperUser.isSuperUser(effectiveUserProvider.getEffectivePrincipal()))
        {
            throw new NotPermittedException("You are not authorized to perform this operation");
        }
    }

    /**
     * Turns a missing handle into NotFoundException, so callers never need a null check.
     */
    private RepositoryHandle getRepositoryHandle(String name)
    {

        RepositoryHandle handle = repositoryManager.getRepository(name);
        if (handle == null)
        {
            throw new NotFoundException(String.format("Repository '%s' does not exist.", name));
        }
        return handle;
    }

    /**
     * Each call reads the global configuration again from AppConfig, so edits through it act on
     * the shared document that saveConfig writes.
     */
    private ConfigDocument.Config getConfig()
    {
        return AppConfig.getsConfig().getConfig();
    }

    /**
     * Writes the whole shared configuration, including any earlier unsaved edits, and wraps
     * IOException in RepositoryConfigException.
     */
    private void saveConfig() throws RepositoryConfigException
    {
        try
        {
            AppConfig.getsConfig().saveConfig();
        }
        catch (IOException e)
        {
            throw new RepositoryConfigException("Problem saving configuration.", e);
        }
    }
}
