/*
 * Has one method for each kind of mention event, each returning a T; UserMentionedEvent.accept
 * takes such a visitor and returns its T.
 */
package com.atlassian.fisheye.event;

/**
 * Handles each kind of {@link UserMentionedEvent}.
 */
public interface UserMentionedEventVisitor<T> {
    T visitUserMentionedInChangesetComment(UserMentionedInChangesetCommentEvent event);

    T visitUserMentionedInReviewComment(UserMentionedInReviewCommentEvent event);

    T visitUserMentionedInReviewDescription(UserMentionedInReviewDescriptionEvent event);
}
