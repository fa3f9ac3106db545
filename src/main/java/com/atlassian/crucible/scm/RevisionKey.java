/*
 * Pairs a path and a revision as a value key. equals and hashCode use both fields, so ChangeSet
 * and FileHistory can look revisions up in their maps with a newly built key.
 */
package com.atlassian.crucible.scm;

/**
 * A revision of a file in an SCM plugin repository: the path and the revision.
 */
public class RevisionKey {
    private final String path;
    private final String revision;

    public RevisionKey(String path, String revision) {
        this.path = path;
        this.revision = revision;
    }

    public String getPath() {
        return path;
    }

    public String getRevision() {
        return revision;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RevisionKey)) return false;
        RevisionKey other = (RevisionKey) o;
        return path.equals(other.path) && revision.equals(other.revision);
    }

    @Override
    public int hashCode() {
        return 31 * path.hashCode() + revision.hashCode();
    }

    public String toString() {
        // For example, path src/A.java and revision 12 give src/A.java@12.
        return path + "@" + revision;
    }
}
