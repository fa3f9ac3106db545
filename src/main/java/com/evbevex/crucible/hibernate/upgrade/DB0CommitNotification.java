package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.rep.CommitNotification;

/**
 * How far commit notification emails have got for a repository, as the old embedded database
 * (data0.bin) stored it, read for migration to SQL.
 */
public class DB0CommitNotification extends CommitNotification {
    public DB0CommitNotification(String rep) {
        super(rep);
    }
}
