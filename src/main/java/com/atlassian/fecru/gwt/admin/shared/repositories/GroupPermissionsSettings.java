/*
 * Wraps the group permission list so it travels as one GWT RPC value. The list is kept by
 * reference, so later changes to the caller's list show through here.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;

/**
 * Every known group, each with its read permission.
 */
public class GroupPermissionsSettings implements com.google.gwt.user.client.rpc.IsSerializable {
    private List<GroupPermission> groups;

    /**
     * GWT RPC needs a no-argument constructor to rebuild the object before it sets the field.
     */
    protected GroupPermissionsSettings() {
    }

    public GroupPermissionsSettings(List<GroupPermission> groups) {
        this.groups = groups;
    }

    public List<GroupPermission> getGroups() {
        return groups;
    }
}
