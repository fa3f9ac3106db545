package com.atlassian.crucible.event.cscomment;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CsCommentData;
import com.atlassian.crucible.spi.data.UserData;

/**
 * An event about one comment on a changeset.
 */
public interface CsCommentEvent {
    UserData getActioner();

    String getRepositoryName();

    String getChangeSetId();

    PermId<CsCommentData> getCommentId();
}
