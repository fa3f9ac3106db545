package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.User;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;

/**
 * A user's watch on a repository path, optionally narrowed by a wayback constraint (branch, tag,
 * ...). Persisted by Hibernate (Watch.hbm.xml); a watch is unique by its watch key.
 */
public class Watch {
    private Long id;
    private User user;
    private String rep;
    private String pathString;
    private String constraintString;
    private long lastChecked;
    private String lastRevisionPath;
    private String lastRevisionRev;
    private long cacheSerialOfLastRevisionSent;
    private String watchKey;

    /** for Hibernate */
    protected Watch() {
    }

    public Watch(User user, String rep, Path path, WaybackSpec constraint) {
        this.user = user;
        this.rep = rep;
        this.pathString = path.getPath();
        this.constraintString = constraintToString(constraint);
        this.watchKey = watchKey(user, rep, path, constraint);
    }

    /**
     * The key that identifies a watch: the user, repository, path and constraint.
     */
    public static String watchKey(User user, String rep, Path path, WaybackSpec constraint) {
        return watchKey(user.getUsername(), rep, path.getPath(), constraintToString(constraint));
    }

    /**
     * The same key from the stored forms of its parts (a null constraint is "").
     */
    public static String watchKey(String username, String rep, String path, String constraint) {
        return username + ":" + rep + ":" + path + ":" + (constraint == null ? "" : constraint);
    }

    private static String constraintToString(WaybackSpec constraint) {
        return constraint == null ? "" : constraint.toCommandString().toUrlString();
    }

    public Long getId() {
        return id;
    }

    public User getUser() {
        return user;
    }

    public String getRep() {
        return rep;
    }

    public Path getPath() {
        return new Path(pathString);
    }

    /**
     * @return the wayback constraint, or null for none
     */
    public WaybackSpec getConstraint() {
        if (constraintString == null || constraintString.length() == 0) {
            return null;
        }
        return WaybackSpec.fromCommandString(new CommandString(constraintString));
    }

    public String getWatchKey() {
        return watchKey;
    }

    /** when the watch was last checked, in millis (the repository cache's modification time) */
    public long getLastChecked() {
        return lastChecked;
    }

    public void setLastChecked(long lastChecked) {
        this.lastChecked = lastChecked;
    }

    /** the last file revision mailed for this watch, or null */
    public RevInfoKey getLastRevisionSent() {
        return lastRevisionPath == null ? null : new RevInfoKey(new Path(lastRevisionPath), lastRevisionRev);
    }

    public void setLastRevisionSent(RevInfoKey key) {
        lastRevisionPath = key == null ? null : key.getPath().getPath();
        lastRevisionRev = key == null ? null : key.getRev();
    }

    /** the serial number of the revision cache that getLastRevisionSent belongs to */
    public long getCacheSerialOfLastRevisionSent() {
        return cacheSerialOfLastRevisionSent;
    }

    public void setCacheSerialOfLastRevisionSent(long cacheSerialOfLastRevisionSent) {
        this.cacheSerialOfLastRevisionSent = cacheSerialOfLastRevisionSent;
    }

    @Override
    public String toString() {
        return "Watch[" + id + ": " + watchKey + ", lastChecked=" + lastChecked + "]";
    }
}
