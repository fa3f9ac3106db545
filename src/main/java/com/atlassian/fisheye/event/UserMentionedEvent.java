package com.atlassian.fisheye.event;

/**
 * A user was mentioned (as @name) in a comment or review description.
 */
public interface UserMentionedEvent {
    String getMentionedUserName();

    String getMentioningUserName();

    /**
     * @return the absolute url of the text holding the mention
     */
    String getUrl();

    <T> T accept(UserMentionedEventVisitor<T> visitor);
}
