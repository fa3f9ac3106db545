/*
 * Answers autocomplete requests for a review's revision constraints. execute picks branch matching
 * or user matching from the command value, filters candidates with the case-insensitive word-start
 * pattern built in setQ, and turns the matches into ConstraintsMatch objects held in matches.
 * getMatches then sorts them by primary value and trims the result to limit for the JSON response.
 * setQ has to run before execute, because every match test reads the pattern it builds. limit
 * stays at 10 when no parameter sets it.
 */
package com.atlassian.crucible.actions.create.ajax;

import com.atlassian.crucible.actions.create.EditRevisionsAction;
import com.atlassian.crucible.actions.search.ajax.AjaxAutocompleter;
import com.atlassian.fecru.user.User;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.util.SortedList;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Returns autocompletion suggestions for the revision constraints of a review.
 *
 * Expects params:
 * - q = query string
 * either: command:branches
 * or: command:users
 */
public class EditConstraintsAjaxAction extends EditRevisionsAction implements AjaxAutocompleter<EditConstraintsAjaxAction.ConstraintsMatch> {
    /**
     * Compiled by setQ from the query and shared by both match paths through matches(String).
     */
    private Pattern pattern;

    /**
     * The primary and the secondary values describe one match, the id identifies it.
     */
    public static class ConstraintsMatch {
        /**
         * Orders by primary text alone, using String's case-sensitive natural order, so "Bob"
         * sorts before "alice" because 'B' is 66 and 'a' is 97.
         */
        public static final Comparator<ConstraintsMatch> COMPARATOR = new Comparator<ConstraintsMatch>() {
            public int compare(ConstraintsMatch o1, ConstraintsMatch o2) {
                return o1.primary.compareTo(o2.primary);
            }
        };

        String primary;
        String secondary;
        String id;

        /**
         * A branch match uses the branch name as both the shown text and the id, and has no
         * secondary line.
         */
        public ConstraintsMatch(String primary) {
            this.primary = primary;
            this.secondary = null;
            this.id = primary;
        }

        /**
         * A user match shows the display name and uses the username as both the secondary text and
         * the id.
         */
        public ConstraintsMatch(User user) {
            this.primary = user.getDisplayName();
            this.secondary = user.getUsername();
            this.id = user.getUsername();
        }

        //for JSON
        public String getPrimary() {
            return primary;
        }

        //for JSON
        public String getSecondary() {
            return secondary;
        }

        public String getId() {
            return id;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal matches get equal
            // hashes.
            return Objects.hashCode(primary, secondary, id);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            // Compares exact classes, so a subclass instance never equals a plain
            // ConstraintsMatch.
            if (!obj.getClass().equals(getClass())) {
                return false;
            }

            final ConstraintsMatch that = (ConstraintsMatch) obj;
            return Objects.equal(this.primary, that.primary)
                    && Objects.equal(this.secondary, that.secondary)
                    && Objects.equal(this.id, that.id);
        }

        @Override
        public String toString() {
            return "ConstraintsMatch{" +
                    "primary='" + primary + '\'' +
                    ", secondary='" + secondary + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    //in/out, set from query params, must have default value
    private int limit = 10;

    //out
    private Collection<ConstraintsMatch> matches = new ArrayList<ConstraintsMatch>();

    /**
     * Adapter used by Iterables.transform in matchUsers.
     */
    private static final Function<User, ConstraintsMatch> USER_TO_CONSTRAINTS_MATCH = new Function<User, ConstraintsMatch>() {
        public ConstraintsMatch apply(final User user) {
            return new ConstraintsMatch(user);
        }
    };

    /**
     * Adapter used by Iterables.transform in matchBranches.
     */
    private static final Function<String, ConstraintsMatch> BRANCH_TO_CONSTRAINTS_MATCH = new Function<String, ConstraintsMatch>() {
        public ConstraintsMatch apply(final String branch) {
            return new ConstraintsMatch(branch);
        }
    };

    @Override
    @RequireSecurityToken(false)
    public String execute() throws Exception {
        // Any other command, including a missing one, ends in ERROR and leaves matches empty.
        if ("branches".equals(command)) {
            matches = matchBranches();
        } else if ("users".equals(command)) {
            matches = matchUsers();
        } else {
            return ERROR;
        }

        return SUCCESS;
    }

    private Collection<ConstraintsMatch> matchBranches() {
        // The filter is lazy, so the predicate runs only while Iterables.limit still pulls items.
        // At most limit branches are taken, in source order, and sorting happens only later.
        final Iterable<String> filteredBranches = Iterables.filter(getAvailableBranches(), new Predicate<String>() {
            public boolean apply(final String input) {
                return matches(input);
            }
        });
        // Lists.newArrayList forces the lazy chain once, so later reads do not run the pattern
        // again.
        return Lists.newArrayList(Iterables.transform(Iterables.limit(filteredBranches, limit), BRANCH_TO_CONSTRAINTS_MATCH));
    }

    private Collection<ConstraintsMatch> matchUsers() throws Exception {
        // Adds the current user to the available users. The set keeps the first insertion order
        // and holds a repeated user only once.
        final Set<User> users = ImmutableSet.<User>builder()
                .addAll(getAvailableUsers())
                .add(getCurrentUser())
                .build();

        final Iterable<User> filteredUsers = Iterables.filter(users, new Predicate<User>() {
            public boolean apply(final User user) {
                // A user matches on either the username or the display name. For example, the
                // query "smi" finds display name "Jan Smith" through the word start of "Smith".
                return matches(user.getUsername()) || matches(user.getDisplayName());
            }
        });

        return Lists.newArrayList(Iterables.transform(Iterables.limit(filteredUsers, limit), USER_TO_CONSTRAINTS_MATCH));
    }

    private boolean matches(final String s) {
        // Uses find rather than matches, so the query may begin at any word boundary inside s.
        return pattern.matcher(s).find();
    }

    public void setQ(String q) {
        // Pattern.quote makes regex characters in q literal, and the leading \b anchors the query
        // at a word start. So "ma" matches "feature/main" but not "roman".
        pattern = Pattern.compile("\\b" + Pattern.quote(q) + ".*", Pattern.CASE_INSENSITIVE);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @SuppressWarnings("unused")
    public Collection<ConstraintsMatch> getMatches() throws Exception {
        //sorted by primary value, then cut to the limit
        final SortedList<ConstraintsMatch> matches = new SortedList<ConstraintsMatch>(this.matches, ConstraintsMatch.COMPARATOR);
        // With limit 3 and 5 sorted matches, only the first 3 by primary come back. With 7 matches
        // and limit 10, the whole list is returned.
        if (limit < matches.size()) {
            return matches.subList(0, limit);
        }
        return matches;
    }

    @Override
    public String getErrorMsg() {
        // Always empty, because failures show only through the ERROR result of execute.
        return "";
    }

    @Override
    public boolean isWorked() {
        // Always reports true for the autocompleter response.
        return true;
    }

    public String getEditMode() {
        return "constraints";
    }
}
