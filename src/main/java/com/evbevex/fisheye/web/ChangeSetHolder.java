package com.evbevex.fisheye.web;

import com.atlassian.crucible.explorers.ChangeSetPair;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.BaseActivityItem;
import com.atlassian.fisheye.model.ChangesetComment;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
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

/**
 * Class adds to module info about fisheye (for example - permaId)
 */
public class ChangeSetHolder extends BaseActivityItem {

    // Showing only two branches for collapsed view of changesets
    private static final int MAX_BRANCH_TO_DISPLAY = 2;

    public static final String TYPE = "changeset";
    /**
     * Unanchored, so it matches a perm id such as "//example/12345" anywhere in a string: two
     * slashes, a slash-free segment, a slash, and another slash-free segment.
     */
    public static final String PERMID_RX = "//[^/]+/[^/]+";

    private ChangeSet changeset;
    private List<ChangeSet> children;
    private List<ChangeSet> parents;
    private Set<String> sortedBranches;

    private Context context;
    private final boolean supportsBranchFilter;
    private final String key;

    private List<ChangesetComment> comments = new ArrayList<ChangesetComment>();
    private boolean isOnlyComment = false;
    private final String actor;
    private final String actorDisplayName;

    /**
     * A null first argument sorts after any holder. Otherwise ordering is delegated to ChangeSet's
     * comparator on the wrapped changesets.
     */
    public static final Comparator<ChangeSetHolder> COMPARE_TOWARDS_FUTURE = new Comparator<ChangeSetHolder>() {
        public int compare(final ChangeSetHolder cs1, final ChangeSetHolder cs2) {
            if (cs1 == null) {
                return cs2 == null ? 0 : 1;
            }
            return ChangeSet.COMPARE_TOWARDS_FUTURE.compare(cs1.changeset, cs2.changeset);
        }
    };

    public static final Comparator<ChangeSetHolder> COMPARE_TOWARDS_PAST = new Comparator<ChangeSetHolder>() {
        public int compare(final ChangeSetHolder cs1, final ChangeSetHolder cs2) {
            if (cs1 == null) {
                return cs2 == null ? 0 : 1;
            }
            return ChangeSet.COMPARE_TOWARDS_PAST.compare(cs1.changeset, cs2.changeset);
        }
    };

    public static Comparator<ChangeSetHolder> getChangesetComparator(boolean isTowardsFuture) {
        return isTowardsFuture ? COMPARE_TOWARDS_FUTURE : COMPARE_TOWARDS_PAST;
    }

    /**
     * Constructor for given changeSet including fisheye specific data (for example -
     * information about repository, parents, children, etc)
     *
     * @param changeSet                  - changeset to display
     * @param context                    - information about repository
     * @param supportsBranchFilter       - true if this changeset support branch filter
     * @param committerUserMappingManager - used to map the changeset author to a user
     */
    public ChangeSetHolder(ChangeSet changeSet, Context context, boolean supportsBranchFilter,
                           CommitterUserMappingManager committerUserMappingManager) {
        this.changeset = changeSet;
        this.context = context;
        this.supportsBranchFilter = supportsBranchFilter;
        // Computed once here, e.g. id "12345" in repository "example" gives
        // "changeset:12345:example".
        this.key = createOpaqueId(changeSet.getId(), context);
        // When the committer maps to no user, both actor fields fall back to the raw author
        // string.
        User user = committerUserMappingManager.getUserForCommitter(changeSet.getRepName(), changeSet.getAuthor());
        this.actor = user == null ? changeSet.getAuthor() : user.getUsername();
        this.actorDisplayName = user == null ? changeSet.getAuthor() : user.getDisplayName();
    }

    /**
     * @return true if this changeset support branch filter
     */
    public boolean isSupportsBranchFilter() {
        return supportsBranchFilter;
    }

    /**
     * @return - id of change set (for example, changeset=12345 and repname=example then result will be:
     *         "//example/12345")
     */
    public String getPermId() {
        return ChangeSetPair.newInstance(context.getRepoName(), changeset.getId()).toString();
    }

    /**
     * @return - current changeset
     */
    public ChangeSet getChangeset() {
        return changeset;
    }


    /**
     * @return - information about repository
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return - number of parents (from information about repository)
     */
    public int getParentCount() {
        return changeset.getParents().size();
    }

    /**
     * @return - list of parents or empty list if there are no parent change set
     */
    public Iterable<ChangeSet> getParents() {
        // Loaded once and kept. If the repository could not be reached, the empty result is cached
        // too and not retried for this holder.
        if (parents == null) {
            parents = getChangesetsFromIds(changeset.getParents());
        }

        return parents;
    }

    /**
     * @return - number of children of this change set
     */
    public int getChildCount() {
        return changeset.getChildren().size();
    }

    /**
     * @return - list of children or empty list if there are no children change set
     */
    public Iterable<ChangeSet> getChildren() {
        if (children == null) {
            children = getChangesetsFromIds(changeset.getChildren());
        }

        return children;
    }

    /**
     * Resolves ids through the revision cache of this changeset's repository, keeping input order.
     * Ids the cache does not know are logged and skipped, so the list can be shorter than
     * getParentCount() or getChildCount().
     */
    private List<ChangeSet> getChangesetsFromIds(Iterable<String> changesetIds) {
        List<ChangeSet> changeSetHolders = Lists.newArrayList();

        RepositoryHandle rep = AppConfig.getsConfig().getRepositoryManager().getRepository(changeset.getRepName());

        RevisionCache revisionCache;
        try {
            RepositoryEngine eng = rep.acquireEngine();
            revisionCache = eng.getRevisionCache();

        } catch (RepositoryHandle.StateException e) {
            // Any repository state failure yields an empty list rather than an exception.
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

    /**
     * @return - number of tags
     */
    public int getTagCount() {
        return changeset.getTags().size();
    }

    /**
     * @return - list of tags
     */
    public Iterable<String> getSortedTags() {
        // Rebuilt on every call in natural order with blank names dropped, so getTagCount() can be
        // larger than the number of tags returned.
        Set<String> sortedTags = new TreeSet<String>();
        addNonNull(changeset.getTags(), sortedTags);
        return sortedTags;
    }

    public int getBranchCount() {
        return changeset.getBranches().size();
    }

    public Iterable<String> getSortedBranches() {

        if (sortedBranches == null) {
            // The default branch is always ordered first and the rest follow natural String order.
            // Nulls never reach this comparator because addNonNull skips them.
            sortedBranches = new TreeSet<String>(new Comparator<String>() {
                @Override
                public int compare(String branch1, String branch2) {
                    if (branch1 == null || branch2 == null) {
                        throw new NullPointerException("Branch is not allowed to be null");
                    }

                    // If either of the branches being compared are the default branch
                    // we force it to the front of the list
                    if (branch1.equals(getContext().getDefaultBranch())) return -1;
                    if (branch2.equals(getContext().getDefaultBranch())) return 1;
                    return branch1.compareTo(branch2);
                }
            });
            // Blank names are filtered out, while getBranchCount() counts the raw list.
            addNonNull(changeset.getBranches(), sortedBranches);
        }
        return sortedBranches;
    }

    /**
     * Returns the set of branches that are relevant to this change set.
     * When there are more than three branches, only the first two sorted branches
     * (default branch first) are returned.
     */
    public Iterable<String> getRelevantBranches() {
        List<String> relevantBranches = Lists.newArrayList(getSortedBranches());

        // The list is cut only above three entries. Three branches are all shown, but four are cut
        // to the first two, leaving two to be reported by getNonRelevantBranchCount().
        if (relevantBranches.size() > MAX_BRANCH_TO_DISPLAY + 1) {
            relevantBranches = relevantBranches.subList(0, MAX_BRANCH_TO_DISPLAY);
        }
        return relevantBranches;
    }

    /**
     * Returns the most relevant branch for this change set, or null if it has no branches.
     */
    public String getMostRelevantBranch() {
        // The first sorted branch, which is the default branch whenever the changeset is on it.
        return getSortedBranches().iterator().hasNext() ? getSortedBranches().iterator().next() : null;
    }


    /**
     * Returns the number of branches that aren't displayed for this change set
     * for further investigation.
     *
     * @return The number of branches that aren't displayed for this change set
     */
    public int getNonRelevantBranchCount() {
        // Mirrors the cut in getRelevantBranches() on the same filtered list. For example, 5
        // branches gives 5 - 2 = 3, and 3 or fewer gives 0.
        int totalBranchCount = Lists.newArrayList(getSortedBranches()).size();
        if (totalBranchCount > MAX_BRANCH_TO_DISPLAY + 1) {
            return totalBranchCount - MAX_BRANCH_TO_DISPLAY;
        }
        return 0;
    }

    /**
     * Skips null, empty and whitespace-only names.
     */
    private void addNonNull(Iterable<String> keys, Collection<String> set) {
        for (String key : keys) {
            if (!StringUtils.isBlank(key)) {
                set.add(key);
            }
        }
    }


    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getDate()).append('\t');
        sb.append(context == null ? null : context.getRepoName()).append(" - ").append(changeset == null ? null : changeset.getId());
        sb.append(": ").append(comments.size()).append(" comment(s) ");
        for (ChangesetComment c : comments) {
            sb.append(" [").append(c.toString()).append("]");
        }
        return sb.toString();
    }

    public Date getDate() {

        // A comment-only item is dated by its first comment. It falls back to the changeset date
        // when no comments are set.
        if (isOnlyComment) {
            if (!comments.isEmpty()) {
                return comments.get(0).getCreateDate();
            }
        }

        return changeset.getDateValue();
    }

    public String getType() {
        return isOnlyComment ? "changeset-comment" : TYPE;
    }

    public String getOpaqueId() {
        return key;
    }

    public String getUserDisplayName() {
        // Returns the raw committer string, not the mapped getActorDisplayName().
        return changeset.getAuthor();
    }

    private static String createOpaqueId(String csid, Context context) {
        return TYPE + ":" + csid + ":" + context.getRepoName();
    }

    public boolean getHasComments() {
        return !comments.isEmpty();
    }

    public int getNumComments() {
        return comments.size();
    }

    public String getFirstChangesetCommentId() {
        if (comments.isEmpty()) {
            return null;
        }
        return String.valueOf(comments.get(0).getId());
    }

    public List<ChangesetComment> getComments() {
        return comments;
    }

    /**
     * Stores the given list itself, and getComments() returns that same list.
     */
    public void setComments(List<ChangesetComment> comments) {
        this.comments = comments;
    }

    /**
     * Requires at least one comment; an empty list throws IndexOutOfBoundsException.
     */
    public ChangesetComment getComment() {
        return comments.get(0);
    }

    /**
     * Immutable per-repository view settings shared by the holders of one listing.
     */
    public static class Context {
        private final WaybackSpec wbSpec;
        private final boolean repoCaseSensitive;
        private final int maxFilesPerChangeset;
        private final Path path;
        private final String repoName;
        private final ScmType repoType;

        public String getDefaultBranch() {
            return defaultBranch;
        }

        private final String defaultBranch;

        public Context(WaybackSpec wbSpec, boolean repoCaseSensitive, int maxFilesPerChangeset, Path path, String repoName, ScmType scmType, String defaultBranch) {
            this.wbSpec = wbSpec;
            this.repoCaseSensitive = repoCaseSensitive;
            this.maxFilesPerChangeset = maxFilesPerChangeset;
            this.path = path;
            this.repoName = repoName;
            this.repoType = scmType;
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

        public String getRepoType() {
            // repoType must be non-null here.
            return repoType.id;
        }
    }

    public String getActor() {
        return actor;
    }

    public String getActorDisplayName() {
        return actorDisplayName;
    }
}
