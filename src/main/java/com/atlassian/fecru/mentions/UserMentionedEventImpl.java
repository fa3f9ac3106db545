/*
 * Holds the three facts that every mention event shares and answers the UserMentionedEvent getters
 * from them. Each subclass adds where the mention was made and implements accept.
 */
package com.atlassian.fecru.mentions;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fisheye.event.UserMentionedEvent;

/**
 * Base of the mention events: who was mentioned, by whom, and where.
 */
abstract class UserMentionedEventImpl implements UserMentionedEvent {
    private final String mentionedUserName;
    private final UserData actioner;
    private final String url;

    UserMentionedEventImpl(String mentionedUserName, UserData actioner, String url) {
        this.mentionedUserName = mentionedUserName;
        this.actioner = actioner;
        this.url = url;
    }

    public String getMentionedUserName() {
        return mentionedUserName;
    }

    public String getMentioningUserName() {
        // Reads the name through the actioner and returns null when there is no actioner, instead
        // of failing.
        return actioner == null ? null : actioner.getUserName();
    }

    public UserData getActioner() {
        return actioner;
    }

    public String getUrl() {
        return url;
    }
}
