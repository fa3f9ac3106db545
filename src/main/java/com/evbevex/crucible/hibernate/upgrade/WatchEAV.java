/*
 * Reads watch records from an InfinityDB item space; each watch is an entity keyed by a long id,
 * with attributes for user, repository, path, constraint and last-sent revision. The user and
 * repository attributes are also indexed through paired inversions. getRepoNames scans the
 * repository index for distinct names, getWatchesForRep walks the repository inversion to collect
 * one repository's watch ids, and load turns each id into a DB0Watch. Every method allocates its
 * _Cu cursors and disposes them in finally, and rethrows IOException as DbException.
 */
package com.evbevex.crucible.hibernate.upgrade;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.DB0EAV;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._Inversion;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Deprecated
public class WatchEAV {
    public static final _EntityClass ENTITY = DB0EAV.WATCH;

    /**
     * These attribute numbers select where each field is stored under a watch entity, so changing
     * one would read a different attribute from existing data.
     */
    public static final _Attribute A_USER = new _Attribute(10);
    public static final _Attribute A_REP = new _Attribute(11);
    public static final _Attribute A_PATH = new _Attribute(12);
    public static final _Attribute A_CONSTRAINT = new _Attribute(13);
    public static final _Attribute A_LASTCHECKED = new _Attribute(14);
    public static final _Attribute A_LASTREVISION_PATH = new _Attribute(16);
    public static final _Attribute A_LASTREVISION_REV = new _Attribute(17);
    public static final _Attribute A_CSN_LASTREVISION = new _Attribute(18);

    /**
     * Index attribute numbers used by the inversions below, separate from the entity's own
     * attributes.
     */
    public static final _Attribute IDX_USER = new _Attribute(100);
    public static final _Attribute IDX_REP = new _Attribute(101);

    /**
     * Dual associations.
     */

    public static final _Inversion INV_USER = new _Inversion(
            DB0EAV.SCHEMA, ENTITY,
            A_USER, DB0EAV.INDEX_USER_TO_WATCH, IDX_USER);
    /**
     * The inverse direction, used to walk from a user value to the watches that hold it.
     */
    public static final _Inversion INV_USER_SECONDARY = INV_USER.getInverseInversion();

    public static final _Inversion INV_REP = new _Inversion(
            DB0EAV.SCHEMA, ENTITY,
            A_REP, DB0EAV.INDEX_REP_TO_WATCH, IDX_REP);
    /**
     * Walks from a repository name to its watch ids; getWatchesForRep relies on this.
     */
    public static final _Inversion INV_REP_SECONDARY = INV_REP.getInverseInversion();

    private final InfinityDbHandle dbh;

    public WatchEAV(InfinityDbHandle dbh) {
        this.dbh = dbh;
    }

    /**
     * Returns the distinct, non-empty names of the repositories that have watches.
     *
     * @return the set of repository names; never contains null or empty names.
     * @throws DbException if the database cannot be read.
     */
    public Set<String> getRepoNames() throws DbException {
        // The cursor starts as the repository index prefix, and pl marks where the repository name
        // begins in each key found.
        _Cu cu = _Cu.alloc();
        try {
            Set<String> repoNames = new HashSet<String>();
            cu.append(DB0EAV.INDEX_REP_TO_WATCH);
            int pl = cu.length();
            _ItemSpace is = dbh.get();
            // next only returns keys that keep the first pl components, so the loop stays inside
            // the repository index.
            while (is.next(cu, pl)) {
                String repoName = cu.stringAt(pl);
                // Null or empty names are dropped, and the set removes duplicates.
                if (!StringUtil.nullOrEmpty(repoName)) {
                    repoNames.add(repoName);
                }
                // The cursor is cut back to just after the name and Infinity is appended, so the
                // next call moves past every remaining key under that same name.
                cu.setLength(cu.skipString(pl));
                cu.appendInfinity();
            }
            return repoNames;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Watch ids whose entity no longer exists are left out, so the list may be shorter than the
     * number of index entries.
     */
    public List<DB0Watch> getWatchesForRep(String rep) throws DbException {
        _Cu val = _Cu.alloc();
        _Cu cu = _Cu.alloc();
        List<DB0Watch> watches = new ArrayList<DB0Watch>();

        // The cursor holds only the repository name; the inversion fills val with each matching
        // watch id in turn.
        cu.append(rep);

        try {
            while (INV_REP_SECONDARY.next(dbh.get(), cu, val)) {
                // The watch id is the first component of the value returned by the inversion.
                long watchId = val.longAt(0);

                DB0Watch watch = load(watchId);
                if (watch != null) {
                    watches.add(watch);
                }
            }

            return watches;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            val.dispose();
            cu.dispose();
        }

    }

    /**
     * Returns null when no entity exists for the id. Missing attributes get defaults: null for
     * user, repository and path, an empty constraint, and 0 for lastChecked.
     */
    public DB0Watch load(Long watchId) throws DbException {
        _Cu cu = _Cu.alloc();

        try {
            cu.append(watchId);

            _ItemSpace space = dbh.get();
            EavEntityCu ecu = new EavEntityCu(space, ENTITY, cu);

            if (!ecu.exists()) return null;

            DB0Watch watch = new DB0Watch();
            watch.setId(watchId);
            watch.setUsername(ecu.getString(A_USER, null));
            watch.setRep(ecu.getString(A_REP, null));
            watch.setPath(ecu.getString(A_PATH, null));
            watch.setConstraintAsCommandString(ecu.getString(A_CONSTRAINT, ""));
            watch.setLastChecked(ecu.getLong(A_LASTCHECKED, 0L));

            String lastRevPath = ecu.getString(A_LASTREVISION_PATH, null);
            // The last-sent revision is set only when its path was stored; the revision string
            // itself may still be null.
            if (lastRevPath != null) {
                String rev = ecu.getString(A_LASTREVISION_REV, null);
                RevInfoKey rik = new RevInfoKey(new Path(lastRevPath), rev);
                watch.setLastRevisionSent(rik);
            }

            // An unset cache serial reads as 1, not 0.
            watch.setCacheSerialOfLastRevisionSent(ecu.getLong(A_CSN_LASTREVISION, 1L));
            return watch;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }
}
