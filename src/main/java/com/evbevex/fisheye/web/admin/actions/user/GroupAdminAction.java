/*
 * Lists every group for the admin group page. Each GroupInfo is wrapped in a GroupData that
 * derives the display values: type labels, members, member count and admin status. The list is
 * built once per action, and each GroupData loads its members from the user manager only when they
 * are first requested.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.GroupInfo;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GroupAdminAction extends BaseAdminAction {

    private List<GroupData> groupData;

    public static class GroupData {
        private final GroupInfo info;
        private final UserManager userManager;
        /**
         * Null until loaded, and stays null if loading fails, so the next call retries.
         */
        private List<String> users;

        public GroupData(GroupInfo info, UserManager userManager) {
            this.info = info;
            this.userManager = userManager;
        }

        public GroupInfo getInfo() {
            return info;
        }

        public String getTypes() {
            // Example: a built-in group that is also fed from an external source named corp gives
            // "built-in, corp".
            List<String> types = new ArrayList<String>();
            if (info.isBuiltin()) {
                types.add("built-in");
            }
            if (info.isFromExternalSource()) {
                types.add(info.getExternalSource());
            }
            return StringUtil.join(types, ", ");
        }

        public List<String> getUsers() {
            if (users == null) {
                try {
                    users = userManager.getUsersInGroup(info.getName());
                } catch (DbException e) {
                    Logs.APP_LOG.warn("problem retrieving users from group " + info.getName(), e);
                }
            }

            return users;
        }

        public int getNumUsers() {
            if (users == null) {
                getUsers();
            }

            // A failed load counts as zero members rather than an error.
            return users == null ? 0 : users.size();
        }

        public boolean getAdmin() {
            return getAdminUserManager().isAdminGroup(info.getName());
        }

    }

    public List<GroupData> getGroupDataList() {
        if (groupData == null) {
            groupData = new LinkedList<GroupData>();
            // One entry per GroupInfo, in the order getGroupInfos returns them.
            for (GroupInfo info : getGroupInfos()) {
                GroupData g = new GroupData(info, getUserManager());
                groupData.add(g);
            }
        }
        return groupData;
    }

    /**
     * Overridden only to mark the listing as not needing a security token.
     */
    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        return super.execute();
    }
}
