package com.evbevex.fisheye.model;

/**
 * A committer as shown in lists: the name to show (the mapped user's display name, or the
 * committer itself) and the committer. Sorted by the name shown, ignoring case.
 */
public class CommitterDisplayDetails implements Comparable<CommitterDisplayDetails> {

    private final String user;
    private final String committer;

    public CommitterDisplayDetails(String user, String committer) {
        this.user = user;
        this.committer = committer;
    }

    public String getUser() {
        return user;
    }

    public String getCommitter() {
        return committer;
    }

    public int compareTo(CommitterDisplayDetails other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(user, other.user);
        return result != 0 ? result : committer.compareTo(other.committer);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CommitterDisplayDetails)) {
            return false;
        }
        CommitterDisplayDetails other = (CommitterDisplayDetails) o;
        return user.equals(other.user) && committer.equals(other.committer);
    }

    @Override
    public int hashCode() {
        return user.hashCode() * 31 + committer.hashCode();
    }
}
