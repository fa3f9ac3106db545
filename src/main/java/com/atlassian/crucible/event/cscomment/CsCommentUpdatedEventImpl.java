/*
 * Changeset comment event that, besides the actor, repository name, changeset id and comment id
 * held by CsCommentEventImpl, keeps the comment's previous message text.
 */
package com.atlassian.crucible.event.cscomment;

import com.atlassian.crucible.spi.data.UserData;

public class CsCommentUpdatedEventImpl extends CsCommentEventImpl implements CsCommentUpdatedEvent
{
    private final String oldMessage;

    public CsCommentUpdatedEventImpl(UserData actioner, String repositoryName, String changeSetId, String permId, String oldMessage)
    {
        super(actioner, repositoryName, changeSetId, permId);
        this.oldMessage = oldMessage;
    }

    public String getOldMessage()
    {
        return oldMessage;
    }
}
