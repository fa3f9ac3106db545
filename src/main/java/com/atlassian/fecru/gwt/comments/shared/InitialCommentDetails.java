package com.atlassian.fecru.gwt.comments.shared;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.List;

/**
 * What the comment widget of a changeset starts with: whether the user may see and add
 * comments, the top-level comments, and the number of comments in all.
 */
public class InitialCommentDetails implements IsSerializable {
    private boolean canSee;
    private boolean canAdd;
    private List<CommentGO> comments;
    private int numberOfComments;

    /**
     * For GWT serialization.
     */
    public InitialCommentDetails() {
    }

    public InitialCommentDetails(boolean canSee, boolean canAdd, List<CommentGO> comments, int numberOfComments) {
        this.canSee = canSee;
        this.canAdd = canAdd;
        this.comments = comments;
        this.numberOfComments = numberOfComments;
    }

    public boolean isCanSee() {
        return canSee;
    }

    public boolean isCanAdd() {
        return canAdd;
    }

    public List<CommentGO> getComments() {
        return comments;
    }

    public int getNumberOfComments() {
        return numberOfComments;
    }

}
