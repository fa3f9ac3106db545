/*
 * Concrete event for a new changeset comment; it only passes its four values to the shared base,
 * which wraps the perma id.
 */
package com.atlassian.crucible.event.cscomment;

import com.atlassian.crucible.spi.data.UserData;

public class CsCommentCreatedEventImpl extends CsCommentEventImpl implements CsCommentCreatedEvent {
    public CsCommentCreatedEventImpl(UserData actioner, String repositoryName, String changeSetId, String permId) {
        super(actioner, repositoryName, changeSetId, permId);
    }
}
