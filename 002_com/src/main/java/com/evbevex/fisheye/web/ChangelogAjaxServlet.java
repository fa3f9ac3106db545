/*
 * Answers an autocomplete request for changelog constraints. It reads the limit, q, showType and
 * command parameters, then loads branches, tags or committers depending on which words the command
 * contains. Entries that match the query become ConstraintsMatch objects, and the request is
 * forwarded to a JSP with this object as the "this" attribute. The JSP reads results through
 * getMatches, which orders them with CONSTRAINT_COMPARATOR and trims to the limit. setQ has to run
 * before matching or sorting, because both the pattern and the comparator use the query.
 */
package com.evbevex.fisheye.web;

import com.atlassian.crucible.actions.search.ajax.AjaxAutocompleter;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.model.CommitterDisplayDetails;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.util.SortedList;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class ChangelogAjaxServlet extends BaseAction implements AjaxAutocompleter<ChangelogAjaxServlet.ConstraintsMatch> {

    private static enum ConstraintType {
        BRANCH,
        TAG,
        COMMITTER,
    }

    /**
     * For branches and tags, primary and id are the name and secondary is the label "Branch" or
     * "Tag"; for committers, primary is the user and both secondary and id are the committer
     * string.
     */
    public static class ConstraintsMatch {
        final String primary;
        final String secondary;
        final String id;
        private final ConstraintType type;

        public ConstraintsMatch(String primary, String secondary, String id, ConstraintType type) {
            this.primary = primary;
            this.secondary = secondary;
            this.id = id;
            this.type = type;
        }

        public String getPrimary() {
            return primary;
        }

        public String getSecondary() {
            return secondary;
        }

        public String getId() {
            return id;
        }

        public boolean isBranch() {
            return type == ConstraintType.BRANCH;
        }

        public boolean isTag() {
            return type == ConstraintType.TAG;
        }

        public boolean isCommitter() {
            return type == ConstraintType.COMMITTER;
        }

        @SuppressWarnings({"UnusedDeclaration"})
        public boolean isPrimaryAndSecondaryDifferent() {
            return !getPrimary().equals(getSecondary());
        }
    }

    private Pattern pattern;
    private String query;
    /**
     * The default of 10 is always overwritten in handleRequest, which requires a numeric limit
     * parameter or Integer.valueOf throws NumberFormatException.
     */
    private int limit = 10;
    private boolean showType = true;
    private Collection<ConstraintsMatch> matches = new ArrayList<ConstraintsMatch>();
    private List<String> branches = new ArrayList<String>();
    private List<String> tags = new ArrayList<String>();
    private List<CommitterDisplayDetails> committers = new ArrayList<CommitterDisplayDetails>();

    /**
     * Ranks a case-insensitive exact match first, then a case-sensitive prefix match, then
     * case-insensitive alphabetical order. For query "dev", "dev" ranks before "develop", which
     * ranks before "Develop" because only "develop" starts with the exact text.
     */
    public final Comparator<ConstraintsMatch> CONSTRAINT_COMPARATOR = new Comparator<ConstraintsMatch>() {
        public int compare(final ConstraintsMatch o1, final ConstraintsMatch o2) {
            final boolean o1Exact = query.equalsIgnoreCase(o1.primary);
            final boolean o2Exact = query.equalsIgnoreCase(o2.primary);
            if (o1Exact ^ o2Exact) {
                return (o1Exact ? -1 : 1);
            }
            final boolean o1StartsWith = o1.primary.startsWith(query);
            final boolean o2StartsWith = o2.primary.startsWith(query);
            if (o1StartsWith ^ o2StartsWith) {
                return o1StartsWith ? -1 : 1;
            }

            final int alphaCompare = o1.primary.compareToIgnoreCase(o2.primary);
            if (alphaCompare != 0) {
                return alphaCompare;
            }

            // When two entries have the same primary name but different types, the branch sorts
            // first.
            if (o1.type != o2.type) {
                return o1.type == ConstraintType.BRANCH ? -1 : 1;
            }
            return 0;
        }
    };

    public BaseAction handleRequest(BaseActionParams baseParams) throws ServletException, IOException, DbException {
        HttpServletRequest req = getRequest();
        setLimit(Integer.valueOf(req.getParameter("limit")));
        setQ(req.getParameter("q"));
        final String showType = req.getParameter("showType");
        if (showType != null) {
            setShowType(Boolean.valueOf(showType));
        }
        final String command = req.getParameter("command");

        // Uses contains, so a command such as "branches,tags" loads and matches both groups; their
        // final order comes from the comparator, not from this sequence.
        if (!StringUtil.nullOrEmpty(command)) {
            if (command.contains("branches")) {
                this.branches.addAll(getBranches());
                matchBranches();
            }
            if (command.contains("tags")) {
                this.tags.addAll(getTags());
                matchTags();
            }
            if (command.contains("committers")) {
                this.committers.addAll(getCommiterDetails());
                matchCommitters();
            }
        }
        // The JSP reads the results back through this attribute; null is returned because the
        // response has already been forwarded.
        req.setAttribute("this", this);
        req.getRequestDispatcher("/WEB-INF/jsp/ajax/changelog/constraintsFinderResp.jsp").forward(req, getResponse());
        return null;
    }

    private void matchBranches() {
        for (String branch : branches) {
            if (matches(branch)) {
                matches.add(new ConstraintsMatch(branch, "Branch", branch, ConstraintType.BRANCH));
            }
        }
    }

    private void matchTags() {
        for (String tag : tags) {
            if (matches(tag)) {
                matches.add(new ConstraintsMatch(tag, "Tag", tag, ConstraintType.TAG));
            }
        }
    }

    private void matchCommitters() {
        for (CommitterDisplayDetails detail : committers) {
            // A committer is suggested when either the mapped user name or the raw committer
            // string matches.
            if (matches(detail.getUser()) || matches(detail.getCommitter())) {
                matches.add(new ConstraintsMatch(detail.getUser(), detail.getCommitter(), detail.getCommitter(), ConstraintType.COMMITTER));
            }
        }
    }

    private boolean matches(String s) {
        return pattern.matcher(s).find();
    }

    public void setQ(String q) {
        this.query = StringUtil.emptyIfNull(q);
        // Pattern.quote makes query characters literal, and \b requires the match to start at a
        // word boundary, case-insensitively. For example, "fix" matches "release-fix" but not
        // "bugfix".
        this.pattern = Pattern.compile("\\b" + Pattern.quote(this.query) + ".*", Pattern.CASE_INSENSITIVE);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public boolean isShowType() {
        return showType;
    }

    public void setShowType(boolean showType) {
        this.showType = showType;
    }

    public Collection<ConstraintsMatch> getMatches() throws Exception {
        // Keeps at most limit entries; when limit is equal to or larger than the count, all
        // entries are returned.
        SortedList<ConstraintsMatch> matches = new SortedList<ConstraintsMatch>(this.matches, CONSTRAINT_COMPARATOR);
        if (limit < matches.size()) {
            return matches.subList(0, limit);
        }
        return matches;
    }


    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }

    protected List<String> getBranches() throws DbException {
        final List<String> branches = new ArrayList<String>();
        // Copies every branch name known to the revision cache of the engine for the request's
        // path.
        final RevisionCache<? extends ChangeSet> revCache = getPathInfo().getEngine().getRevisionCache();
        branches.addAll(revCache.getAllBranches());
        return branches;
    }

    protected List<String> getTags() throws DbException {
        final List<String> tags = new ArrayList<String>();
        final RevisionCache<? extends ChangeSet> crep = getPathInfo().getEngine().getRevisionCache();
        // Only tag names go into the list; the rest of each Tag object is not used.
        for (final Tag tag : crep.getAllTags()) {
            tags.add(tag.getName());
        }
        return tags;
    }
}
