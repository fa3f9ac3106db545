/*
 * Shows one user's built-in group memberships and adds that user to, or removes them from, groups.
 * Both doDefault and execute first load the user named by uname into the inherited user field.
 * execute then applies addGroups when join is non-empty and deleteGroups when leave is non-empty,
 * handling each group in the order it was submitted.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;

import java.util.LinkedList;
import java.util.List;

public class EditUserGroupsAdminAction extends BaseUserAdminAction {
    private String uname;
    private List<String> availableGroups;
    /**
     * Empty arrays by default, so a missing parameter makes the matching loop do nothing.
     */
    private String[] addGroups = new String[0];
    private String[] deleteGroups = new String[0];
    private String join;
    private String leave;

    public void setJoin(String join) {
        this.join = join;
    }

    public void setLeave(String leave) {
        this.leave = leave;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public void setAddGroups(String[] addGroups) {
        this.addGroups = addGroups;
    }

    public void setDeleteGroups(String[] deleteGroups) {
        this.deleteGroups = deleteGroups;
    }

    public List<String> getAvailableGroups() {
        if (availableGroups == null) {
            // All group names minus those the loaded user already belongs to, computed once and
            // cached.
            availableGroups = new LinkedList<String>(getGroupNames());
            availableGroups.removeAll(getUserGroups());
        }
        return availableGroups;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        user = loadUser(uname);
        return "success";
    }

    @Override
    public String execute() throws Exception {
        user = loadUser(uname);

        UserManager um = getUserManager();

        if (!StringUtil.nullOrEmpty(join)) {
            for (String group : addGroups) {
                um.addUserToBuiltInGroup(group, uname);
            }
        }

        if (!StringUtil.nullOrEmpty(leave)) {
            for (String group : deleteGroups) {
                um.removeUserFromBuiltInGroup(group, uname);
            }
        }

        return "success";
    }
}
