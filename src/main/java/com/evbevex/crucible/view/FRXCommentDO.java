package com.evbevex.crucible.view;

import com.atlassian.fecru.user.User;
import com.evbevex.crucible.model.FRXComment;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.UnreadManager;

/**
 * A discussion on a whole review file, as the file's view shows it.
 */
public class FRXCommentDO extends CommentDO {
    private final FRXComment frxComment;

    public FRXCommentDO(UnreadManager unreadManager, User currentUser, Principal principal, FRXComment frxComment) {
        super(unreadManager, frxComment.getComment(), currentUser, principal);
        this.frxComment = frxComment;
    }

    public FRXComment getFrxComment() {
        return frxComment;
    }

    /**
     * @return the id of the review file commented on
     */
    public Integer getFrxId() {
        return frxComment.getFrx() == null ? null : frxComment.getFrx().getId();
    }
}
