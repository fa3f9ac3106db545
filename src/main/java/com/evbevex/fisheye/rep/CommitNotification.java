/*
 * A mutable record kept one per repository: HibernateCommitNotificationDAO loads it by rep name
 * and writes it back with saveOrUpdate. Callers read the two serials and lastChecked, set new
 * values, then save the same object. A record built from a rep name starts with lastChecked at 0
 * and both serials at -1.
 */
package com.evbevex.fisheye.rep;

/**
 * How far commit events have been sent for one repository: the cache and changeset index the
 * last run saw, and the cache modification time it reached.
 */
public class CommitNotification {

    /**
     * Stays null on a record built with the rep constructor, so Hibernate's saveOrUpdate inserts
     * it; a loaded record carries its database id and is updated instead.
     */
    private Integer id;
    private String rep;
    private long lastChecked;
    private long cacheSerialOfLastRevision = -1;
    private long changesetIndexSerial = -1;

    /** for Hibernate */
    public CommitNotification() {
    }

    public CommitNotification(String rep) {
        this.rep = rep;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRep() {
        return rep;
    }

    public void setRep(String rep) {
        this.rep = rep;
    }

    public long getLastChecked() {
        return lastChecked;
    }

    public void setLastChecked(long lastChecked) {
        this.lastChecked = lastChecked;
    }

    public long getCacheSerialOfLastRevision() {
        return cacheSerialOfLastRevision;
    }

    public void setCacheSerialOfLastRevision(long cacheSerialOfLastRevision) {
        this.cacheSerialOfLastRevision = cacheSerialOfLastRevision;
    }

    public long getChangesetIndexSerial() {
        return changesetIndexSerial;
    }

    public void setChangesetIndexSerial(long changesetIndexSerial) {
        this.changesetIndexSerial = changesetIndexSerial;
    }

    @Override
    public String toString() {
        // With the defaults this gives, for example, CommitNotification[repo1, lastChecked=0,
        // cacheSerial=-1, indexSerial=-1].
        return "CommitNotification[" + rep + ", lastChecked=" + lastChecked + ", cacheSerial=" + cacheSerialOfLastRevision
                + ", indexSerial=" + changesetIndexSerial + "]";
    }
}
