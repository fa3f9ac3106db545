package com.evbevex.crucible.model;

/**
 * A file path stored once and shared by the revisions on it, found by the hash of the path.
 */
public class StoredPath {
    private Integer id;
    private String path;
    private String hash;

    public StoredPath() {
    }

    public StoredPath(String path) {
        this.path = path;
    }

    public StoredPath(String path, String hash) {
        this.path = path;
        this.hash = hash;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String toString() {
        return path;
    }
}
