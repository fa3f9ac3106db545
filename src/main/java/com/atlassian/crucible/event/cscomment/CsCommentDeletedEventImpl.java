/*
 * Concrete event for a removed changeset comment; like the created event, it adds nothing beyond
 * the base's four values.
 */
package com.atlassian.crucible.event.cscomment;

import com.atlassian.crucible.spi.data.UserData;

public class CsCommentDeletedEventImpl extends CsCommentEventImpl implements CsCommentDeletedEvent {
    public CsCommentDeletedEventImpl(UserData actioner, String repositoryName, String changeSetId, String permId) {
        super(actioner, repositoryName, changeSetId, permId);
    }
}
