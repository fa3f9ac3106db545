/*
 * Immutable value naming one changeset, or a range of changesets, of one repository, with a
 * timestamp that the queues use to pick the oldest entry. The single-id constructor stores the id
 * as both ends, which is what makes isRange false.
 */
package com.atlassian.fisheye.pipeline;

import com.evbevex.fisheye.rep.ChangeSet;

/**
 * One item on the pipeline's queues: a changeset, or a range of changesets, of one repository.
 */
public class ChangeSetEntry {

    private final String repository;
    private final long timestamp;
    private final String fromID;
    private final String toID;

    public ChangeSetEntry(String repository, long timestamp, String id) {
        this(repository, timestamp, id, id);
    }

    public ChangeSetEntry(String repository, long timestamp, String fromID, String toID) {
        this.repository = repository;
        this.timestamp = timestamp;
        this.fromID = fromID;
        this.toID = toID;
    }

    public static ChangeSetEntry fromChangeSet(ChangeSet changeSet) {
        return new ChangeSetEntry(changeSet.getRepName(), changeSet.getDate(), changeSet.getId());
    }

    public String getRepository() {
        return repository;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The changeset id, or "from..to" for a range.
     */
    public String getId() {
        // Example: from "5" to "9" gives "5..9", and from and to both "5" gives "5".
        return isRange() ? fromID + ".." + toID : fromID;
    }

    public String getFromID() {
        return fromID;
    }

    public String getToID() {
        return toID;
    }

    public boolean isRange() {
        // Compares the ids by content, so fromID must not be null; equal ends mean a single
        // changeset.
        return !fromID.equals(toID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeSetEntry)) {
            return false;
        }
        ChangeSetEntry other = (ChangeSetEntry) o;
        // The timestamp is left out, so two entries with the same repository and ids are equal
        // even if their times differ; hashCode mixes the same three fields to match.
        return repository.equals(other.repository) && fromID.equals(other.fromID) && toID.equals(other.toID);
    }

    @Override
    public int hashCode() {
        return (repository.hashCode() * 31 + fromID.hashCode()) * 31 + toID.hashCode();
    }

    @Override
    public String toString() {
        return repository + "[" + getId() + "]";
    }
}
