package com.atlassian.crucible.spi.data;

/**
 * Comment counts of one comment author in a review; the read counts are those of the calling
 * user.
 */
public class CommentStats {
    public final String user;
    public int published;
    public int drafts;
    public int defects;
    public int unread;
    public int leaveUnread;
    public int read;

    public CommentStats(String user, int published, int drafts, int defects, int unread, int leaveUnread, int read) {
        this.user = user;
        this.published = published;
        this.drafts = drafts;
        this.defects = defects;
        this.unread = unread;
        this.leaveUnread = leaveUnread;
        this.read = read;
    }
}
