/*
 * Reads per-repository commit notification records from an entity-attribute-value item space
 * reached through the given handle. listRepos walks the keys under the entity class to collect
 * repository names. getCommitNotification builds one record for a name from three long attributes.
 * Both methods allocate a cursor and dispose of it in a finally block, and both rethrow
 * IOException as DbException.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.config.DB0EAV;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

/**
 * This is a deprecated class, used to migrate from data0.bin
 *
 */
@Deprecated
public class CommitNotificationEAV {

    public static final _EntityClass ENTITY = DB0EAV.COMMIT_NOTIFICATION;

    public static final _Attribute A_CSN = new _Attribute(10);
    public static final _Attribute A_LAST_CHECKED = new _Attribute(12);
    public static final _Attribute A_CSINDEX_SERIAL = new _Attribute(15);

    private final InfinityDbHandle dbh;

    public CommitNotificationEAV(InfinityDbHandle dbh) {
        this.dbh = dbh;
    }

    /**
     * Returns null when no entity exists for repName. Otherwise each field comes from getLong with
     * the default given as its second argument: 0 for last checked, 1 for the cache serial and -1
     * for the changeset index serial.
     */
    public DB0CommitNotification getCommitNotification(String repName) throws DbException {
        _Cu cu = _Cu.alloc();
        try {
            cu.append(repName);
            EavEntityCu ecu = new EavEntityCu(dbh.get(), ENTITY, cu);
            if (!ecu.exists()) return null;
            DB0CommitNotification commitNotification = new DB0CommitNotification(repName);
            commitNotification.setLastChecked(ecu.getLong(A_LAST_CHECKED, 0));
            commitNotification.setCacheSerialOfLastRevision(ecu.getLong(A_CSN, 1));
            commitNotification.setChangesetIndexSerial(ecu.getLong(A_CSINDEX_SERIAL, -1));
            return commitNotification;
        }
        catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }

    }

    public Set<String> listRepos() throws DbException {
        _Cu cu = _Cu.alloc().append(ENTITY);
        try {
            // p1 marks where the repository name starts in the cursor, right after the entity
            // class prefix. Names are gathered into a set, so a repository met on several
            // iterations is listed only once.
            int p1 = cu.length();
            _ItemSpace is = dbh.get();
            Set<String> repos = Sets.newHashSet();
            while (is.next(cu, p1)) {
                String rep = cu.stringAt(p1);
                repos.add(rep);
            }
            return repos;
        }
        catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }
}
