/*
 * Reads and writes one database entity per repository, keyed by repository name, holding the time
 * of the last commit check and the cache serial number seen at that check;
 * CommitNotificationRepositoryListener loads it before publishing commit events and saves it
 * afterwards.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.config.DB0EAV;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

import java.io.IOException;

/**
 * Indicates that a repository has received a commit.
 */
public class CommitNotificationEAV {
    public static final _EntityClass ENTITY = DB0EAV.COMMIT_NOTIFICATION;
    public static final _Attribute A_CSN = new _Attribute(10);
    public static final _Attribute A_LAST_CHECKED = new _Attribute(12);
	@Deprecated public static final _Attribute A_DEPRECATED_LAST_REV = new _Attribute(13);
	@Deprecated public static final _Attribute A_DEPRECATED_LAST_REV_PATH = new _Attribute(14);

    private final InfinityDbHandle dbh;

    public CommitNotificationEAV(final InfinityDbHandle dbh) {
        this.dbh = dbh;
    }

    /**
     * A repository with no stored entity gets a new CommitNotification with no values set;
     * otherwise an absent attribute defaults to 0 for the last check time and 1 for the serial
     * number.
     */
    public CommitNotification getCommitNotification(final String repName) throws DbException {
        final _Cu cu = _Cu.alloc();
        try {
            cu.append(repName);
            final EavEntityCu ecu = new EavEntityCu(dbh.get(), ENTITY, cu);
            if (!ecu.exists()) {
                return new CommitNotification(repName);
            } else {
                final CommitNotification commitNotification = new CommitNotification(repName);
                commitNotification.setLastChecked(ecu.getLong(A_LAST_CHECKED, 0));
                commitNotification.setCacheSerialOfLastRevision(ecu.getLong(A_CSN, 1));
                return commitNotification;
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            // The key buffer is disposed on every path, including when an IOException is rethrown
            // as DbException.
            cu.dispose();
        }
    }

    public void saveCommitNotification(final CommitNotification commitNotification) throws DbException {
        final _Cu cu = _Cu.alloc();
        try {
            cu.append(commitNotification.getRep());
            final EavEntityCu ecu = new EavEntityCu(dbh.get(), ENTITY, cu);
            // createPK makes the entity exist before its attributes are updated, so the first save
            // for a repository works the same way as later ones; commit then persists both values
            // together.
            ecu.createPK();
            ecu.updateLong(A_LAST_CHECKED, commitNotification.getLastChecked());
            ecu.updateLong(A_CSN, commitNotification.getCacheSerialOfLastRevision());
            dbh.commit();
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }
}
