/*
 * A mention made in a comment on a changeset, identified by the comment's id together with the
 * changeset id and repository name.
 */
package com.atlassian.fisheye.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CsCommentData;

public interface UserMentionedInChangesetCommentEvent extends UserMentionedEvent {
    PermId<CsCommentData> getCommentId();

    String getChangeSetId();

    String getRepositoryName();
}
