/*
 * Holds the values shared by every changeset comment event, all fixed at construction. Unlike the
 * review events it has no review id, only the repository and changeset that the comment sits on,
 * plus the comment's id.
 */
package com.atlassian.crucible.event.cscomment;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * Base of the changeset comment events: the actioner, the changeset and the comment's perma id.
 */
public class CsCommentEventImpl implements CsCommentEvent {
    private final UserData actioner;
    private final String repositoryName;
    private final String changeSetId;
    private final PermId<CsCommentData> commentId;

    public CsCommentEventImpl(UserData actioner, String repositoryName, String changeSetId, String permId) {
        this.actioner = actioner;
        this.repositoryName = repositoryName;
        this.changeSetId = changeSetId;
        // The comment's perma id arrives as a plain string and is wrapped here once, so
        // getCommentId returns the same typed id on every call.
        this.commentId = new PermId<CsCommentData>(permId);
    }

    public UserData getActioner() {
        return actioner;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    public PermId<CsCommentData> getCommentId() {
        return commentId;
    }
}
