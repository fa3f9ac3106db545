package com.atlassian.crucible.event.cscomment;

/**
 * A changeset comment was created.
 */
public interface CsCommentCreatedEvent extends CsCommentEvent {
}
