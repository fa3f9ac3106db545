package com.atlassian.crucible.event.cscomment;

/**
 * A changeset comment was deleted.
 */
public interface CsCommentDeletedEvent extends CsCommentEvent {
}
