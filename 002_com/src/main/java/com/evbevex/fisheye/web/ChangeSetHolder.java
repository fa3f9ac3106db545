/*
 * Wraps one repository changeset as an activity item for web display, paired with a Context that
 * holds repository-wide settings such as the repository name and default branch. Parent and child
 * changesets are resolved from their ids through the repository's revision cache on first access
 * and then cached. The sorted branch set is also built once, and the relevant-branch,
 * most-relevant-branch and non-relevant-count methods all read from it. Comments are attached
 * through setComments. While isOnlyComment is true, the date and type come from the first comment
 * rather than the changeset.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.activity.BaseActivityItem;
import com.atlassian.fisheye.model.ChangesetComment;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class ChangeSetHolder extends BaseActivityItem {

    /**
     * If not all branches are relevant then it will limit their display to be only the top N. See
     * {@link #getRelevantBranches()}
     */
    private static final int MAX_BRANCH_TO_DISPLAY = 2;

    public static final String TYPE = "changeset";
    /**
     * Matches the shape built by getPermId: two slashes, a segment with no slash, a slash, then
     * another slash-free segment, e.g. "//core/42".
     */
    public static final String PERMID_RX = "//[^/]+/[^/]+";

    private ChangeSet changeset;
    private List<ChangeSet> children;
    private List<ChangeSet> parents;
    /**
     * Built on the first getSortedBranches call and reused afterwards; its comparator reads the
     * context's default branch at compare time.
     */
    private Set<String> sortedBranches;
    private Context context;
    private final boolean supportsBranchFilter;
    private final String key;
    /**
     * Starts empty so the size and isEmpty calls work before setComments is called; setComments
     * replaces this reference rather than copying into it.
     */
    private List<ChangesetComment> comments = new ArrayList<ChangesetComment>();

    // for creating a new dummy holder with just a comment in it.
    private boolean isOnlyComment = false;

    /**
     * Passing true gives oldest-first ordering through COMPARE_TOWARDS_FUTURE; false gives
     * COMPARE_TOWARDS_PAST.
     */
    public static Comparator<ChangeSetHolder> getChangesetComparator(boolean isFwd) {
        if (isFwd) {
            return COMPARE_TOWARDS_FUTURE;
        } else {
            return COMPARE_TOWARDS_PAST;
        }
    }

    public static final Comparator<ChangeSetHolder> COMPARE_TOWARDS_FUTURE = new Comparator<ChangeSetHolder> () {
        public int compare(ChangeSetHolder a, ChangeSetHolder b) {
            // A null first argument sorts after a non-null second one, and two nulls compare
            // equal; otherwise the ordering is the wrapped changesets' own ordering.
            if (a == null) return b == null ? 0 : 1;
            return ChangeSet.COMPARE_TOWARDS_FUTURE.compare(a.changeset, b.changeset);
        }
    };
    public static final Comparator<ChangeSetHolder> COMPARE_TOWARDS_PAST = new Comparator<ChangeSetHolder> () {
        public int compare(ChangeSetHolder a, ChangeSetHolder b) {
            if (a == null) return b == null ? 0 : 1;
            return ChangeSet.COMPARE_TOWARDS_PAST.compare(a.changeset, b.changeset);
        }
    };


    /**
     * The opaque id is fixed here from the changeset id, so changeset must be non-null; id "abc"
     * gives key "changeset:abc".
     */
    public ChangeSetHolder(ChangeSet changeset, Context context, boolean supportsBranchFilter) {
        this.changeset = changeset;
        this.context = context;
        this.supportsBranchFilter = supportsBranchFilter;
        this.key = createOpaqueId(changeset.getId());
    }

    public boolean isSupportsBranchFilter() {
        return supportsBranchFilter;
    }

    /**
     * Repository "core" and changeset id "42" give "//core/42".
     */
    public String getPermId() {
        return "//" + context.getRepoName() + "/" + changeset.getId();
    }

    public ChangeSet getChangeset() {
        return changeset;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Counts the raw parent ids, so it can be larger than the number of changesets getParents
     * returns when some ids are missing from the cache.
     */
    public int getParentCount() {
        return changeset.getParents().size();
    }

    public Iterable<ChangeSet> getParents() {
        // Resolved once and cached. A failed lookup caches an empty list, so later calls do not
        // retry.
        if (parents == null) {
            parents = getChangesetsFromIds(changeset.getParents());
        }
        return parents;
    }

    public int getChildCount() {
        return changeset.getChildren().size();
    }

    public Iterable<ChangeSet> getChildren() {
        if (children == null) {
            children = getChangesetsFromIds(changeset.getChildren());
        }
        return children;
    }

    /**
     * Finds the repository by the wrapped changeset's repository name and acquires its engine to
     * reach the revision cache. Each id is then mapped to its changeset in input order; ids the
     * cache cannot find are logged and skipped.
     */
    private List<ChangeSet> getChangesetsFromIds(Iterable<String> changesetIds) {
        List<ChangeSet> changeSetHolders = Lists.newArrayList();

        RepositoryHandle rep = AppConfig.getsConfig().getRepositoryManager().getRepository(changeset.getRepName());
        RevisionCache revisionCache;
        try {
            RepositoryEngine eng = rep.acquireEngine();
            revisionCache = eng.getRevisionCache();
        } catch (RepositoryHandle.StateException e) {
            Logs.APP_LOG.warn("Could not get repository handle for " + changeset.getRepName(), e);
            return changeSetHolders;
        }

        for (String changesetId : changesetIds) {
            ChangeSet cs = revisionCache.getChangeSet(changesetId);
            if (cs != null) {
                changeSetHolders.add(cs);
            } else {
                Logs.APP_LOG.warn("Couldn't find changeset " + changesetId + " in " + changeset.getRepName());
            }
        }
        return changeSetHolders;
    }

    public int getTagCount() {
        return changeset.getTags().size();
    }

    public Iterable<String> getSortedTags() {
        // The TreeSet gives alphabetical order and drops duplicate tags; addNonNull leaves out
        // blank ones.
        Set<String> sortedTags = new TreeSet<String>();
        addNonNull(changeset.getTags(), sortedTags);
        return sortedTags;
    }

    /**
     * Counts raw branch entries, including blank ones, so it can exceed the size of
     * getSortedBranches.
     */
    public int getBranchCount() {
        return changeset.getBranches().size();
    }

    /**
     * Branches are sorted with default branch on top and the other ordered alphabetically.
     */
    public Iterable<String> getSortedBranches() {
        if (sortedBranches == null) {
            // The default branch sorts before every other branch, and the rest follow
            // String.compareTo, which is case-sensitive. A result of 0 makes the TreeSet drop the
            // entry as a duplicate.
            sortedBranches = new TreeSet<String>(new Comparator<String>() {
                public int compare(final String left, final String right) {
                    if (left == null || right == null) {
                        throw new NullPointerException("Branch is not allowed to be null");
                    }

                    if (left.equals(getContext().getDefaultBranch())) {
                        return -1;
                    }

                    if (right.equals(getContext().getDefaultBranch())) {
                        return 1;
                    }

                    return left.compareTo(right);
                }
            });
            addNonNull(changeset.getBranches(), sortedBranches);
        }
        return sortedBranches;
    }

    /**
     * Branches may be relevant or not. We only display relevant branches. See
     * {@link #MAX_BRANCH_TO_DISPLAY}
     *
     * @return relevant branches.
     */
    public Iterable<String> getRelevantBranches() {
        // With 3 branches, 3 > 3 is false and all three are shown. With 4 branches, only the first
        // two are kept, and getNonRelevantBranchCount reports 2.
        List<String> relevantBranches = Lists.newArrayList(getSortedBranches());
        if (relevantBranches.size() > MAX_BRANCH_TO_DISPLAY + 1) {
            // if we could only display one more then we might as well display all.
            relevantBranches = relevantBranches.subList(0, MAX_BRANCH_TO_DISPLAY);
        }
        return relevantBranches;
    }

    /**
     * @return The single most relevant branch for a changeset. If it's on the default branch then it is the default
     * branch. If not then it's the lowest branch.
     */
    public String getMostRelevantBranch() {
        // Gives the first entry of the sorted set: the default branch if the changeset is on it,
        // otherwise the alphabetically lowest branch, or null when there are no non-blank
        // branches.
        Iterator<String> iterator = getSortedBranches().iterator();
        if (iterator.hasNext()) {
            return iterator.next();
        }
        return null;
    }


    /**
     * Calculate how many branches are over and above the default relevant number to display
     *
     * @return number of other branches
     */
    public int getNonRelevantBranchCount() {
        // Uses the same threshold as getRelevantBranches, so shown plus non-relevant always equals
        // the total; 5 branches give 2 shown and 3 reported here.
        int totalBranchCount = Lists.newArrayList(getSortedBranches()).size();
        if (totalBranchCount > MAX_BRANCH_TO_DISPLAY + 1) {
            return totalBranchCount - MAX_BRANCH_TO_DISPLAY;
        }
        return 0;
    }

    /**
     * StringUtils.isBlank skips null, empty and whitespace-only values, which also keeps nulls
     * away from the branch comparator.
     */
    private void addNonNull(Iterable<String> source, Collection<String> target) {
        for (String s : source) {
            if (!StringUtils.isBlank(s)) {
                target.add(s);
            }
        }
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Produces the date, a tab, "repo - id", the comment count, and each comment in brackets.
        sb.append(getDate()).append('\t');
        sb.append(context == null ? null : context.getRepoName())
                .append(" - ")
                .append(changeset == null ? null : changeset.getId());
        sb.append(": ").append(comments.size()).append(" comment(s) ");
        for (ChangesetComment c : comments) {
            sb.append(" [").append(c.toString()).append("]");
        }

        return sb.toString();
    }

    public Date getDate() {
        // Comment-only holders use the first comment's creation date; all other holders use the
        // changeset's date.
        if (isOnlyComment && !comments.isEmpty())
            return comments.get(0).getCreateDate();
        return changeset.getDateValue();
    }

    public String getType() {
        if (isOnlyComment) {
            // Gives "changeset-comment", which separates comment-only items from plain "changeset"
            // items.
            return TYPE + "-comment";
        }
        return TYPE;
    }

    public String getOpaqueId() {
        return key;
    }

    public String getUserDisplayName() {
        return changeset.getAuthor();
    }

    /**
     * Prefixes the id with TYPE and a colon, e.g. "changeset:abc"; the constructor uses this to
     * set the holder's key.
     */
    public static String createOpaqueId(final String csid) {
        StringBuilder sb = new StringBuilder();
        sb.append(TYPE).append(':');

        sb.append(csid);

        return sb.toString();
    }

    public boolean getHasComments() {
        return !comments.isEmpty();
    }

    public int getNumComments() {
        return comments.size();
    }

    public String getFirstChangesetCommentId() {
        if (comments.isEmpty())
            return null;
        return String.valueOf(comments.get(0).getId());
    }

    public List<ChangesetComment> getComments() {
        return this.comments;
    }

    public void setComments(List<ChangesetComment> comments) {
        this.comments = comments;
    }

    /**
     * Throws IndexOutOfBoundsException when no comments are attached, so callers check
     * getHasComments first.
     */
    public ChangesetComment getComment() {
        return comments.get(0);
    }

    /**
     * Immutable per-repository settings shared by holders; the default branch drives branch
     * ordering and the repository name goes into perm ids and toString.
     */
    public static class Context {
        private final WaybackSpec wbSpec;
        private final boolean repoCaseSensitive;
        private final int maxFilesPerChangeset;
        private final Path path;
        private final String repoName;
        private final ScmType repoType;
        private final String defaultBranch;


        public Context(WaybackSpec wbSpec, boolean repoCaseSensitive, int maxFilesPerChangeset, Path path, String repoName, ScmType repoType, String defaultBranch) {
            this.wbSpec = wbSpec;
            this.repoCaseSensitive = repoCaseSensitive;
            this.maxFilesPerChangeset = maxFilesPerChangeset;
            this.path = path;
            this.repoName = repoName;
            this.repoType = repoType;
            this.defaultBranch = defaultBranch;
        }

        public WaybackSpec getWbSpec() {
            return wbSpec;
        }

        public boolean isRepoCaseSensitive() {
            return repoCaseSensitive;
        }

        public int getMaxFilesPerChangeset() {
            return maxFilesPerChangeset;
        }

        public Path getPath() {
            return path;
        }

        public String getRepoName() {
            return repoName;
        }

        /**
         * Returns the ScmType's id string rather than the enum value.
         */
        public String getRepoType() {
            return repoType.id;
        }

        public String getDefaultBranch() {
            return defaultBranch;
        }
    }
}
