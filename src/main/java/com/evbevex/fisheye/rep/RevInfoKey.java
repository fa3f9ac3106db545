/*
 * Immutable, serializable key pairing a path with a revision string, for use in hash maps and
 * sets. Either part may be null: equality compares null parts as equal only to null, and hashing
 * counts a null part as 0.
 */
package com.evbevex.fisheye.rep;

import com.atlassian.crucible.scm.RevisionKey;
import com.evbevex.fisheye.Path;

import java.io.Serializable;

/**
 * Identifies one file revision in a repository: its path and its revision string.
 */
public class RevInfoKey implements Serializable {

    private final Path path;
    private final String rev;

    public RevInfoKey(Path path, String rev) {
        this.path = path;
        this.rev = rev;
    }

    /**
     * Converts an SCM RevisionKey by wrapping its path string in a Path and keeping its revision
     * string.
     */
    public RevInfoKey(RevisionKey key) {
        this(new Path(key.getPath()), key.getRevision());
    }

    public Path getPath() {
        return path;
    }

    public String getPathAsString() {
        return path.getPath();
    }

    public String getRev() {
        return rev;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RevInfoKey)) {
            return false;
        }
        RevInfoKey other = (RevInfoKey) o;
        return (path == null ? other.path == null : path.equals(other.path))
                && (rev == null ? other.rev == null : rev.equals(other.rev));
    }

    /**
     * Uses the usual 31 multiplier, e.g. a path hash of 7 and a rev hash of 2 give 31 * 7 + 2 =
     * 219.
     */
    @Override
    public int hashCode() {
        int result = path == null ? 0 : path.hashCode();
        return 31 * result + (rev == null ? 0 : rev.hashCode());
    }

    @Override
    public String toString() {
        // Renders as path@rev, e.g. a/b.txt@12; a null part prints as "null".
        return path + "@" + rev;
    }
}
