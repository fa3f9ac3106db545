/*
 * Backs the repository-options helper with the repository defaults element of the root config,
 * which one shared instance reads and edits in place. Security, watches, changeset discussions,
 * properties and commit message syntax are added when attach is true; when missing on a read, a
 * new detached instance is returned, so reads add nothing to the config. After the setters,
 * updateLinkers and reloadUpdateOptions push linker and update changes out to the repository
 * handles.
 */
package com.atlassian.fisheye.spi.admin.impl;

import com.atlassian.fisheye.spi.admin.data.DefaultUpdateOptions;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.AllowType;
import com.evbevex.fisheye.config1.ChangesetDiscussionsSettingsType;
import com.evbevex.fisheye.config1.CommitMessageSyntaxType;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.HideDirType;
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.config1.PropertiesType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.TarballType;
import com.evbevex.fisheye.config1.WatchType;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

public class DefaultRepositoryOptionsHelper extends AbstractRepositoryOptionsHelper {
    /**
     * The only instance; the constructor is private.
     */
    public static final DefaultRepositoryOptionsHelper INSTANCE = new DefaultRepositoryOptionsHelper();

    private DefaultRepositoryOptionsHelper() {
    }

    /**
     * Read once, when INSTANCE is built, so every later call works on this same defaults element.
     */
    private final RepositoryDefaultsType repDefaultsType = getRootCfg().getConfig().getRepositoryDefaults();

    private static RootConfig getRootCfg() {
        return AppConfig.getsConfig();
    }

    private static Map<String, RepositoryHandle> getRepHandleMap() {
        return AppConfig.getsConfig().getRepositoryManager().getHandleMap();
    }

    /**
     * Ignores attach and returns the defaults' linker element directly, for reads and writes
     * alike.
     */
    protected LinkerType getLinkerType(boolean attach) {
        return repDefaultsType.getLinker();
    }

    public void updateLinkers() {
        // The root config's default linker is reloaded before the repositories below rebuild
        // theirs.
        getRootCfg().reloadDefaultLinker();

        // refresh the linker of every running or starting repository
        Collection<RepositoryHandle> repHandles = getRepHandleMap().values();
        for (RepositoryHandle repHandle : repHandles) {
            // Stopped repositories are skipped; only running or starting ones rebuild their linker
            // here.
            if (!repHandle.isRunning() && !repHandle.isStarting()) {
                continue;
            }
            repHandle.getCfg().setupLinker();
        }
    }

    public DefaultUpdateOptions getUpdateOptions() {
        // Null when the defaults set no updater, rather than an object of default values.
        return repDefaultsType.isSetUpdater() ? AdminSpiUtil.toDefaultUpdateOptions(repDefaultsType.getUpdater()) : null;
    }

    /**
     * Writes only the updater element; reloadUpdateOptions is what applies it to the repositories.
     */
    public void setUpdateOptions(DefaultUpdateOptions updateOptions) {
        repDefaultsType.setUpdater(AdminSpiUtil.toDefaultUpdaterType(updateOptions));
    }

    public void reloadUpdateOptions() {
        // Unlike updateLinkers, this visits every handle, running or not.
        for (RepositoryHandle repHandle : getRepHandleMap().values()) {
            RepositoryOptionsHelper.reloadUpdateSettings(repHandle);
        }
    }

    protected RepSecurityType getRepSecurityType(boolean attach) {
        // With attach true a missing security element is added, so the flags the setters write are
        // stored.
        if (attach && !repDefaultsType.isSetSecurity()) {
            repDefaultsType.addNewSecurity();
        }
        // With attach false and no element, a new detached instance is returned: reads see its
        // values and the config is not changed.
        return repDefaultsType.isSetSecurity() ? repDefaultsType.getSecurity() : RepSecurityType.Factory.newInstance();
    }

    protected WatchType getWatchType(boolean attach) {
        if (attach && !repDefaultsType.isSetWatches()) {
            repDefaultsType.addNewWatches();
        }
        return repDefaultsType.isSetWatches() ? repDefaultsType.getWatches() : WatchType.Factory.newInstance();
    }

    protected ChangesetDiscussionsSettingsType getChangesetDiscussionsType(boolean attach) {
        if (attach && !repDefaultsType.isSetChangesetDiscussions()) {
            repDefaultsType.addNewChangesetDiscussions();
        }
        return repDefaultsType.isSetChangesetDiscussions() ? repDefaultsType.getChangesetDiscussions() : ChangesetDiscussionsSettingsType.Factory.newInstance();
    }

    /**
     * Like the linker, the allow, hidden directory and tarball elements are used as they are, with
     * attach ignored.
     */
    protected AllowType getAllowType(boolean attach) {
        return repDefaultsType.getAllow();
    }

    protected HideDirType[] getHideDirTypeArray() {
        return repDefaultsType.getHideDirArray();
    }

    protected void setHideDirTypeArray(HideDirType[] types) {
        repDefaultsType.setHideDirArray(types);
    }

    protected TarballType getTarballType(boolean attach) {
        return repDefaultsType.getTarball();
    }

    protected void setTarballType(TarballType tarballType) {
        repDefaultsType.setTarball(tarballType);
    }

    protected Long getMaxIndexableSize() {
        // Null when unset; a stored value becomes a long through BigInteger.longValue.
        return !repDefaultsType.isSetMaxIndexableSize() ? null : repDefaultsType.getMaxIndexableSize().longValue();
    }

    protected void setMaxIndexableSize(Long maxIndexableSize) {
        // Null clears the setting, calling unset only when it is set; a value such as 1048576 is
        // stored as BigInteger 1048576.
        if (maxIndexableSize == null) {
            if (repDefaultsType.isSetMaxIndexableSize()) {
                repDefaultsType.unsetMaxIndexableSize();
            }
        } else {
            repDefaultsType.setMaxIndexableSize(BigInteger.valueOf(maxIndexableSize));
        }
    }

    /**
     * Same pattern as the security element: added when writing, detached instance when reading an
     * absent one.
     */
    protected PropertiesType getPropertiesType(boolean attach) {
        if (attach && !repDefaultsType.isSetProperties()) {
            repDefaultsType.addNewProperties();
        }
        return repDefaultsType.isSetProperties() ? repDefaultsType.getProperties() : PropertiesType.Factory.newInstance();
    }

    public CommitMessageSyntaxType getCommitMessageSyntaxType(boolean attach) {
        if (attach && !repDefaultsType.isSetCommitMessageSyntax()) {
            repDefaultsType.addNewCommitMessageSyntax();
        }
        return repDefaultsType.isSetCommitMessageSyntax() ? repDefaultsType.getCommitMessageSyntax() : CommitMessageSyntaxType.Factory.newInstance();
    }

    protected void setCommitMessageSyntaxType(CommitMessageSyntaxType commitMessageSyntaxType) {
        repDefaultsType.setCommitMessageSyntax(commitMessageSyntaxType);
    }

    /**
     * Passes attach on, so writing groups first adds the security element when it is missing.
     */
    protected GroupListType getGroupsListType(boolean attach) {
        return getRepSecurityType(attach).getRequiredGroups();
    }

    protected GroupListType getGroupsWriteListType(boolean attach) {
        return getRepSecurityType(attach).getRequiredWriteGroups();
    }
}
