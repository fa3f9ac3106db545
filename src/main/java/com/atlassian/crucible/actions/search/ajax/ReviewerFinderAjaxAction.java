/*
 * Finds reviewers for autocompletion: execute collects users matching the q prefix, and getMatches
 * trims them to limit. Candidates come first from the review project's allowed reviewers who are
 * Crucible-enabled. Only if none match does it fall back to active Crucible users, optionally
 * groups, and the review's current reviewers. Every candidate is wrapped in UserOrGroup so users
 * and groups share one sorted list.
 */
package com.atlassian.crucible.actions.search.ajax;

import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserDAO;
import com.atlassian.guava.base.Function;
import com.atlassian.guava.base.Predicate;
import com.atlassian.guava.collect.Iterables;
import com.atlassian.guava.collect.Sets;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.CrucibleSysProps;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.GroupOfUsers;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ReviewerFinderAjaxAction extends ReviewBaseAction implements AjaxAutocompleter<ReviewerFinderAjaxAction.UserOrGroup> {
    private String q;
    /**
     * Bounds both the returned list and each user and group lookup in the fallback.
     */
    private int limit = 25;
    private boolean includeGroups = false;
    private List<UserOrGroup> matchedUsersAndGroups = new ArrayList<UserOrGroup>();

    public void setQ(String q) {
        this.q = q;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Collection<UserOrGroup> getMatches() {
        // Returns a subList view rather than a new list. With 40 matches and limit 25, the first
        // 25 sorted entries are returned.
        if (matchedUsersAndGroups.size() > limit)
            return matchedUsersAndGroups.subList(0, limit);
        else
            return matchedUsersAndGroups;
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        matchedUsersAndGroups = getAllowedActiveReviewers(q);
        return SUCCESS;
    }

    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }

    public boolean isIncludeGroups() {
        return includeGroups;
    }

    public void setIncludeGroups(boolean includeGroups) {
        this.includeGroups = includeGroups;
    }

    /**
     * Gets all allowed (based on current project) active reviewers matching the prefix supplied.
     * If none are found, returns the active users and current reviewers matching the prefix.
     *
     * @param prefix text prefix to match against the users
     * @throws DbException on database errors
     */
    private List<UserOrGroup> getAllowedActiveReviewers(String prefix) throws DbException {
        List<UserOrGroup> allowed = new ArrayList<UserOrGroup>();

        // copyOf walks the lazily filtered and transformed view once, here. Without a review this
        // branch adds nothing, so the fallback always runs.
        if (getReview() != null)
            allowed.addAll(ImmutableList.copyOf(Iterables.transform(filter(getReview().getProject().getAllowedReviewers(), prefix, true), UserOrGroup.fromUserFunction)));

        // if no allowed reviewers match, fall back to active users and current reviewers
        if (allowed.isEmpty())
            allowed.addAll(getActiveUsersAndCurrentReviewers(prefix));

        // Sorting uses UserOrGroup.compareTo, which needs every user entry to hold a user; entries
        // from fromUserFunction always hold exactly one.
        Collections.sort(allowed);
        return allowed;
    }

    /**
     * Gets the active users (and optionally groups) that match {@code prefix} as well as the matching current reviewers.
     *
     * @param prefix text prefix to match against the users
     * @throws DbException on database errors
     */
    private Set<UserOrGroup> getActiveUsersAndCurrentReviewers(final String prefix) throws DbException {
        // A HashSet merges entries that are equal by group name and users, so a user returned both
        // as an active user and as a current reviewer appears once.
        final Set<UserOrGroup> activeUsersAndCurrentReviewers = Sets.newHashSet(Iterables.transform(userManager.getUsersWithTextPrefix(prefix, UserDAO.UserSet.CRUCIBLE, limit), UserOrGroup.fromUserFunction));

        if (includeGroups) {
            // The group search gets limit and CrucibleSysProps.USERS_PER_GROUP_IN_REVIEW_LIMIT;
            // each group it returns becomes one entry holding its member users.
            activeUsersAndCurrentReviewers.addAll(ImmutableList.copyOf(Iterables.transform(userManager.getGroupsWithTextPrefix(prefix, limit, CrucibleSysProps.USERS_PER_GROUP_IN_REVIEW_LIMIT), UserOrGroup.fromGroupOfUsersFunction)));
        }
        if (getReview() != null)
            activeUsersAndCurrentReviewers.addAll(ImmutableList.copyOf(Iterables.transform(filter(getReview().getReviewers(), prefix, false), UserOrGroup.fromUserFunction)));
        return activeUsersAndCurrentReviewers;
    }

    /**
     * Sets.filter returns a live view, so the predicate runs whenever the result is iterated, not
     * when filter returns; the callers copy it once. A user passes when userManager accepts the
     * prefix for it and, if checkIsActive is true, when it is Crucible-enabled.
     */
    private Set<User> filter(final Set<User> users, final String prefix, final boolean checkIsActive) {
        return Sets.filter(users, new Predicate<User>() {
            public boolean apply(final User user) {
                return userManager.filterUserByTextPrefix(user, prefix) && (!checkIsActive || user.isCrucibleEnabled());
            }
        });
    }

    /**
     * One autocomplete entry. user() builds a single user with a null group and a one-element
     * users collection; group() builds a named group with its members.
     */
    public static class UserOrGroup implements Comparable<UserOrGroup> {
        private final String group;
        private final Collection<User> users;

        private UserOrGroup(final String group, final Collection<User> users) {
            this.group = group;
            this.users = users;
        }

        static UserOrGroup group(final String groupName, final Collection<User> users) {
            return new UserOrGroup(groupName, users);
        }

        static UserOrGroup user(final User user) {
            return new UserOrGroup(null, Collections.singleton(user));
        }

        public User getUser() {
            // For a group this gives only its first member, and null when the group has no users.
            return (null == users || users.isEmpty()) ? null : users.iterator().next();
        }

        public Collection<User> getUsers() {
            return users;
        }

        public String getGroup() {
            return group;
        }

        public boolean isGroup() {
            return group != null;
        }

        /**
         * Groups compare with each other by name, and with users by display name, both ignoring
         * case, so a mixed list sorts by the shown name. The user side calls
         * iterator().next(), so a user entry must hold at least one user.
         */
        public int compareTo(UserOrGroup other) {
            if (isGroup()) {
                if (other.isGroup())
                    return getGroup().compareToIgnoreCase(other.getGroup());
                final User otherUser = other.getUsers().iterator().next();
                return getGroup().compareToIgnoreCase(otherUser.getDisplayName());
            } else {
                final User user = getUsers().iterator().next();
                if (other.isGroup())
                    return user.getDisplayName().compareToIgnoreCase(other.getGroup());
                return User.DISPLAYNAME_COMPARATOR.compare(user, other.getUsers().iterator().next());
            }
        }

        public static final Function<User, UserOrGroup> fromUserFunction = new Function<User, UserOrGroup>() {
            public UserOrGroup apply(final User user) {
                return UserOrGroup.user(user);
            }
        };

        public static final Function<GroupOfUsers, UserOrGroup> fromGroupOfUsersFunction = new Function<GroupOfUsers, UserOrGroup>() {
            public UserOrGroup apply(final GroupOfUsers input) {
                // ImmutableList.copyOf copies the members, so the entry does not follow later
                // changes to the GroupOfUsers.
                return UserOrGroup.group(input.getGroupName(), ImmutableList.copyOf(input.getUsers()));
            }
        };

        @Override
        public int hashCode() {
            return Objects.hashCode(group, users);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            final UserOrGroup other = (UserOrGroup) obj;
            // A user entry has a null group, so it never equals an entry carrying a group name.
            // Two user entries are equal when their singleton sets are, which comes down to
            // User.equals.
            return Objects.equal(group, other.group) && Objects.equal(users, other.users);
        }
    }
}
