/*
 * Deletes one built-in group by name. doDefault runs without a security token. execute deletes
 * only when a group name was given and returns success either way.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;

public class GroupDeleteAction extends BaseAdminAction {
    private String group;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    @Override
    public String execute() throws Exception {
        if (!StringUtil.nullOrEmpty(group)) {
            getUserManager().deleteBuiltInGroup(group);
        }

        return "success";
    }
}
