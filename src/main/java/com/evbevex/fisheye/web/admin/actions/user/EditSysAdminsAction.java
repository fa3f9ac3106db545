/*
 * Lets an administrator grant and revoke system administrator rights for users and groups.
 * Submitted name arrays are bound through the plural setters. Those setters drop names already in
 * the wanted state by comparing them against lazily loaded admin and non-admin lists. execute
 * applies each list only if its matching button field arrived, then saves the application config
 * once at the end. The getters also supply the view's data, and their caches are shared with the
 * setters, so the sets loaded during binding are the ones the page shows afterward.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EditSysAdminsAction extends BaseAdminAction {
    /**
     * The four lists start empty, so execute loops over nothing when a form omits them.
     */
    private List<String> addGroups = Collections.emptyList();
    private List<String> removeGroups = Collections.emptyList();
    private List<String> addUsers = Collections.emptyList();
    private List<String> removeUsers = Collections.emptyList();
    private String addUser;     //not required; field determined by url field
    private String removeUser;  //not required; field determined by url field
    private String addGroup;    //not required; field determined by url field
    private String removeGroup; //not required; field determined by url field

    /**
     * Loaded once per action from the admin user config and reused by both the setters and the
     * view; null means not yet loaded.
     */
    private Set<String> adminGroups;
    private Set<String> adminUsers;
    private List<String> nonAdminGroups;
    private List<String> nonAdminUsers;

    public void setAddGroups(String[] addGroups) {
        // Copied into a LinkedList so removeAll can edit it. Example: submitting dev and admins
        // when admins is already an admin group leaves only dev to add.
        this.addGroups = new LinkedList<String>(Arrays.asList(addGroups));
        this.addGroups.removeAll(getAdminGroups());   // ensure only non admin groups are added
    }

    public void setRemoveGroups(String[] removeGroups) {
        this.removeGroups = new LinkedList<String>(Arrays.asList(removeGroups));
        // Only names found in the non-admin list are dropped; a name in neither list stays.
        this.removeGroups.removeAll(getNonAdminGroups());  // ensure only admin groups are removed
    }

    public void setAddUsers(String[] addUsers) {
        this.addUsers = new LinkedList<String>(Arrays.asList(addUsers));
        this.addUsers.removeAll(getAdminUsers());   // ensure only non admin users are added

    }

    public void setRemoveUsers(String[] removeUsers) {
        this.removeUsers = new LinkedList<String>(Arrays.asList(removeUsers));
        this.removeUsers.removeAll(getNonAdminUsers());  // ensure only admin users are removed
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return "success";
    }

    @Override
    public String execute() throws Exception {
        AdminUserConfig aum = getAdminUserManager();

        // Each block runs only when its button field is non-empty, so only the list for the
        // pressed button is applied; adds run before removes.
        if (!StringUtil.nullOrEmpty(addUser)) {
            for (String user : addUsers) {
                aum.addUser(user);
            }
        }

        if (!StringUtil.nullOrEmpty(removeUser)) {
            for (String user : removeUsers) {
                aum.removeUser(user);
            }
        }

        if (!StringUtil.nullOrEmpty(addGroup)) {
            for (String group : addGroups) {
                aum.addGroup(group);
            }
        }

        if (!StringUtil.nullOrEmpty(removeGroup)) {
            for (String group : removeGroups) {
                aum.removeGroup(group);
            }
        }

        // One save persists all the changes made above.
        AppConfig.getsConfig().saveConfig();

        return "success";
    }

    public Set<String> getAdminGroups() {
        if (adminGroups == null) {
            adminGroups = getAdminUserManager().getGroupSet();
        }
        return adminGroups;
    }

    public Set<String> getAdminUsers() {
        if (adminUsers == null) {
            adminUsers = getAdminUserManager().getUserSet();
        }
        return adminUsers;
    }

    public List<String> getNonAdminGroups() {
        if (nonAdminGroups == null) {
            nonAdminGroups = new LinkedList<String>(getGroupNames());
            nonAdminGroups.removeAll(getAdminGroups());
            // Sorted case-insensitively, so Bob, alice and carol list as alice, Bob, carol.
            Collections.sort(nonAdminGroups, String.CASE_INSENSITIVE_ORDER);
        }
        return nonAdminGroups;
    }

    public List<String> getNonAdminUsers() throws DbException {
        if (nonAdminUsers == null) {
            nonAdminUsers = getUserManager().getAllActiveUsernames();
            nonAdminUsers.removeAll(getAdminUsers());
            Collections.sort(nonAdminUsers, String.CASE_INSENSITIVE_ORDER);
        }
        return nonAdminUsers;
    }

    public String getRemoveGroup() {
        return removeGroup;
    }

    public void setRemoveGroup(String removeGroup) {
        this.removeGroup = removeGroup;
    }

    public String getAddGroup() {
        return addGroup;
    }

    public void setAddGroup(String addGroup) {
        this.addGroup = addGroup;
    }

    public String getRemoveUser() {
        return removeUser;
    }

    public void setRemoveUser(String removeUser) {
        this.removeUser = removeUser;
    }

    public String getAddUser() {
        return addUser;
    }

    public void setAddUser(String addUser) {
        this.addUser = addUser;
    }
}
