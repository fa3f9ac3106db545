/*
 * Holds a group's name together with flags saying whether it comes from an external source, is
 * built in, and is an admin group. Only code in this package can set the external source and the
 * built-in flag, while the admin flag is publicly writable.
 */
package com.evbevex.fisheye.user;

public class GroupInfo {

    private final String name;

    private String externalSource;
    private boolean isBuiltin;

    private boolean admin;

    public GroupInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }


    public boolean isFromExternalSource() {
        // A group counts as external exactly when a source name has been set; null means it is not
        // external.
        return externalSource != null;
    }

    public String getExternalSource() {
        return externalSource;
    }

    void setExternalSource(String externalSource) {
        this.externalSource = externalSource;
    }

    public boolean isBuiltin() {
        return isBuiltin;
    }

    void setBuiltin(boolean builtin) {
        isBuiltin = builtin;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
