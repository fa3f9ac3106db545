/*
 * Reads and edits the option elements inside one repository's configuration object, which is
 * fetched by name once when the helper is built. Each getXxxType(attach) accessor follows one
 * pattern. With attach true, it creates the child element if it is missing, so edits persist. With
 * attach false, it returns the existing element or else a new detached one, so reading an unset
 * option changes nothing. The isUsingDefault and useDefault methods test for and remove a child
 * element, which leaves that option to the defaults. updateLinkers and reloadUpdateOptions pass
 * changes on to a running or starting repository.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.scmapi.BaseScmConfig;
import com.atlassian.fisheye.spi.admin.data.ExternalAuthSettings;
import com.atlassian.fisheye.spi.admin.data.PolledUpdateOptions;
import com.atlassian.fisheye.spi.admin.data.UpdateOptions;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.AllowType;
import com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType;
import com.evbevex.fisheye.config1.CommitMessageSyntaxType;
import com.evbevex.fisheye.config1.CvsUpdaterType;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.HideDirType;
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.config1.PolledUpdaterType;
import com.evbevex.fisheye.config1.PropertiesType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.TarballType;
import com.evbevex.fisheye.config1.WatchType;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.math.BigInteger;

/**
 * Edits the options of one repository's configuration element. An option the element does not
 * set is taken from the repository defaults; the useDefault methods remove the repository's own
 * setting.
 */
public class RepositoryOptionsHelper extends AbstractRepositoryOptionsHelper {
    private final String repoName;
    /**
     * Captured once in the constructor, and every edit goes to this element; getHandle, by
     * contrast, looks the repository up again on each call.
     */
    private final RepositoryType repType;

    public RepositoryOptionsHelper(String repoName) {
        this.repoName = repoName;
        // The handle is used straight away, so the lookup by repoName must yield a repository when
        // the helper is built.
        this.repType = getHandle().getCfg().getRepositoryTypeConfig();
    }

    private RepositoryHandle getHandle() {
        // A fresh lookup on every call, so updateLinkers and reloadUpdateOptions act on whatever
        // handle is registered at that moment.
        return AppConfig.getsConfig().getRepositoryManager().getRepository(repoName);
    }

    /**
     * Makes a running or starting repository pick up its update settings again.
     */
    static void reloadUpdateSettings(RepositoryHandle repHandle) {
        // Both checks are needed: a stopped repository is skipped, and only a BaseScmConfig offers
        // reloadUpdateSettings. In every other case nothing happens and no error is raised.
        if ((repHandle.isRunning() || repHandle.isStarting()) && repHandle.getCfg().getScmConfig() instanceof BaseScmConfig) {
            ((BaseScmConfig) repHandle.getCfg().getScmConfig()).reloadUpdateSettings();
        }
    }

    protected LinkerType getLinkerType(boolean attach) {
        // With attach false and no linker element, the result is a new detached LinkerType, and
        // anything written to it is not kept.
        if (attach && !repType.isSetLinker()) {
            repType.addNewLinker();
        }
        return repType.isSetLinker() ? repType.getLinker() : LinkerType.Factory.newInstance();
    }

    /**
     * Gives a running or starting repository a linker built from its current settings.
     */
    public void updateLinkers() {
        RepositoryHandle repHandle = getHandle();
        // A stopped repository is left alone here.
        if (repHandle.isRunning() || repHandle.isStarting()) {
            repHandle.getCfg().setupLinker();
        }
    }

    protected RepSecurityType getRepSecurityType(boolean attach) {
        if (attach && !repType.isSetSecurity()) {
            repType.addNewSecurity();
        }
        // Same attach rule as getLinkerType, applied to the security element that the permission
        // and external-auth methods below all go through.
        return repType.isSetSecurity() ? repType.getSecurity() : RepSecurityType.Factory.newInstance();
    }

    public boolean isUsingDefaultsPermissions() {
        // A missing security element counts as using the defaults, so a repository with no
        // security settings reads true.
        return !repType.isSetSecurity() || repType.getSecurity().getUseDefaults();
    }

    public void setUseDefaultsPermissions(boolean useDefaults) {
        // attach is true, so even setting false creates a security element on a repository that
        // has none.
        getRepSecurityType(true).setUseDefaults(useDefaults);
    }

    public void removeAllowAnon() {
        // Both the security element and the child are checked first, so the call does nothing when
        // nothing is set; the other remove methods below follow the same pattern.
        if (repType.isSetSecurity() && repType.getSecurity().isSetAllowAnon()) {
            repType.getSecurity().unsetAllowAnon();
        }
    }

    public void removeAllowAnonWrite() {
        if (repType.isSetSecurity() && repType.getSecurity().isSetAllowAnonWrite()) {
            repType.getSecurity().unsetAllowAnonWrite();
        }
    }

    public void removeAllowLoggedUsers() {
        if (repType.isSetSecurity() && repType.getSecurity().isSetAllowLoggedIn()) {
            repType.getSecurity().unsetAllowLoggedIn();
        }
    }

    public void removeAllowLoggedUsersWrite() {
        if (repType.isSetSecurity() && repType.getSecurity().isSetAllowLoggedInWrite()) {
            repType.getSecurity().unsetAllowLoggedInWrite();
        }
    }

    public void removeRequiredGroups() {
        if (repType.isSetSecurity() && repType.getSecurity().isSetRequiredGroups()) {
            repType.getSecurity().unsetRequiredGroups();
        }
    }

    public void removeRequiredWriteGroups() {
        if (repType.isSetSecurity() && repType.getSecurity().isSetRequiredWriteGroups()) {
            repType.getSecurity().unsetRequiredWriteGroups();
        }
    }

    protected GroupListType getGroupsListType(boolean attach) {
        RepSecurityType security = getRepSecurityType(attach);
        // With attach false, nothing is created, and the result is whatever the existing or
        // detached security element holds.
        if (attach && !security.isSetRequiredGroups()) {
            security.addNewRequiredGroups();
        }
        return security.getRequiredGroups();
    }

    protected GroupListType getGroupsWriteListType(boolean attach) {
        RepSecurityType security = getRepSecurityType(attach);
        // Same attach rule as getGroupsListType, applied to the write groups.
        if (attach && !security.isSetRequiredWriteGroups()) {
            security.addNewRequiredWriteGroups();
        }
        return security.getRequiredWriteGroups();
    }

    /**
     * @return the repository's own constraints for the external user directories
     */
    public ExternalAuthSettings getExternalAuthSettings() {
        // Reads with attach false, so fetching these settings never adds a security element; each
        // constraint is null when its element is absent.
        RepSecurityType security = getRepSecurityType(false);
        return new ExternalAuthSettings(
                security.isSetLdap() ? security.getLdap().getFilter() : null,
                security.isSetLdap() ? security.getLdap().getMatchType() : null,
                security.isSetHostAuth() ? security.getHostAuth().getRequiredGroup() : null,
                security.isSetCustom() ? security.getCustom().getConstraint() : null);
    }

    /**
     * Stores each constraint that is set and removes the others; null removes them all.
     */
    public void setExternalAuth(ExternalAuthSettings settings) {
        // Returns early so that a repository without a security element does not gain one when
        // there is nothing to store, that is, when settings is null or equals a
        // default-constructed ExternalAuthSettings.
        if (!repType.isSetSecurity() && (settings == null || settings.equals(new ExternalAuthSettings()))) {
            return;
        }
        RepSecurityType security = getRepSecurityType(true);
        // The ldap element is kept when either the filter or the match type is given, and
        // whichever one is null is unset: passing only a filter clears a previously stored match
        // type.
        if (settings != null && (settings.getLdapFilter() != null || settings.getLdapMatchType() != null)) {
            if (!security.isSetLdap()) {
                security.addNewLdap();
            }
            if (settings.getLdapFilter() != null) {
                security.getLdap().setFilter(settings.getLdapFilter());
            } else if (security.getLdap().isSetFilter()) {
                security.getLdap().unsetFilter();
            }
            if (settings.getLdapMatchType() != null) {
                security.getLdap().setMatchType(settings.getLdapMatchType());
            } else if (security.getLdap().isSetMatchType()) {
                security.getLdap().unsetMatchType();
            }
        } else if (security.isSetLdap()) {
            // When neither ldap value is given, the whole ldap element is removed.
            security.unsetLdap();
        }
        // Reuses the host-auth element or creates one; a null group removes the element entirely
        // instead of storing a null.
        if (settings != null && settings.getHostAuthRequiredGroup() != null) {
            (security.isSetHostAuth() ? security.getHostAuth() : security.addNewHostAuth()).setRequiredGroup(settings.getHostAuthRequiredGroup());
        } else if (security.isSetHostAuth()) {
            security.unsetHostAuth();
        }
        // Same pattern as host auth, applied to the custom constraint.
        if (settings != null && settings.getCustomConstraint() != null) {
            (security.isSetCustom() ? security.getCustom() : security.addNewCustom()).setConstraint(settings.getCustomConstraint());
        } else if (security.isSetCustom()) {
            security.unsetCustom();
        }
    }

    protected WatchType getWatchType(boolean attach) {
        if (attach && !repType.isSetWatches()) {
            repType.addNewWatches();
        }
        // The mere presence of the watches element marks the option as set, whatever it contains.
        return repType.isSetWatches() ? repType.getWatches() : WatchType.Factory.newInstance();
    }

    public boolean isUsingDefaultWatchesEnabled() {
        return !repType.isSetWatches();
    }

    public void useDefaultWatchesEnabled() {
        if (repType.isSetWatches()) {
            repType.unsetWatches();
        }
    }

    protected ChangesetDiscussionsSettingsType getChangesetDiscussionsType(boolean attach) {
        if (attach && !repType.isSetChangesetDiscussions()) {
            repType.addNewChangesetDiscussions();
        }
        // Same attach rule as getWatchType; the presence of the element alone marks the option as
        // non-default.
        return repType.isSetChangesetDiscussions() ? repType.getChangesetDiscussions() : ChangesetDiscussionsSettingsType.Factory.newInstance();
    }

    public boolean isUsingDefaultChangesetDiscussionsEnabled() {
        return !repType.isSetChangesetDiscussions();
    }

    public void useDefaultChangesetDiscussionsEnabled() {
        if (repType.isSetChangesetDiscussions()) {
            repType.unsetChangesetDiscussions();
        }
    }

    protected AllowType getAllowType(boolean attach) {
        if (attach && !repType.isSetAllow()) {
            repType.addNewAllow();
        }
        // Same attach rule as getLinkerType.
        return repType.isSetAllow() ? repType.getAllow() : AllowType.Factory.newInstance();
    }

    protected HideDirType[] getHideDirTypeArray() {
        // Hidden directories are a repeated child without a wrapper element, so they are read and
        // replaced as a whole array rather than through an attach flag.
        return repType.getHideDirArray();
    }

    protected void setHideDirTypeArray(HideDirType[] types) {
        repType.setHideDirArray(types);
    }

    protected TarballType getTarballType(boolean attach) {
        if (attach && !repType.isSetTarball()) {
            repType.addNewTarball();
        }
        // Same attach rule as getLinkerType; isUsingDefaultTarballSettings tests for this same
        // element.
        return repType.isSetTarball() ? repType.getTarball() : TarballType.Factory.newInstance();
    }

    protected void setTarballType(TarballType tarballType) {
        // Replaces the whole tarball element rather than editing the existing one in place.
        repType.setTarball(tarballType);
    }

    public boolean isUsingDefaultTarballSettings() {
        return !repType.isSetTarball();
    }

    public void useDefaultTarballSettings() {
        if (repType.isSetTarball()) {
            repType.unsetTarball();
        }
    }

    protected PropertiesType getPropertiesType(boolean attach) {
        if (attach && !repType.isSetProperties()) {
            repType.addNewProperties();
        }
        // Same attach rule as getLinkerType.
        return repType.isSetProperties() ? repType.getProperties() : PropertiesType.Factory.newInstance();
    }

    public CommitMessageSyntaxType getCommitMessageSyntaxType(boolean attach) {
        if (attach && !repType.isSetCommitMessageSyntax()) {
            repType.addNewCommitMessageSyntax();
        }
        // Public, unlike the other accessors here; with attach true it adds the element, which
        // turns the option away from the defaults.
        return repType.isSetCommitMessageSyntax() ? repType.getCommitMessageSyntax() : CommitMessageSyntaxType.Factory.newInstance();
    }

    protected void setCommitMessageSyntaxType(CommitMessageSyntaxType commitMessageSyntaxType) {
        repType.setCommitMessageSyntax(commitMessageSyntaxType);
    }

    public boolean isUsingDefaultCommitMessageSyntaxSettings() {
        return !repType.isSetCommitMessageSyntax();
    }

    public void useDefaultCommitMessageSyntaxSettings() {
        if (repType.isSetCommitMessageSyntax()) {
            repType.unsetCommitMessageSyntax();
        }
    }

    public boolean isUsingDefaultMaxIndexableSize() {
        return !repType.isSetMaxIndexableSize();
    }

    public Long getMaxIndexableSize() {
        // Stored as a BigInteger and narrowed with longValue; null when unset.
        return repType.isSetMaxIndexableSize() ? repType.getMaxIndexableSize().longValue() : null;
    }

    public void setMaxIndexableSize(Long maxIndexableSize) {
        // null means "use the default": the element is removed rather than a value stored.
        if (maxIndexableSize == null) {
            useDefaultMaxIndexableSize();
        } else {
            repType.setMaxIndexableSize(BigInteger.valueOf(maxIndexableSize));
        }
    }

    public void useDefaultMaxIndexableSize() {
        if (repType.isSetMaxIndexableSize()) {
            repType.unsetMaxIndexableSize();
        }
    }

    public boolean isUsingDefaultUpdateOptions() {
        // Both kinds of updater are looked up without creating them; the defaults apply only when
        // neither exists.
        return AdminSpiUtil.getPolledRepoUpdater(repType, false) == null && AdminSpiUtil.getCvsRepoUpdater(repType, false) == null;
    }

    /**
     * @return the repository's own update options, or null when it uses the defaults
     */
    public UpdateOptions getUpdateOptions() {
        // The CVS updater is checked before the polled one, so if both were present the CVS
        // options would be returned.
        CvsUpdaterType cvs = AdminSpiUtil.getCvsRepoUpdater(repType, false);
        if (cvs != null) {
            return AdminSpiUtil.toCvsUpdateOptions(cvs);
        }
        PolledUpdaterType polled = AdminSpiUtil.getPolledRepoUpdater(repType, false);
        return polled == null ? null : AdminSpiUtil.toPolledUpdateOptions(polled);
    }

    /**
     * Has no effect on a repository type that is not polled.
     */
    public void setUpdateOptions(PolledUpdateOptions updateOptions) {
        // Asks AdminSpiUtil to create the polled updater if needed; when it returns null, nothing
        // is written and no error is raised.
        PolledUpdaterType polled = AdminSpiUtil.getPolledRepoUpdater(repType, true);
        if (polled != null) {
            AdminSpiUtil.setPolledUpdaterType(updateOptions, polled);
        }
    }

    public void useDefaultUpdateOptions() {
        // Changes only the configuration; call reloadUpdateOptions to make a running or starting
        // repository read it again.
        AdminSpiUtil.unsetRepoUpdater(repType);
    }

    public void reloadUpdateOptions() {
        // Looks the handle up again and applies the static reload, which skips stopped
        // repositories and configurations that are not a BaseScmConfig.
        reloadUpdateSettings(getHandle());
    }
}
