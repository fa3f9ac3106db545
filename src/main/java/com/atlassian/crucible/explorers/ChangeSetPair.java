/*
 * Serves as a value key for a changeset. Instances come only from newInstance, and equals and
 * hashCode both use the two strings, so equal pairs behave as one key in sets and maps.
 */
package com.atlassian.crucible.explorers;

/**
 * A changeset by repository name and changeset id.
 */
public final class ChangeSetPair {
    private final String repository;
    private final String csid;

    private ChangeSetPair(String repository, String csid) {
        this.repository = repository;
        this.csid = csid;
    }

    public static ChangeSetPair newInstance(String repository, String csid) {
        return new ChangeSetPair(repository, csid);
    }

    public String getRepository() {
        return repository;
    }

    public String getCsid() {
        return csid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChangeSetPair)) return false;
        ChangeSetPair other = (ChangeSetPair) o;
        // Both fields are dereferenced, so a pair needs a non-null repository and csid; two pairs
        // match only when both strings are equal.
        return repository.equals(other.repository) && csid.equals(other.csid);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal pairs always hash alike.
        return 31 * repository.hashCode() + csid.hashCode();
    }

    /**
     * Joins the two parts with a colon, for example repository r1 and csid 42 give r1:42.
     */
    public String toString() {
        return repository + ":" + csid;
    }
}
