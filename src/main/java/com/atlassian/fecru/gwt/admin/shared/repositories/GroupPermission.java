package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A user group and whether its members may read the repository.
 */
public class GroupPermission implements com.google.gwt.user.client.rpc.IsSerializable {
    private String name;
    private boolean allowRead;

    protected GroupPermission() {
    }

    public GroupPermission(String name, boolean allowRead) {
        this.name = name;
        this.allowRead = allowRead;
    }

    public String getName() {
        return name;
    }

    public boolean isAllowRead() {
        return allowRead;
    }
}
