/*
 * Creates or edits a comment on a file revision, either on the whole revision or on line ranges.
 * The frx id setter and the from and to revision setters each call updateFrx, so the FRXDO view
 * gets whichever revisions were set in any binding order once frx is known. execute reuses
 * makeComment to build the comment. With no line ranges, it attaches the comment to the whole
 * revision; otherwise it maps each revision to its range and creates an inline comment, then
 * remaps the view's inline comments. After commit, emitCommentEvent announces the creation or
 * update.
 */
package com.atlassian.crucible.actions.comment;

import com.atlassian.crucible.actions.AjaxResponse;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.FRXRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.managers.FRXCommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FRXRevisionManager;
import com.evbevex.crucible.model.managers.InlineCommentManager;
import com.evbevex.crucible.model.managers.UnreadManager;
import com.evbevex.crucible.util.LineRangeUtil;
import com.evbevex.crucible.view.FRXCommentDO;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.crucible.view.InlineCommentDetailDO;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class FRXCommentAjaxAction extends BaseCommentAction implements AjaxResponse {
    private String toLineRange;
    private String fromLineRange;

    private FileRevisionExtraInfo frx;
    private FRXRevision toFrxRevision;
    private FRXRevision fromFrxRevision;
    private Comment comment;
    private FRXDO frxDO;
    private FRXComment wholeRev;

    @Autowired
    private UnreadManager unreadManager;
    
    /**
     * If the revision setters ran first, this call applies both of them now.
     */
    public void setFrxId(Integer frxId) {
        this.frx = FRXManager.getById(frxId);
        updateFrx();
    }

    public void setFromFrxRevisionId(Integer id) {
        this.fromFrxRevision = FRXRevisionManager.getById(id);
        updateFrx();
    }

    public void setToFrxRevisionId(Integer id) {
        this.toFrxRevision = FRXRevisionManager.getById(id);
        updateFrx();
    }

    private void updateFrx() {
        try {
            // getFrxDO builds the view lazily, so the first call after frx is known creates it.
            if (frx != null && getFrxDO() != null) {
                if (fromFrxRevision != null) {
                    frxDO.setFromFrxRevision(fromFrxRevision);
                }
                if (toFrxRevision != null) {
                    frxDO.setToFrxRevision(toFrxRevision);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so parameter binding continues.
            Logs.APP_LOG.error("problem updating FRX", e);
        }
    }

    public void setToLineRange(String toLineRange) {
        this.toLineRange = LineRangeUtil.filterLineString(toLineRange);
    }

    public void setFromLineRange(String fromLineRange) {
        this.fromLineRange = LineRangeUtil.filterLineString(fromLineRange);
    }

    public FRXDO getFrxDO() {
        if (frxDO == null) {
            // Built once and then reused, so revision updates and the inline remapping all work on
            // the same view.
            frxDO = makeFRXDO(frx, false);
        }
        return frxDO;
    }

    public InlineCommentDetailDO getIcDO() throws Exception {
        return getFrxDO().getIcDOFromComment(comment);
    }

    public Integer getFrxId() {
        return frx.getId();
    }

    public int getCommentCountDelta() {
        // Gives 1 only when the comment is now published and is either new or a former draft;
        // editing a published comment or saving a draft gives 0.
        return (!comment.isDraft() && (newComment || wasDraft)) ? 1 : 0;
    }

    public boolean isWhole() {
        // wholeRev is set only by createFrxComment, so this is true only for whole-revision
        // comments.
        return wholeRev != null;
    }

    public FRXCommentDO getWholeRevisionComment() {
        return new FRXCommentDO(unreadManager, getCurrentUser(), getPrincipal(), wholeRev);
    }

    public Comment getComment() {
        return comment;
    }

    public String execute() {
        try {
            beginTx();
            if (!isAllowed()) {
                setErrorMsg("Sorry, you're not authorized to add a comment to this review now.");
                return ERROR;
            }
            comment = makeComment();

            if (comment == null) {
                return ERROR;
            }

            // Both ranges empty means the comment applies to the whole revision.
            boolean isFrxComment = StringUtil.nullOrEmpty(toLineRange) && StringUtil.nullOrEmpty(fromLineRange);

            if (isFrxComment) {
                createFrxComment();
            } else {
                // A to-range needs its to-revision; the check comes after makeComment, so the
                // error path relies on rollback.
                if (!StringUtil.nullOrEmpty(toLineRange) && toFrxRevision == null) {
                    setErrorMsg("FRX Revision cannot be null if a line range is specified");
                    return ERROR;
                }
                createInlineComment();

                // Refreshes the view so its inline comments include the new one.
                getFrxDO().mapInlineComments();
            }
            commitTx();
            // Announced after commit, so only saved comments are announced.
            emitCommentEvent(comment);
            return SUCCESS;
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    private void createFrxComment() {
        wholeRev = FRXCommentManager.createAndAddFrxComment(comment, frx);
    }

    private void createInlineComment() {
        Map<FRXRevision, String> revisionLineRanges = new HashMap<FRXRevision, String>();
        if (toFrxRevision != null) {
            revisionLineRanges.put(toFrxRevision, toLineRange);
        }
        // The from revision is added only when it differs from the to revision, so the to range is
        // not overwritten by the from range.
        if (fromFrxRevision != null && !fromFrxRevision.equals(toFrxRevision)) {
            revisionLineRanges.put(fromFrxRevision, fromLineRange);
        }
        InlineCommentManager.createInlineComment(frx, comment, revisionLineRanges);
    }
}
