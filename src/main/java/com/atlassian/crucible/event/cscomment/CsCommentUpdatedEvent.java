package com.atlassian.crucible.event.cscomment;

/**
 * A changeset comment was edited or published.
 */
public interface CsCommentUpdatedEvent extends CsCommentEvent {
    String getOldMessage();
}
