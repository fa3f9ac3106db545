/*
 * View wrapper for one revision of a review item, seen by the current user. Comment counts and the
 * unread count are computed on first request and cached. For patch sources it resolves, and
 * caches, the revision and source that the patch is anchored to. getChangeSetId uses the
 * revision's "changeset" detail when present and otherwise asks the source.
 */
package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchRevision;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.util.StringUtil;

public class FRXRevisionDO {
    private final User currentUser;
    private final FRXRevision frxRevision;
    private final Principal currentPrincipal;

    private boolean newSinceLastComplete;
    /**
     * Null means not computed yet; each count is computed once and then reused.
     */
    private Integer commentCount = null;
    private Integer unreadCommentCount = null;
    private ContentManager contentManager;
    private Source source;
    private CrucibleRevision anchoredRevision;
    private Source anchorSource;

    public FRXRevisionDO(FRXRevision frxRevision, User currentUser, Principal currentPrincipal, boolean newSinceLastComplete, ContentManager contentManager, Source source) {
        this.frxRevision = frxRevision;
        this.currentUser = currentUser;
        this.currentPrincipal = currentPrincipal;
        this.newSinceLastComplete = newSinceLastComplete;
        this.contentManager = contentManager;
        this.source = source;
    }

    public Integer getId() {
        return frxRevision.getId();
    }

    public CrucibleRevision getCrucibleRevision() {
        return frxRevision.getRevision();
    }

    public int getCommentCount() {
        if (commentCount == null) {
            commentCount = frxRevision.getCommentCount();
        }
        return commentCount;
    }

    public int getUnreadCommentCount() {
        if (unreadCommentCount == null) {
            // Users who cannot comment always see 0 unread. Otherwise unread is total minus read:
            // 7 comments with 5 read gives 2.
            if (!frxRevision.getFrx().getReview().checkUserCanComment(currentUser)) {
                unreadCommentCount = 0;
            } else {
                int readCommentCount = frxRevision.getReadInlineCommentCount(currentUser);
                unreadCommentCount = getCommentCount() - readCommentCount;
            }
        }
        return unreadCommentCount;
    }

    public boolean isNewSinceLastComplete() {
        return newSinceLastComplete;
    }

    public boolean isAnchored() throws Exception {
        return getAnchoredRevision() != null;
    }

    public CrucibleRevision getAnchoredRevision() throws Exception {
        // Resolved only when an anchored source name exists. While the result is null, each call
        // tries again.
        if (!StringUtil.nullOrEmpty(getAnchoredSourceName()) && anchoredRevision == null) {
            if (!isPatch()) {   // Never gets triggered because getAnchoredSourceName() checks isPatch().
                throw new IllegalArgumentException("Only patch revisions can be anchored. " + source.getName() + " is not a patch source.");
            }
            PatchRevision patchRevision = PatchRevision.fromCrucibleRevision(getCrucibleRevision());
            // isFrom from the patch revision tells the source which side of the patch to anchor.
            anchoredRevision = ((PatchSource) source).getRevisionAnchor(contentManager, frxRevision.getRevision(), patchRevision.isFrom, getAnchorSource());
        }
        return anchoredRevision;
    }

    public boolean isPatch() {
        return source instanceof PatchSource;
    }

    public String getAnchoredSourceName() {
        // Non-patch sources have no anchor name, which leaves getAnchoredRevision null and
        // isAnchored false.
        if (!isPatch()) return null;
        return ((PatchSource) source).getAnchoredSourceName(frxRevision.getRevision());
    }

    private Source getAnchorSource() {
        if (!StringUtil.nullOrEmpty(getAnchoredSourceName()) && anchorSource == null) {
            anchorSource = contentManager.getSource(getAnchoredSourceName(), currentPrincipal);
        }
        return anchorSource;
    }

    public String getChangeSetId() throws Exception {
        // Patches use their anchored revision, which may be null, in which case the detail lookup
        // is skipped.
        CrucibleRevision fr = !isPatch() ? getCrucibleRevision() : getAnchoredRevision();
        String csid = fr == null ? null : fr.getDetail("changeset");
        if (csid != null)
            return csid;

        try {
            // A patch with a resolved anchor source is asked through that source; otherwise this
            // item's own source is used. An unavailable source yields null.
            Source s = isPatch() && getAnchorSource() != null ? getAnchorSource() : source;
            return s.isAvailable() ? s.getChangeSetId(fr) : null;
        } catch (Exception e) {
            return null;    // any lookup failure means no changeset id
        }
    }
}
