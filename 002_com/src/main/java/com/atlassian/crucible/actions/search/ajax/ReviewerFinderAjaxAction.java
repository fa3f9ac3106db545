/*
 * Autocompletes reviewer names from a text prefix. With no review in context, execute asks the
 * user manager for up to limit Crucible users with that prefix. With a review, it takes the
 * project's allowed reviewers that match the prefix and are Crucible-enabled; if that set is
 * empty, it falls back to matching Crucible users plus matching current reviewers. getMatches
 * sorts the stored users by display name and cuts them to limit on each call.
 */
package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.SortedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReviewerFinderAjaxAction extends ReviewBaseAction implements AjaxAutocompleter<User> {
    private String q;
    private int limit = 25;
    private List<User> matchedUsers = new ArrayList<User>();

    public void setQ(String q) {
        this.q = q;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Collection<User> getMatches() {
        SortedList<User> matches = new SortedList<User>(matchedUsers, new User.DisplayNameComparator());

        // Truncation is needed here as well as in the user-manager query, because the
        // allowed-reviewer path applies no limit of its own.
        if (limit < matches.size()) {
            return matches.subList(0, limit);
        } else {
            return matches;
        }
    }

    public String execute() throws Exception {
        matchedUsers = getReview() == null
                ? userManager.getUsersWithTextPrefix(q, UserDAO.UserSet.CRUCIBLE, limit)
                : getAllowedActiveReviewers(q);
        return "success";
    }

    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }

    public List<User> getAllowedActiveReviewers(String prefix) throws DbException {
        List<User> allowed = new ArrayList<User>();
        allowed.addAll(filter(getReview().getProject().getAllowedReviewers(), prefix, true));
        // When no allowed reviewer both matches the prefix and is enabled, the wider set is used
        // instead.
        if (allowed.isEmpty()) {
            allowed.addAll(getActiveUsersAndCurrentReviewers(prefix));
        }
        Collections.sort(allowed, new User.DisplayNameComparator());
        return allowed;

    }

    private Set<User> getActiveUsersAndCurrentReviewers(String prefix) throws DbException {
        Set<User> activeUsersAndCurrentReviewers = new HashSet<User>(userManager.getUsersWithTextPrefix(prefix, UserDAO.UserSet.CRUCIBLE, limit));
        // Existing reviewers are kept even if they are not Crucible-enabled, and the HashSet drops
        // users returned by both queries.
        activeUsersAndCurrentReviewers.addAll(filter(getReview().getReviewers(), prefix, false));
        return activeUsersAndCurrentReviewers;
    }

    private Set<User> filter(Set<User> users, String prefix, boolean checkIsActive) {
        Set<User> matched = new HashSet<User>();
        for (User u : users) {
            if (userManager.filterUserByTextPrefix(u, prefix)) {
                // Keeps the user when activity isn't being checked or when the user is
                // Crucible-enabled.
                if (!(checkIsActive && !u.isCrucibleEnabled())) {
                    matched.add(u);
                }
            }
        }
        return matched;
    }
}
