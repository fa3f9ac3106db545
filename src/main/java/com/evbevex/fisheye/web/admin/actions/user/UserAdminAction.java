/*
 * Lists users for the admin screen, optionally limited to one group and to a case-insensitive text
 * match on email, username or display name. execute gathers usernames, counts them, looks up each
 * active user, filters, pages the matches with PagingCalculator and wraps the current page in
 * UserData rows with a sysadmin flag. It also reports the bulk-edit types allowed by the
 * configuration and the excess FishEye and Crucible user counts from the license manager.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.atlassian.fecru.license.LicenseManager;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

public class UserAdminAction extends BaseAdminAction {
    @Resource private LicenseManager licenseManager;

    /**
     * One row of the list: the user plus whether it has sysadmin privileges, computed once in
     * execute.
     */
    public static class UserData {
        private User user;
        private boolean isAdmin;

        UserData(User user, boolean isAdmin) {
            this.user = user;
            this.isAdmin = isAdmin;
        }

        public boolean isAdmin() {
            return isAdmin;
        }

        public User getUser() {
            return user;
        }
    }

    /**
     * Filled by execute with only the current page's rows.
     */
    private List<UserData> displayUsers = new LinkedList<UserData>();
    private String filterGroup;
    private String filterString;
    private int totalMatching;
    private int totalUsers;
    private PagingCalculator pagingData;
    /**
     * Starts at 1 and is passed unchanged to PagingCalculator.
     */
    private int page = 1;

    public int getTotalMatching() {
        return totalMatching;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public String getFilterGroup() {
        return filterGroup;
    }

    public void setFilterGroup(String filterGroup) {
        this.filterGroup = filterGroup;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public BulkEditType[] getBulkEditTypes() {
        // In a FishEye-only configuration, types whose getRequiresCrucibleLicense is true are
        // dropped and the rest are copied into a new array in enum order; otherwise every type is
        // returned.
        if (AppConfig.getsConfig().isFishEyeOnly()) {
            return ImmutableList.copyOf(Iterables.filter(Lists.newArrayList(BulkEditType.values()), new Predicate<BulkEditType> (){
                @Override
                public boolean apply(BulkEditType input) {
                    return !input.getRequiresCrucibleLicense();
                }
            })).toArray(new BulkEditType[0]);
        }
        return BulkEditType.values();
    }

    public void setPage(String page) {
        // A non-numeric value throws NumberFormatException here.
        this.page = Integer.parseInt(page);
    }

    public PagingCalculator getPagingCalculator() {
        return pagingData;
    }

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {

        List<String> usernames;
        if (!StringUtil.nullOrEmpty(filterGroup)) {
            usernames = getUserManager().getUsersInGroup(filterGroup);
        } else {
            usernames = getUserManager().getAllActiveUsernames();
        }

        // Counted before any lookup or text filter, so it is the size of the group or active-user
        // list, not the number of matches.
        totalUsers = usernames.size();

        List<User> filteredUsers = new ArrayList<User>();
        for (String username : usernames) {
            // A name that does not resolve to an active user gives null and is skipped.
            final User user = getUserManager().getActiveUser(username);
            if (user != null && matchesFilter(user)) {
                filteredUsers.add(user);
            }
        }

        pagingData = PagingCalculator.getPagingCalculator(page, filteredUsers.size());
        totalMatching = pagingData.getNumItems();
        // Keeps only the current page's slice of the matches, using the start and end bounds the
        // calculator computed from the page and the match count.
        filteredUsers = filteredUsers.subList(pagingData.getCurrentPageStart(), pagingData.getCurrentPageEnd());

        for (User user : filteredUsers) {
            // The admin check runs only for users on the current page, one call per row.
            displayUsers.add(new UserData(user, getUserManager().hasSysAdminPrivileges(user.getUsername())));
        }

        return SUCCESS;
    }

    /**
     * Uses the unfiltered count, so a text filter that matches nobody still reports false.
     */
    public boolean isNoUsersConfigured() {
        return totalUsers == 0;
    }

    public List<UserData> getDisplayUsers() {
        return displayUsers;
    }

    private boolean matchesFilter(User user) {
        return StringUtil.nullOrEmpty(filterString) ||
                matchesFilterString(user.getEmail()) ||
                matchesFilterString(user.getUsername()) ||
                matchesFilterString(user.getDisplayName());
    }

    public int getExcessFEUserCount() {
        LicenseInfo license = AppConfig.getsConfig().getLicense();
        int excess = 0;
        try {
            // With no license installed the count is 0 without asking the license manager; a
            // DbException is logged and 0 is returned.
            excess = (license != null) ? licenseManager.getExcessFEUsers() : 0;
        } catch (DbException e) {
            Logs.APP_LOG.error("Unable to get license user count", e);
        }
        return excess;
    }

    public int getExcessCruUserCount() {
        LicenseInfo license = AppConfig.getsConfig().getLicense();
        int excess = 0;
        try {
            // Same rule as getExcessFEUserCount, for Crucible users.
            excess = (license != null) ? licenseManager.getExcessCruUsers() : 0;
        } catch (DbException e) {
            Logs.APP_LOG.error("Unable to get license user count", e);
        }
        return excess;
    }

    private boolean matchesFilterString(String value) {
        // Both sides are lower-cased with Locale.US, so "BOB" matches "bobby"; a null field never
        // matches. Called only when filterString is non-empty.
        return value != null && value.toLowerCase(Locale.US).contains(filterString.toLowerCase(Locale.US));
    }
}
