/*
 * Pages through the changesets of a repository path and marks which file revisions the review
 * already holds. The setters pass each bound to the wrapped FisheyeChangelogExplorer, which turns
 * them into search parameters, and keep the ids here for building the paging cursors. computeData
 * must run after the setters: it fetches one page from the repository's revision cache, filtered
 * by committer, and builds the ChangeSetDO list. The getters return what the last computeData call
 * produced; before any call the page and cursors are null.
 */
package com.atlassian.crucible.explorers;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.fisheye.cache.RecentChangesParams2;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ChangelogExplorer of a repository indexed by this program. It pages through the changesets of
 * a path within the bounds of a FisheyeChangelogExplorer and marks which listed revisions
 * already belong to the review.
 */
public class RepositoryChangelogExplorer implements ChangelogExplorer {
    private final RepositorySource source;
    private final FisheyeChangelogExplorer explorer;
    private final Review review;
    /**
     * Null means no committer filter; otherwise each name is added to the search as an any-of
     * committer.
     */
    private List<String> committers;
    private String fromId;
    private String toId;
    /**
     * Null until computeData runs; replaced by each call.
     */
    private List<ChangeSetDO> csets;
    private String nextInFuture;
    /**
     * Set to true only by an empty page, where the cursors point back at the bounds themselves.
     */
    private boolean nextInFutureIsInc = false;
    private String nextInPast;
    private boolean nextInPastIsInc = false;

    /**
     * @param committerUserMappingManager not consulted here: the committers set are already the
     *                                    repository's committer names
     */
    public RepositoryChangelogExplorer(RepositorySource source, FisheyeChangelogExplorer explorer, Review review,
                                       CommitterUserMappingManager committerUserMappingManager) {
        this.source = source;
        this.explorer = explorer;
        this.review = review;
    }

    public void setCommitters(List<String> committers) {
        this.committers = committers;
    }

    public void setFromChangeSetId(String fromId) {
        explorer.setFromChangeSetId(fromId);
        this.fromId = fromId;
    }

    /**
     * The inclusive flag is only forwarded to the wrapped explorer and not kept here.
     */
    public void setFromChangeSetIdInc(boolean inc) {
        explorer.setFromChangeSetIdInc(inc);
    }

    public void setToChangeSetId(String toId) {
        explorer.setToChangeSetId(toId);
        this.toId = toId;
    }

    public void setToChangeSetIdInc(boolean inc) {
        explorer.setToChangeSetIdInc(inc);
    }

    /**
     * Lists up to perPage changesets, newest first. One more is searched for to tell whether the
     * changelog goes on in the direction of the search; the other direction goes on when the
     * search started from a bound. Both cursors are exclusive; on an empty page they point back
     * at the bounds, inclusive.
     */
    public void computeData(int perPage) throws DbException {
        RecentChangesParams2 params = explorer.generateParams();
        // One extra is asked for to detect a further page: with perPage 20, a 21st result sets
        // more and is dropped.
        params.setMaxReturn(perPage + 1);
        if (committers != null) {
            for (String committer : committers) {
                params.addAnyCommiter(committer);
            }
        }
        List<ChangeSet> found = new ArrayList<ChangeSet>(source.getRepoEngine().getRevisionCache().findRecentChangeSets(params));
        boolean towardsFuture = params.isTowardsFuture();
        boolean more = found.size() > perPage;
        if (more) {
            found = found.subList(0, perPage);
        }
        // Towards the future the search returns the oldest first, so reversing keeps every page
        // newest first.
        if (towardsFuture) {
            Collections.reverse(found);
        }

        Map<RevInfoKey, CrucibleRevision> existingRevisions = new HashMap<RevInfoKey, CrucibleRevision>();
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            // Index 0 of each file's revisions is skipped; the from revision counts only when the
            // file is not shown as a diff.
            for (int i = 1; i < frx.getCrucibleRevisions().size(); i++) {
                existingRevisions.put(frx.getCrucibleRevisions().get(i).getRevInfoKey(), frx.getCrucibleRevisions().get(i));
            }
            if (!Boolean.TRUE.equals(frx.getShowAsDiff()) && frx.getFromRevision() != null) {
                existingRevisions.put(frx.getFromRevision().getRevInfoKey(), frx.getFromRevision());
            }
        }

        csets = new ArrayList<ChangeSetDO>(found.size());
        for (ChangeSet cs : found) {
            List<ChangeSetItemDO> items = new ArrayList<ChangeSetItemDO>();
            for (FileRevision fr : cs.getFileRevisions()) {
                CrucibleRevision cruRev = existingRevisions.get(fr.getRevInfoKey());
                // A file revision found in the map is marked as already in the review; otherwise
                // the item has a null revision and is unmarked.
                items.add(new ChangeSetItemDO(cruRev, cruRev != null));
            }
            // The metadata-only test comes first, so a changeset that is entirely metadata is ALL,
            // never SOME.
            ChangeSetDO.MetadataChange metadataChange = cs.isMetadataOnlyChange() ? ChangeSetDO.MetadataChange.ALL
                    : cs.isPartialMetadataChange() ? ChangeSetDO.MetadataChange.SOME : ChangeSetDO.MetadataChange.NONE;
            csets.add(new ChangeSetDO(items, cs.getRevisionInfosCount(), cs.getId(), cs.getAuthor(), cs.getComment(),
                                      cs.getDateValue(), metadataChange, isFisheyeExplorer(), source, review));
        }

        // Cleared first so cursors from an earlier page cannot survive into this one.
        nextInFuture = null;
        nextInPast = null;
        if (csets.isEmpty()) {
            nextInFuture = toId;
            nextInFutureIsInc = true;
            nextInPast = fromId;
            nextInPastIsInc = true;
        } else {
            // Searching towards the past from toId, newer changesets exist past that bound, and
            // older ones exist only if the extra result came back; towards the future the roles
            // swap.
            boolean newerExist = towardsFuture ? more : toId != null;
            boolean olderExist = towardsFuture ? fromId != null : more;
            if (newerExist) {
                nextInFuture = csets.get(0).getId();
            }
            if (olderExist) {
                nextInPast = csets.get(csets.size() - 1).getId();
            }
        }
    }

    public List<ChangeSetDO> getChangesets() throws DbException {
        return csets;
    }

    public String getNextInPast() {
        return nextInPast;
    }

    public String getNextInFuture() {
        return nextInFuture;
    }

    public boolean isNextInFutureIsInc() {
        return nextInFutureIsInc;
    }

    public boolean isNextInPastIsInc() {
        return nextInPastIsInc;
    }

    /**
     * Always true for a repository indexed by this program.
     */
    public boolean isFisheyeExplorer() {
        return true;
    }
}
