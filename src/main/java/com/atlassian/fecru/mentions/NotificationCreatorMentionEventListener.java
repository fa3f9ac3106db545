package com.atlassian.fecru.mentions;

import com.atlassian.fisheye.event.UserMentionedEvent;

/**
 * Turns the event of a user being mentioned into a notification to that user.
 */
public interface NotificationCreatorMentionEventListener {
    void userMentionedEventListener(UserMentionedEvent e);
}
