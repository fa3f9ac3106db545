/*
 * Serves autocomplete requests for changelog constraints. It reads the limit, q, showType and
 * command request parameters, gathers branch, tag or committer candidates for the request's
 * repository, and forwards to a JSP that renders this object. The q setter sets both the query and
 * the word-boundary pattern, so it must run before any matching. Branch candidates arrive already
 * filtered and counted by the cross-repository searcher. Tags and committers are filtered and
 * sorted here, and counted before getMatches cuts them to the limit.
 */
package com.evbevex.fisheye.web;

import com.atlassian.crucible.actions.search.ajax.AjaxAutocompleter;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.CommitterDisplayDetails;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DefaultCrossRepositorySearcher;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class ChangelogAjaxServlet extends BaseAction implements AjaxAutocompleter<ChangelogAjaxServlet.ConstraintsMatch> {
    private Pattern pattern;
    private String query;
    private int limit = 10;
    private boolean showType = true;

    private List<ConstraintsMatch> matches = new ArrayList<ConstraintsMatch>();
    private List<String> tags = new ArrayList<String>();
    private List<CommitterDisplayDetails> committers = new ArrayList<CommitterDisplayDetails>();
    @Resource
    private DefaultCrossRepositorySearcher crossRepositorySearcher;

    /**
     * For branches this is the searcher's own total. For tags and committers it is the count of
     * all matches before getMatches truncates, so it can exceed the number of items shown.
     */
    private int numberOfMatches; // total number of matches

    public enum ConstraintType {
        BRANCH,
        TAG,
        COMMITTER
    }

    public ChangelogAjaxServlet() {
    }

    @VisibleForTesting
    protected ChangelogAjaxServlet(DefaultCrossRepositorySearcher crossRepositorySearcher) {
        this.crossRepositorySearcher = crossRepositorySearcher;
    }

    /**
     * This class makes sure that branches & tags are sorted by match:
     * Precisely sorted like this:
     * 1) Any branches or tags that exactly match the query
     * 2) Any branches or tags that start with the query
     * 3) All other branches and tags
     */
    public static final class ConstraintComparator implements Comparator<ConstraintsMatch> {

        private final String query;

        public ConstraintComparator(String query) {
            this.query = query;
        }

        @Override
        public int compare(ConstraintsMatch o1, ConstraintsMatch o2) {
            // Each group falls through to the next test only on a tie: exact matches ignoring case
            // come first, then values starting with the query, then case-insensitive alphabetical
            // order. For query "rel" the order is "rel", "release", "my-rel".
            boolean o1Exact = query.equalsIgnoreCase(o1.primary);
            boolean o2Exact = query.equalsIgnoreCase(o2.primary);
            if (o1Exact ^ o2Exact) {
                return o1Exact ? -1 : 1;
            }
            // Unlike the exact test above, this prefix test is case-sensitive.
            boolean o1StartsWith = o1.primary.startsWith(query);
            boolean o2StartsWith = o2.primary.startsWith(query);

            if (o1StartsWith ^ o2StartsWith) {
                return o1StartsWith ? -1 : 1;
            }
            int alphaCompare = o1.primary.compareToIgnoreCase(o2.primary);
            if (alphaCompare != 0) {
                return alphaCompare;
            }

            return 0;
        }
    }

    public static class ConstraintsMatch {
        final String primary; // the primary value to display
        final String secondary; // an additional value to display that may have an alternative format to the item it is bound to
        final String id; // the id this value should be bound to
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

        /**
         * For committers this is true when the mapped user name differs from the committer name.
         * For branches and tags it compares the value with its "Branch" or "Tag" label.
         */
        public boolean isPrimaryAndSecondaryDifferent() {
            return !getPrimary().equals(getSecondary());
        }
    }

    public BaseAction handleRequest(BaseActionParams baseParams)
            throws ServletException, IOException, DbException {

        HttpServletRequest req = getRequest();
        String limitValue = req.getParameter("limit");
        // A missing or non-numeric limit makes Integer.valueOf throw NumberFormatException, so the
        // default of 10 is kept.
        try {
            setLimit(Integer.valueOf(limitValue));
        } catch (NumberFormatException e) {
            Logs.APP_LOG.debug("Bad value for limit parameter: '" + limitValue + "'");
        }

        // Must run before the command handling, because the branch search and both match methods
        // read query and pattern.
        setQ(req.getParameter("q"));

        String showType = req.getParameter("showType");
        if (showType != null) {
            setShowType(Boolean.valueOf(showType));
        }

        String command = req.getParameter("command");
        if (!StringUtil.nullOrEmpty(command)) {
            // Uses contains rather than equals, and only the first of branches, tags or committers
            // found in the command is handled.
            if (command.contains("branches")) {
                Pair<Integer, List<String>> results = getBranches();
                for (String branch : results.getSecond()) {
                    matches.add(new ConstraintsMatch(branch, "Branch", branch, ConstraintType.BRANCH));
                }
                numberOfMatches = results.getFirst();
            }
            else if (command.contains("tags")) {
                tags.addAll(getTags());
                matchTags();
                numberOfMatches = matches.size();
            }
            else if (command.contains("committers")){
                committers.addAll(getCommiterDetails());
                matchCommitters();
                numberOfMatches = matches.size();
            }

        }

        // expose this action to the JSP as $this
        req.setAttribute("this", this);

        // The forward has already written the response, so null is returned to signal that no
        // further action is needed.
        req.getRequestDispatcher("/WEB-INF/jsp/ajax/changelog/constraintsFinderResp.jsp").forward(req, getResponse());
        return null;
    }

    private void matchTags() {
        for (String tag : tags) {
            if (matches(tag)) {
                matches.add(new ConstraintsMatch(tag, "Tag", tag, ConstraintType.TAG));
            }
        }
        Collections.sort(matches, new ConstraintComparator(query));
    }

    private void matchCommitters() {
        for (CommitterDisplayDetails detail : committers) {
            if (matches(detail.getUser()) || matches(detail.getCommitter())) {
                matches.add(new ConstraintsMatch(detail.getUser(), detail.getCommitter(), detail.getCommitter(), ConstraintType.COMMITTER));
            }
        }
        Collections.sort(matches, new ConstraintComparator(query));
    }

    private boolean matches(String s) {
        // Uses find, so the query may match at the start of any word. For example, "rel" matches
        // "release" and "my-rel" but not "unrelated".
        return pattern.matcher(s).find();
    }

    public void setQ(String q) {
        query = StringUtils.defaultString(q);
        // Quoting makes regex characters in the query literal. A null q becomes an empty query.
        pattern = Pattern.compile("\\b" + Pattern.quote(query) + ".*", Pattern.CASE_INSENSITIVE);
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
        // A limit of 10 with 25 matches returns a view of the first 10, and the full list stays in
        // matches.
        if (limit < matches.size()) {
            return matches.subList(0, limit);
        }
        return matches;
    }

    public boolean isQuerySpecified() {
        // Relies on setQ having run, since query starts out null.
        return !query.isEmpty();
    }

    public int getTotalItems() {
        return numberOfMatches;
    }

    public String getErrorMsg() {
        return "";
    }

    public boolean isWorked() {
        return true;
    }

    protected Pair<Integer, List<String>> getBranches() throws DbException {
        // The searcher has already applied the query and the limit, and its first value is the
        // total used by getTotalItems.
        Pair<Integer, List<String>> result = crossRepositorySearcher.findRecentlyModifiedBranches(this.getPathInfo().getRepname(), query, limit);
        List<String> branches = result.getSecond();
        String defaultBranch = getRepositoryCache().getDefaultBranch();
        // The default branch is put first when the query is blank or is a case-insensitive prefix
        // of it. With default "main", query "MA" and found [main-fix, main], the result is [main,
        // main-fix], and the count stays as the searcher gave it.
        if ((defaultBranch != null && StringUtils.isBlank(query)) || (defaultBranch != null && defaultBranch.toLowerCase().startsWith(query.toLowerCase()))) {
            branches = addExplicitItem(branches, defaultBranch);
        }
        return Pair.newInstance(result.getFirst(), branches);
    }

    private List<String> addExplicitItem(List<String> items, final String item) {
        // Remove the item if we already have it in the list, so we can add it at the front
        items = new ArrayList<String>(Collections2.filter(items, new Predicate<String>() {
            public boolean apply(@Nonnull String input) {
                // Keep every entry except the item itself
                return !input.equals(item);
            }
        }));
        // Works on a filtered copy, so the searcher's list is left unchanged and the item appears
        // exactly once, at the front.
        items.add(0, item);
        return items;
    }

    protected List<String> getTags() throws DbException {
        List<String> tags = new ArrayList<String>();

        // Collects every tag name unfiltered; matchTags then applies the pattern and the sort.
        for (Tag tag : getRepositoryCache().getAllTags()) {
            tags.add(tag.getName());
        }
        return tags;
    }

}
