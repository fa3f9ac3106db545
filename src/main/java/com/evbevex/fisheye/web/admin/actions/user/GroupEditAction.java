/*
 * Edits one group: it adds or removes built-in members and sets whether the group has system admin
 * rights. It extends the group listing action to reuse GroupData and looks the group up by name in
 * the group info map. The member and non-member lists are cached, and they serve both to filter
 * submitted names and to fill the page. execute applies each change only when its button field is
 * present, then clears those caches so the view reloads them.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GroupEditAction extends GroupAdminAction {
    /**
     * Replaced on each getGroupData call whenever the group is found.
     */
    private GroupData groupData;
    private String group;
    /**
     * Stays false unless a value is bound, so saving without one removes the group's admin rights.
     */
    private boolean isAdmin = false;
    private List<String> addUsers = Collections.emptyList();
    private List<String> removeUsers = Collections.emptyList();
    private List<String> groupMembers;
    private List<String> nonGroupMembers;

    private String addUser;     // required to determine if apply change button was pushed
    private String removeUser;  // required to determine if apply change button was pushed
    private String saveGroup;

    public GroupAdminAction.GroupData getGroupData() {
        GroupInfo info = getGroupInfoMap().get(group);
        if (info != null) {
            groupData = new GroupAdminAction.GroupData(info, getUserManager());
        }
        return groupData;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setAddUsers(String[] addUsers) {
        this.addUsers = new ArrayList<String>(Arrays.asList(addUsers));
    }

    public void setRemoveUsers(String[] removeUsers) {
        this.removeUsers = new ArrayList<String>(Arrays.asList(removeUsers));
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        validateGroup();
        return "success";
    }

    private boolean validateGroup() {
        // With no group name it returns false without recording an error; an unknown name records
        // one.
        if (group == null) {
            return false;
        }
        if (!isExistingGroup()) {
            addActionError("Group " + group + " was not found");
            return false;
        }
        return true;
    }


    @Override
    public String execute() throws Exception {
        if (!validateGroup()) {
            // A missing or unknown group returns success with no changes made.
            return "success";
        }

        UserManager um = getUserManager();

        if (!StringUtil.nullOrEmpty(addUser)) {
            // Example: adding alice and bob when bob is already a member adds only alice.
            addUsers.removeAll(getGroupMembers()); //ensure only non groupMembers are added
            for (String user : addUsers) {
                um.addUserToBuiltInGroup(group, user);
            }
        }

        if (!StringUtil.nullOrEmpty(removeUser)) {
            // Only names found among the non-members are dropped before the remove calls.
            removeUsers.removeAll(getNonGroupMembers()); //ensure only group members are deleted
            for (String user : removeUsers) {
                um.removeUserFromBuiltInGroup(group, user);
            }
        }
        // The page lists the members as they are after the changes above.
        groupMembers = null;
        nonGroupMembers = null;

        if (!StringUtil.nullOrEmpty(saveGroup)) {
            AdminUserConfig aum = getAdminUserManager();
            // The admin config is saved here, separately from the membership changes above, which
            // go through the user manager.
            if (isAdmin) {
                aum.addGroup(group);
            } else {
                aum.removeGroup(group);
            }
            aum.save();
        }

        return "success";
    }

    private boolean isExistingGroup() {
        return getGroupData() != null;
    }

    public List<String> getGroupMembers() {
        if (groupMembers == null) {
            groupMembers = getGroupData().getUsers();
        }
        return groupMembers;
    }

    public List<String> getNonGroupMembers() throws DbException {
        if (nonGroupMembers == null) {
            // All active user names minus the current members, cached until execute clears it.
            nonGroupMembers = getUserManager().getAllActiveUsernames();
            nonGroupMembers.removeAll(getGroupMembers());
        }
        return nonGroupMembers;
    }

    // required to determine if apply change button was pushed and updates can be made
    public String getSaveGroup() {
        return saveGroup;
    }

    // required to determine if apply change button was pushed and updates can be made
    public void setSaveGroup(String saveGroup) {
        this.saveGroup = saveGroup;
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
