/*
 * Supplies the admin permission-scheme forms with the option lists they offer: users, repository
 * names, group names and the four review role names. Each list is rebuilt on every call and holds
 * no shared state beyond the injected repository manager.
 */
package com.atlassian.crucible.actions.admin.permschemes;

import com.atlassian.crucible.actions.BaseAction;
import com.atlassian.crucible.actions.admin.project.ProjectDataUtils;
import com.atlassian.crucible.actions.admin.project.UserData;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Resource;

public class BaseFormAction extends BaseAction {

    @Resource
    private RepositoryManager repositoryManager;

    /**
     * Converts the users returned by getCrucibleUsers into a set of UserData through
     * ProjectDataUtils.
     */
    public Set<UserData> getAllUsers() {
        return ProjectDataUtils.crucibleUsersToUserDataSet(getCrucibleUsers());
    }

    public Collection<String> getAllRepositoryNames() {
        // A HashSet lists a name shared by two handles only once, and it keeps no order, so the
        // form must sort names itself if order matters.
        Set<String> repoData = new HashSet<String>();
        for (RepositoryHandle h : repositoryManager.getHandles()) {
            repoData.add(h.getName());
        }
        return repoData;
    }

    public Collection<String> getAllGroups() {
        return userManager.getGroupInfos().keySet();
    }

    public Collection<String> getAllRoles() {
        // Role names come from four ReviewManager constants, and the set has no fixed iteration
        // order.
        Set<String> roles = new HashSet<String>();
        roles.add(ReviewManager.AUTHOR.getName());
        roles.add(ReviewManager.CREATOR.getName());
        roles.add(ReviewManager.MODERATOR.getName());
        roles.add(ReviewManager.REVIEWER.getName());
        return roles;
    }

}
