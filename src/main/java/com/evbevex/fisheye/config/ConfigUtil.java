/*
 * Turns the parsed application config into runtime objects. getConfiguredRepNames merges the
 * repository names from the config with those reported by the scmModuleManager Spring component
 * when AppConfig.isCrucible() holds. createRepositoryConfig picks an SCM-specific config from
 * whichever repository element is set. It wraps that config, along with any configuration error,
 * in a RepositoryConfig, so a bad repository definition yields an object instead of an exception.
 * The group helpers convert between collections of group names and GroupType arrays.
 */
package com.evbevex.fisheye.config;

import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fisheye.git.GitScmConfig;
import com.atlassian.fisheye.hg.HgScmConfig;
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.atlassian.fisheye.scmapi.ScmConfig;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.GroupType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.cvsrep.CvsScmConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4ScmConfig;
import com.evbevex.fisheye.svn.SvnScmConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class ConfigUtil {

    public static Collection<String> getConfiguredRepNames() {
        ConfigDocument.Config cfg = AppConfig.getsConfig().getConfig();
        final List<String> names = new ArrayList<String>();
        // Config repositories are added first, then the module manager's. Duplicate names are
        // kept, since the result is a plain list.
        for (int i = 0; i < cfg.getRepositoryArray().length; i++) {
            names.add(cfg.getRepositoryArray(i).getName());
        }
        if (AppConfig.isCrucible()){
            SCMModuleManager scmModuleManager = (SCMModuleManager) SpringContext.getComponent("scmModuleManager");
            for (SCMRepository repository : scmModuleManager.getRepositories()) {
                final String name = repository.getName();
                // A repository with a null name is logged and left out, so the returned list never
                // gets a null from this source.
                if (name==null) {
                    Logs.APP_LOG.error("Skipping repository which has not returned a name");
                    continue;
                }
                names.add(name);
            }
        }
        return names;
    }

    public static String getDefaultTimezone() {
        final TimeZone timezone = AppConfig.getsConfig().getTimezone();
        // Returns null when no timezone is configured, so callers must handle that case.
        return timezone != null ? timezone.getID() : null;
    }

    public static RepositoryConfig createRepositoryConfig(RepositoryType repositoryDef, RootConfig rootConfig, LicenseEnforcer licenseEnforcer) {
        ScmConfig scmConfig = null;
        ConfigException se;
        String name = repositoryDef.getName();
        // If building the SCM config throws, scmConfig stays null and that exception is handed to
        // RepositoryConfig. Otherwise any error the SCM config records itself is handed on
        // instead.
        try {
            scmConfig = initScmConfig(repositoryDef, rootConfig, name);
            se = scmConfig.getConfigException();
        }
        catch (ConfigException e) {
            se = e;
        }
        return new RepositoryConfig(rootConfig, repositoryDef, scmConfig, licenseEnforcer, se);
    }

    private static ScmConfig initScmConfig(RepositoryType repositoryType, RootConfig rootConfig, String repositoryName) throws ConfigException {

        ScmConfig scmConfig;
        // The checks run in a fixed order, so if several elements were set the first match wins;
        // for example, cvs is chosen over svn.
        if (repositoryType.isSetCvs()) {
            scmConfig = new CvsScmConfig(repositoryName, rootConfig, repositoryType.getCvs());
        }
        else if (repositoryType.isSetSvn()) {
            scmConfig = new SvnScmConfig(repositoryName, rootConfig, repositoryType.getSvn());
        }
        else if (repositoryType.isSetPerforce()) {
            scmConfig = new P4ScmConfig(repositoryName, rootConfig, repositoryType.getPerforce());
        }
        else if (repositoryType.isSetGit()) {
            scmConfig = new GitScmConfig(repositoryName, rootConfig, repositoryType.getGit(), SpringContext.getComponentByClass(SshKeyManager.class));
        }
        else if (repositoryType.isSetClearcase()) {
            // Clearcase definitions get an ObsoleteScmConfig, and the passed RepositoryType itself
            // is marked disabled, so the caller's definition is changed.
            scmConfig = new ObsoleteScmConfig(repositoryType.getClearcase(), ScmType.CLEARCASE);
            repositoryType.setEnabled(false);
        }
        else if (repositoryType.isSetHg()) {
            scmConfig = new HgScmConfig(repositoryName, rootConfig, repositoryType.getHg(), SpringContext.getComponentByClass(SshKeyManager.class));
        }
        else {
            // Reached when no known SCM element is set. createRepositoryConfig catches this and
            // returns a RepositoryConfig with a null SCM config.
            throw new ConfigException("Could not determine repository type for " + repositoryType.getName());
        }
        return scmConfig;
    }

    public static GroupType[] createGroupArray(Iterable<String> groups) {
        List<GroupType> groupTypes = new ArrayList<GroupType>();
        for (String group : groups) {
            GroupType groupType = GroupType.Factory.newInstance();
            groupType.setName(group);
            groupTypes.add(groupType);
        }
        // Array order follows the iterable's order, and an empty input gives an empty array.
        return groupTypes.toArray(new GroupType[groupTypes.size()]);
    }

    public static Set<String> getGroupNames(GroupListType groupList) {
        Set<String> groups = new HashSet<String>();
        // A null list or a null group array yields an empty set, and duplicate names collapse into
        // one entry.
        if (groupList != null && groupList.getGroupArray() != null) {
            for (GroupType group : groupList.getGroupArray()) {
                groups.add(group.getName());
            }
        }
        return groups;
    }

}
