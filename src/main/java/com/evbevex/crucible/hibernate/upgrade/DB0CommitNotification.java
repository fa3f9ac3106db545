package com.evbevex.crucible.hibernate.upgrade;

/**
 * How far commit notification emails have got for a repository, as the old embedded database
 * (data0.bin) stored it, read for migration to SQL.
 */
public class DB0CommitNotification {
    private final String rep;
    private long lastChecked;
    private long cacheSerialOfLastRevision;
    private long changesetIndexSerial;

    public DB0CommitNotification(String rep) {
        this.rep = rep;
    }

    public String getRep() {
        return rep;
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

    public String toString() {
        return "DB0CommitNotification{" + rep + ", lastChecked=" + lastChecked + "}";
    }
}
