/*
 * Creates a new built-in group from the submitted name. validate checks the name and records field
 * or action errors. execute adds the group; on a database failure it returns the input result with
 * an error message.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;

public class GroupAddAction extends BaseAdminAction {
    private String groupname;

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    @Override
    public String execute() {
        try {
            UserManager um = getUserManager();
            um.addBuiltInGroup(groupname);
            return "success";
        } catch (DbException e) {
            Logs.APP_LOG.warn("problem adding group", e);
            addActionError("Internal problem adding user (check logs)");
            return "input";
        }
    }

    public void validate() {
        // Skips the checks when errors have already been recorded.
        if (hasErrors()) return;

        if (StringUtil.nullOrEmpty(groupname)) {
            addFieldError("groupname", "Name required");
        } else {
            UserManager um = getUserManager();
            // Both checks run, so an invalid name that also exists gets two field errors.
            if (!um.isGroupNameValid(groupname)) {
                addFieldError("groupname", "Group name can only contain alphanumeric, underscore, at ('@'), dot, dash or backslash");
            }
            try {
                if (um.builtInGroupExists(groupname)) {
                    addFieldError("groupname", "Group already exists");
                }
            } catch (DbException e) {
                // A lookup failure is logged and shown as an action error rather than thrown.
                Logs.APP_LOG.warn("problem adding group", e);
                addActionError("Internal problem adding user (check logs)");
            }
        }
    }
}
