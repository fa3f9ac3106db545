/*
 * Reads and edits the system administrator users and groups held in the application configuration,
 * fetching the SystemAdmins node through getSysAdmins on each call. Lookups scan the stored arrays
 * for an exact match. Add methods skip nulls and names already present. Remove methods delete by
 * index and report whether anything was removed. Edits stay in the in-memory configuration until
 * save writes it out.
 */
package com.evbevex.fisheye.user;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.SystemAdmins;
import com.evbevex.fisheye.rep.DbException;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class AdminUserConfig {

    public boolean isAdminUser(String user) {
        return getItemIndex(getSysAdmins().getUserArray(), user) != -1;
    }

    public void userRenamed(String oldName, String newName) {
        // The new name is added only when the old one was an admin, so renaming a non-admin grants
        // nothing.
        if (removeUser(oldName)) {
            addUser(newName);
        }
    }

    public boolean isAdminGroup(String group) {
        return getItemIndex(getSysAdmins().getGroupArray(), group) != -1;
    }

    public void addUser(String user) {
        if (user != null) {
            // Names already present are skipped, so repeated adds leave a single entry.
            if (!isAdminUser(user)) {
                getSysAdmins().addUser(user);
            }
        }
    }

    public void addGroup(String group) {
        if (group != null) {
            if (!isAdminGroup(group)) {
                getSysAdmins().addGroup(group);
            }
        }
    }

    public boolean removeGroup(String group) {
        // Array positions match the index that SystemAdmins.removeGroup expects; -1 means absent,
        // so nothing changes and false is returned.
        int index = getItemIndex(getSysAdmins().getGroupArray(), group);
        if (index == -1)
            return false;
        else {
            getSysAdmins().removeGroup(index);
            return true;
        }
    }


    public boolean removeUser(String user) {
        int index = getItemIndex(getSysAdmins().getUserArray(), user);
        if (index == -1)
            return false;
        else {
            getSysAdmins().removeUser(index);
            return true;
        }
    }

    private int getItemIndex(String[] items, String target) {
        for (int i = 0; i < items.length; i++) {
            // Matching is exact and case-sensitive, and a null target matches nothing because
            // equals(null) is false.
            if (items[i].equals(target)) {
                return i;
            }
        }
        return -1;
    }

    public boolean areSysAdminsSet() {
        // True when at least one admin group or at least one admin user is configured.
        return ((getSysAdmins().sizeOfGroupArray() != 0) ||
                (getSysAdmins().sizeOfUserArray() != 0));
    }

    /**
     * Checks if username is a member of an admin group
     *
     * @param username the user to check
     * @param um       the user manager used for group membership lookups
     * @return true if the user belongs to at least one admin group
     */
    public boolean isInAnAdminGroup(String username, UserManager um) throws DbException {
        boolean inGroup = false;
        // Stops at the first admin group that contains the user; with no admin groups the result
        // stays false, and a DbException from um propagates.
        for (String group : getSysAdmins().getGroupArray()) {
            inGroup = um.isUserInGroup(group, username);
            if (inGroup) {
                break;
            }
        }
        return inGroup;

    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("System admins: users ");

        if (getSysAdmins().getUserArray() == null) {
            sb.append("[]");
        } else {
            sb.append(Arrays.toString(getSysAdmins().getUserArray()));
        }
        sb.append(", groups ");
        if (getSysAdmins().getGroupArray() == null) {
            sb.append("[]");
        } else {
            sb.append(Arrays.toString(getSysAdmins().getGroupArray()));
        }
        return sb.toString();
    }

    public Set<String> getGroupSet() {
        final String[] groups = getSysAdmins().getGroupArray();
        // TreeSet returns the names sorted and without duplicates, unlike getAdminGroupSet's
        // unordered HashSet.
        return new TreeSet<String>(Arrays.asList(groups));
    }

    public Set<String> getAdminGroupSet() {
        return Sets.newHashSet(getSysAdmins().getGroupArray());
    }

    public Set<String> getUserSet() {
        final String[] users = getSysAdmins().getUserArray();
        return new TreeSet<String>(Arrays.asList(users));
    }

    private SystemAdmins getSysAdmins() {
        // Resolved on every call rather than cached, so each method works on the current
        // configuration object.
        return AppConfig.getsConfig().getConfig().getSecurity().getAdmins().getSystemAdmins();
    }

    public void save() throws IOException {
        // Persists all edits made through the add, remove and rename methods.
        AppConfig.getsConfig().saveConfig();
    }
}
