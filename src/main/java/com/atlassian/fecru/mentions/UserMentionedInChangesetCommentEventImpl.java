/*
 * A mention in a comment on a changeset, adding the comment's PermId, the changeset id and the
 * repository name to the shared mention fields. accept routes the event to
 * visitUserMentionedInChangesetComment, so a UserMentionedEventVisitor handles each kind of
 * mention in its own method, without instanceof checks, and returns a result of its chosen type T.
 */
package com.atlassian.fecru.mentions;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fisheye.event.UserMentionedEventVisitor;
import com.atlassian.fisheye.event.UserMentionedInChangesetCommentEvent;

public class UserMentionedInChangesetCommentEventImpl extends UserMentionedEventImpl implements UserMentionedInChangesetCommentEvent {
    private final PermId<CsCommentData> commentId;
    private final String changeSetId;
    private final String repositoryName;

    public UserMentionedInChangesetCommentEventImpl(String mentionedUserName, UserData actioner, String url,
            PermId<CsCommentData> commentId, String changeSetId, String repositoryName) {
        super(mentionedUserName, actioner, url);
        this.commentId = commentId;
        this.changeSetId = changeSetId;
        this.repositoryName = repositoryName;
    }

    public PermId<CsCommentData> getCommentId() {
        return commentId;
    }

    public String getChangeSetId() {
        return changeSetId;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * The visitor's method is chosen by this class, and its return value is passed straight back
     * to the caller.
     */
    public <T> T accept(UserMentionedEventVisitor<T> visitor) {
        return visitor.visitUserMentionedInChangesetComment(this);
    }
}
