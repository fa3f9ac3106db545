package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.rep.RevInfoKey;

/**
 * A watch (email on commits) as the old embedded database (data0.bin) stored it, read for
 * migration to SQL.
 */
public class DB0Watch {
    private Long id;
    private String username;
    private String rep;
    private String path;
    private String constraintAsCommandString;
    private long lastChecked;
    private RevInfoKey lastRevisionSent;
    private long cacheSerialOfLastRevisionSent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRep() {
        return rep;
    }

    public void setRep(String rep) {
        this.rep = rep;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getConstraintAsCommandString() {
        return constraintAsCommandString;
    }

    public void setConstraintAsCommandString(String constraintAsCommandString) {
        this.constraintAsCommandString = constraintAsCommandString;
    }

    public long getLastChecked() {
        return lastChecked;
    }

    public void setLastChecked(long lastChecked) {
        this.lastChecked = lastChecked;
    }

    /**
     * @return the last revision an email was sent for, or null
     */
    public RevInfoKey getLastRevisionSent() {
        return lastRevisionSent;
    }

    public void setLastRevisionSent(RevInfoKey lastRevisionSent) {
        this.lastRevisionSent = lastRevisionSent;
    }

    public long getCacheSerialOfLastRevisionSent() {
        return cacheSerialOfLastRevisionSent;
    }

    public void setCacheSerialOfLastRevisionSent(long cacheSerialOfLastRevisionSent) {
        this.cacheSerialOfLastRevisionSent = cacheSerialOfLastRevisionSent;
    }

    /**
     * @return what makes a watch unique: user, repository, path and constraint, joined by ":";
     * null when the user or repository is missing
     */
    public String getWatchKey() {
        if (username == null || rep == null) {
            return null;
        }
        return username + ":" + rep + ":" + (path == null ? "" : path) + ":"
                + (constraintAsCommandString == null ? "" : constraintAsCommandString);
    }

    public String toString() {
        return "DB0Watch{" + id + ", " + getWatchKey() + "}";
    }
}
