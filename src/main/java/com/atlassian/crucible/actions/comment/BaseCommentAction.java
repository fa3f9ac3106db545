/*
 * Shared base for comment Ajax actions. It binds the comment text, the draft and defect flags and
 * the target comment id, and turns them into a new or edited Comment in makeComment. Failures go
 * through setErrorMsg, which also sets worked, and makeComment then returns null. makeComment
 * records newComment, wasDraft and the old text, which emitCommentEvent reads to choose between a
 * creation and an update announcement, so makeComment must run first. getRootFrxId finds the file
 * revision that a comment or its root comment is attached to, and the count and frx id getters
 * return neutral values that subclasses override.
 */
package com.atlassian.crucible.actions.comment;

import com.atlassian.crucible.actions.AjaxResponse;
import com.atlassian.crucible.actions.ReviewBaseAction;
import com.atlassian.crucible.configuration.metrics.MetricsConfig;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.InlineComment;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.fisheye.util.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;

public class BaseCommentAction extends ReviewBaseAction implements AjaxResponse {
    protected String newText;
    protected boolean draft = false;
    protected boolean defect = false;
    /**
     * Starts empty so getErrorMsg returns "" rather than null when nothing failed.
     */
    private String errorMsg = "";
    private Integer commentId;

    protected boolean newComment = false;
    protected boolean wasDraft;
    private boolean worked = true;
    private String oldCommentText;

    @Autowired
    protected CommentManager commentManager;

    public String getPayload() {
        return "Not Used";
    }

    public String getNewText() {
        return newText;
    }

    public void setNewText(String newText) {
        // Trimmed so that whitespace-only text counts as empty in makeComment.
        this.newText = newText.trim();
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setDefect(String[] defect){
        // Only the first submitted value is read; Boolean.valueOf gives true only for "true" in
        // any letter case.
        this.defect = Boolean.valueOf(defect[0]);
    }

    public boolean isWorked() {
        return worked;
    }

    public boolean isAllowed() {
        return isCommentingAllowed();
    }

    protected void setWorked(boolean worked) {
        this.worked = worked;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    protected void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        // A non-empty message marks the request as failed; a null or empty one marks it as worked.
        worked = StringUtil.nullOrEmpty(errorMsg);
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    protected Integer getCommentId() {
        return commentId;
    }

    protected Comment makeComment() {
        if (StringUtil.nullOrEmpty(newText)) {
            setErrorMsg("Your comment wasn't added because no text was provided.");
            return null;
        }

        newComment = false;
        Comment comment;
        // A null id or -1 both mean that a new comment is created for the current user.
        if (commentId == null || commentId == -1) {
            comment = commentManager.createComment(newText, getReview(), getCurrentUser());
            newComment = true;
        } else {
            comment = commentManager.getById(commentId);
        }
        if (comment == null) {
            if (newComment) {
                setErrorMsg("There was a problem creating a new comment.");
            } else {
                setErrorMsg("There was a problem getting the comment to edit - commentId=" + commentId + ".");
            }
            return null;
        }
        if (!newComment) {
            // Only the author may edit; otherwise the comment is returned untouched and an error
            // is set.
            if (!comment.getUser().equals(getCurrentUser())) {
                setErrorMsg("This comment is not yours.");
                return null;
            }
            // The old text and draft state are captured before being overwritten, so
            // emitCommentEvent can report them.
            oldCommentText = comment.getMessage();
            wasDraft = comment.isDraft();
            // Nothing is logged while the result stays a draft; logging happens only when the
            // comment is published.
            if (!draft) {
                if (wasDraft) {
                    // publishing draft - log it as created
                    LogManager.logCommentAdded(getReview(), comment);
                } else {
                    // comment is not draft and was not draft - log it as changed
                    LogManager.logCommentChanged(getReview(), comment, newText);
                }
            }
            comment.setMessage(newText);
            comment.setUpdatedDateTime(System.currentTimeMillis());
        } else {
            if (!draft) {
                LogManager.logCommentAdded(getReview(), comment);
            }
        }
        // Applies to both paths: an edited comment is un-deleted and takes the requested draft and
        // defect state.
        comment.setDeleted(false);
        comment.setDraft(draft);
        comment.setDefectRaised(defect);
        // Metric fields are attached only to defects, and only when the metrics config exists and
        // is valid; a non-defect comment loses any fields it had.
        if (defect) {
            MetricsConfig mc = getMetricsConfig();
            if (mc != null && mc.isValid()) {
                addFields(comment, mc.getCommentFields());
            }
        } else {
            comment.clearFields();
        }
        return comment;
    }

    protected void emitCommentEvent(Comment comment) {
        // Relies on the flags left by makeComment in the same request.
        if (newComment) {
            commentManager.announceCommentCreation(comment);
        } else {
            commentManager.announceCommentUpdate(comment, oldCommentText, wasDraft);
        }
    }

    /**
     * @return returns a frxId if the comment belongs to an frx or if its root comment belongs to an frx
     */
    public Integer getRootFrxId(Comment comment) {
        // Looks for a file-level attachment before an inline one, first on the comment itself and
        // then on its root. For example, a reply whose root is an inline comment on frx 7 returns
        // 7; only one level of root is checked, and null is returned when neither has an
        // attachment.
        FRXComment frxComment = commentManager.findFrxComment(comment);
        InlineComment inlineComment = commentManager.findInlineComment(comment);
        if (frxComment != null) {
            return (frxComment.getFrx().getId());
        } else if (inlineComment != null) {
            return (inlineComment.getFrx().getId());
        }

        Comment root = comment.getRootComment();

        if (root != null) {
            frxComment = commentManager.findFrxComment(root);
            inlineComment = commentManager.findInlineComment(root);
            if (frxComment != null) {
                return (frxComment.getFrx().getId());
            } else if (inlineComment != null) {
                return (inlineComment.getFrx().getId());
            }
        }
        return null;
    }

    /**
     * Only needs to be overridden by Ajax actions that provide the client-side page with the number of comments added.
     */
    public int getCommentCountDelta() {
        // Neutral default: the base action reports no change in the page's comment count.
        return 0;
    }

    public int getUnreadCommentCountDelta() {
        return 0;
    }

    public Integer getFrxId() {
        // No revision by default; subclasses return the one they touched.
        return null;
    }
}
