package com.atlassian.fecru.mentions;

import com.atlassian.crucible.event.CommentCreatedEvent;
import com.atlassian.crucible.event.CommentUpdatedEvent;
import com.atlassian.crucible.event.ReviewDescriptionUpdatedEvent;
import com.atlassian.crucible.event.ReviewStateChangedEvent;
import com.atlassian.crucible.event.cscomment.CsCommentCreatedEvent;
import com.atlassian.crucible.event.cscomment.CsCommentUpdatedEvent;

/**
 * Finds the users mentioned (@name or [~name]) in new or changed comments and review descriptions,
 * and publishes an event for each newly mentioned user.
 */
public interface MentionParserListener {
    void csCommentCreatedEventListener(CsCommentCreatedEvent e);

    void csCommentUpdatedEventListener(CsCommentUpdatedEvent e);

    void commentCreatedEventListener(CommentCreatedEvent e);

    void commentUpdatedEventListener(CommentUpdatedEvent e);

    void reviewDescriptionUpdatedEventListener(ReviewDescriptionUpdatedEvent e);

    void reviewStateChangedEventListener(ReviewStateChangedEvent e);
}
