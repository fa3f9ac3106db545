/*
 * Groups one or more comments on a changeset into a single activity entry. The first comment with
 * a changeset id fixes the item's changeset id, repository and date, and later comments only join
 * the list. The oldest and newest dates, the distinct authors and whether all comments share one
 * user are computed by scanning the list on each call.
 */
package com.atlassian.crucible.activity.changeset;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.BaseActivityItem;
import com.atlassian.fisheye.model.ChangesetComment;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ChangesetCommentActivityItem extends BaseActivityItem {
    private Date date;
    private String csid;
    private String repoName;
    /**
     * Kept in insertion order, and the first element is the representative comment used by
     * getComment and getOpaqueId.
     */
    private List<ChangesetComment> comments = new ArrayList<ChangesetComment>();

    public ChangesetCommentActivityItem(final ChangesetComment comment) {
        addComment(comment);
    }

    public void addComment(final ChangesetComment comment) {
        comments.add(comment);
        // The fields are filled from the first comment whose csid is non-null; if an earlier
        // comment had a null csid, a later one supplies all three values.
        if (csid == null) {
            csid = comment.getCsid();
            repoName = comment.getRepository();
            date = comment.getUpdatedDate();
        }
    }

    /**
     * This is the first comment's updated date, not the newest; use getNewestDate for that.
     */
    public Date getDate() {
        return date;
    }

    public Date getOldestDate() {
        Date d = null;
        for (ChangesetComment c : comments) {
            if (d == null || c.getUpdatedDate().before(d))
                d = c.getUpdatedDate();
        }
        return d;
    }

    public Date getNewestDate() {
        Date d = null;
        for (ChangesetComment c : comments) {
            if (d == null || c.getUpdatedDate().after(d))
                d = c.getUpdatedDate();
        }
        return d;
    }

    public String getType() {
        return "changeset-comment";
    }

    public String getOpaqueId() {
        // Produces values such as "changeset-comment:" followed by the first comment's perma id.
        return getType() + ":" + getComment().getPermaId();
    }

    public ChangesetComment getComment() {
        if (comments.size() > 0)
            return comments.get(0);
        else
            return null;
    }

    public String getCsid() {
        return csid;
    }

    public String getRepoName() {
        return repoName;
    }

    public List<ChangesetComment> getComments() {
        return comments;
    }

    /**
     * Compares every user against the first comment's user; an empty list or a single comment
     * yields true.
     */
    public boolean isAllSameUser() {
        User u = null;
        for (ChangesetComment c : comments) {
            if (u == null)
                u = c.getUser();
            else if (!u.equals(c.getUser()))
                return false;
        }

        return true;
    }

    public Set<User> getAuthors() {
        // LinkedHashSet removes duplicate users while keeping the order in which they first
        // commented.
        Set<User> users = new LinkedHashSet<User>();
        for (ChangesetComment c : comments) {
            users.add(c.getUser());
        }
        return users;
    }

    public int getNoOfAuthors() {
        return getAuthors().size();
    }

}
