/*
 * Supplies the choice lists that the project create and edit forms render: permission schemes, as
 * a list and as an id-to-name map, plus repository names and group names. Permission schemes are
 * fetched once per action instance and cached, so the map and the list built in one request agree.
 * The other lists are rebuilt on every call. permissionManager and userManager are inherited
 * fields.
 */
package com.atlassian.crucible.actions.admin.project;

import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fisheye.scm.SCMModuleManager;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.fisheye.config.RepositoryManager;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

/**
 * Base class providing form data for Project screens
 */
public abstract class AbstractProjectFormAction extends BaseProjectAction {
    @Resource
    private RepositoryManager repositoryManager;
    @Resource
    private SCMModuleManager scmModuleManager;
    private List<PermissionScheme> permissionSchemes;

    /**
     * Keyed by scheme id; if two schemes shared an id, the later one in iteration order would
     * overwrite the earlier name.
     */
    public Map<Integer, String> getAllPermissionSchemeMap() {
        final Map<Integer, String> permSchemeMap = new HashMap<Integer, String>();
        for (final PermissionScheme permissionScheme : getAllPermissionSchemes()) {
            permSchemeMap.put(permissionScheme.getId(), permissionScheme.getName());
        }
        return permSchemeMap;
    }

    /**
     * Copies the manager's iterable into a list on the first call; later calls return that same
     * list without asking the manager again.
     */
    public List<PermissionScheme> getAllPermissionSchemes() {
        if (permissionSchemes == null) {
            permissionSchemes = new ArrayList<PermissionScheme>();
            Iterables.addAll(permissionSchemes, permissionManager.getPermissionSchemes());
        }
        return permissionSchemes;
    }

    /**
     * Combines names from the repository handle map with the names of SCM module repositories;
     * duplicates are kept because the result is a list.
     */
    public Collection<String> getAllRepositoryNames() {
        final List<String> repoData = new ArrayList<String>();
        repoData.addAll(repositoryManager.getHandleMap().keySet());
        for (final SCMRepository r : scmModuleManager.getRepositories()) {
            repoData.add(r.getName());
        }
        return repoData;
    }

    /**
     * Only the group names, the map keys, are exposed; the group info values are dropped.
     */
    public Collection<String> getAllGroups() {
        return userManager.getGroupInfos().keySet();
    }
}
