/*
 * Persists Subversion change sets on top of the common change set DAO, adding revision properties,
 * tag parents and an index of change set ids. Revision properties live apart from the entity
 * attributes, as items of the form (E_CHANGESET_REV_PROPERTIES, change set id, key id, value id),
 * with key and value strings interned through the property string tables. The id index holds one
 * item (E_SVN_CSID, id) per stored change set and backs the range, paging, predecessor and
 * existence queries. lastCsid caches the highest indexed id, is loaded lazily by getLastCsid and
 * is raised by storeCsid once loaded.
 */
package com.evbevex.fisheye.svn.db;

import com.atlassian.fecru.util.ListIterable;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfDbIterable;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonChangeSetDAO;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongRBTreeSet;
import it.unimi.dsi.fastutil.longs.LongSortedSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class SvnChangeSetDAO extends CommonChangeSetDAO<SvnRevInfo, SvnChangeSet, SvnStringTables> {


    /**
     * Highest indexed change set id, or -1 while not yet looked up; volatile so a value cached on
     * one thread is seen by others.
     */
    private volatile long lastCsid = -1;

    public SvnChangeSetDAO(RepositoryStatus rstatus, InfinityDbHandle dbh, SvnStringTables stringTables, FileRevisionDAO<SvnRevInfo> fileRevDAO, LicenseEnforcer licenseEnforcer) {
        super(rstatus, dbh, stringTables, fileRevDAO, licenseEnforcer);
    }

    public SvnChangeSet createChangeSet(String revid) {
        // The revision id must be a decimal long, so a non-numeric id makes parseLong throw
        // NumberFormatException; fileRevDAO is cast to SvnRevInfoDAO, which must be its runtime
        // type.
        return new SvnChangeSet(Long.parseLong(revid), this, (SvnRevInfoDAO) fileRevDAO);
    }

    protected void loadAttributes(EavEntityCu eav, SvnChangeSet cs) throws DbException, IOException {
        super.loadAttributes(eav, cs);
        // Revision properties are read from their own items, not from the entity cursor, so they
        // are loaded by id here.
        cs.setRevProps(getRevProps(cs.getLongId()));
        cs.setTagParents(eav.getStrings(stringTables.changeSetIdDB, SvnSchema.SvnChangeSetInfo.A_TAG_PARENT));
    }

    protected void storeAttributes(EavEntityCu eav, long cs, SvnChangeSet scs) throws DbException, IOException {
        super.storeAttributes(eav, cs, scs);

        storeRevProps(scs);
        eav.updateStrings(stringTables.changeSetIdDB, SvnSchema.SvnChangeSetInfo.A_TAG_PARENT, scs.getTagParents());
        // Storing a change set also enters its id into the index, which the id queries below
        // depend on.
        storeCsid(scs);
    }

    public void storeCsid(SvnChangeSet scs) throws IOException {
        _Cu item = _Cu.alloc();
        try {
            long csid = scs.getLongId();
            item.append(SvnSchema.E_SVN_CSID).append(csid);
            _ItemSpace db = dbh.get();
            // The id is written only once; a repeated store of the same change set leaves the
            // index and lastCsid untouched.
            if (!db.exists(item)) {
                db.update(item, item.length());
                // The cache is only raised, never set from -1, so an unloaded cache is still
                // filled from the database by getLastCsid; for example with lastCsid 40, storing
                // 42 sets it to 42 while storing 12 keeps 40.
                if (lastCsid != -1 && csid > lastCsid) lastCsid = csid;
            }
        } finally {
            item.dispose();
        }
    }

    protected void storeRevProps(SvnChangeSet cs) throws DbException {
        long cs_id = cs.getLongId();
        _Cu partKey = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();

            // remove existing ones first
            partKey.append(SvnSchema.E_CHANGESET_REV_PROPERTIES).append(cs_id);
            int partLen = partKey.length();
            while (db.next(partKey, partLen)) {
                db.delete(partKey);
            }

            // add new ones
            Map<String, String> props = cs.getRevProps();
            // A null map leaves the change set with no stored properties at all, since the
            // deletion above has already run.
            if (props != null) {
                for (Iterator iterator = props.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry e = (Map.Entry) iterator.next();
                    long keyid = stringTables.propertyKeyDB.add((String) e.getKey());
                    long valid = stringTables.propertyValueDB.add((String) e.getValue());
                    partKey.clear().append(SvnSchema.E_CHANGESET_REV_PROPERTIES).append(cs_id).append(keyid);
                    // The length handed to update covers the prefix up to the key id, with the
                    // value id appended after it, the same form updateRevProp uses.
                    partLen = partKey.length();
                    partKey.append(valid);
                    db.update(partKey, partLen);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            partKey.dispose();
        }
    }

    /**
     * Writes a single property without clearing the others; both strings are added to the string
     * tables, which yields their ids.
     */
    public void updateRevProp(long cs_id, String propName, String propValue) throws DbException {
        _Cu partKey = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            long keyId = stringTables.propertyKeyDB.add(propName);
            long valId = stringTables.propertyValueDB.add(propValue);

            partKey.clear().append(SvnSchema.E_CHANGESET_REV_PROPERTIES).append(cs_id).append(keyId);
            int partLength = partKey.length();
            partKey.append(valId);
            db.update(partKey, partLength);
        } catch (IOException ex) {
            throw new DbException(ex);
        } finally {
            partKey.dispose();
        }
    }

    public void removeRevProps(long cs_id, Set<String> propNames) throws DbException {
        _Cu partKey = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            for (String name : propNames) {
                // find is used instead of add so that an unknown name creates no string table
                // entry and is skipped by the -1 check.
                long keyId = stringTables.propertyKeyDB.find(name);
                if (keyId != -1) {
                    partKey.clear().append(SvnSchema.E_CHANGESET_REV_PROPERTIES).append(cs_id).append(keyId);
                    int partLength = partKey.length();
                    // Only the first item found under (class, cs_id, keyId) is deleted.
                    if (db.next(partKey, partLength)) {
                        db.delete(partKey);
                    }
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            partKey.dispose();
        }
    }

    /**
     * Returns an empty map when the change set has no stored properties; each item is decoded by
     * reading the key id right after the prefix and the value id after that long.
     */
    public Map<String, String> getRevProps(long cs_id) throws DbException {
        _Cu partKey = _Cu.alloc();
        try {
            _ItemSpace db = dbh.get();
            Map<String, String> props = new HashMap<String, String>();
            partKey.append(SvnSchema.E_CHANGESET_REV_PROPERTIES).append(cs_id);
            int partLen = partKey.length();
            while (db.next(partKey, partLen)) {
                long keyId = partKey.longAt(partLen);
                int idx = partKey.skipLong(partLen);
                long valId = partKey.longAt(idx);

                String key = stringTables.propertyKeyDB.get(keyId);
                String value = stringTables.propertyValueDB.get(valId);

                props.put(key, value);
            }
            return props;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            partKey.dispose();
        }
    }

    /**
     * Collects indexed ids in the inclusive range start to end in ascending order; for start 5 and
     * end 7 with ids 4, 5, 7 and 9 stored it returns {5, 7}.
     */
    public LongSortedSet getSvnChangeSetIds(long start, long end) {
        LongSortedSet set = new LongRBTreeSet();

        _ItemSpace db = dbh.get();
        _Cu partKey = _Cu.alloc();
        try {
            partKey.append(SvnSchema.E_SVN_CSID);
            int partLen = partKey.length();
            // Positioning after every key of start - 1 makes the first next land on start or the
            // nearest id above it.
            partKey.append(start - 1).appendInfinity();
            while (db.next(partKey, partLen)) {
                long csid = partKey.longAt(partLen);
                // Ids arrive in ascending key order, so the first id past end ends the scan.
                if (csid > end) return set;
                set.add(csid);
            }
            return set;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            partKey.dispose();
        }
    }

    public ListIterable<Long> getCsidsFrom(long startId) {
        // Skips opening an iterator when startId lies beyond the highest indexed id.
        if (startId > getLastCsid()) return ListIterable.UTILS.emptyListIterable();

        // The cursor is not disposed here; it is handed to the returned iterable, which walks the
        // index lazily.
        _Cu partKey = _Cu.alloc();
        partKey.append(SvnSchema.E_SVN_CSID);
        final int partLen = partKey.length();
        partKey.append(startId - 1).appendInfinity(); // positioned after every key of startId - 1, so iteration begins at startId

        return new InfDbIterable<Long>(dbh, partKey, partLen) {
            public Long getElement(_Cu cu, int offset) throws IOException, DbException {
                return cu.longAt(offset);
            }
        };
    }

    public SortedSet<Long> getSvnChangeSetIdsWithLimit(long start, long limit, boolean inc) {
        // Shortcut for a start beyond the highest indexed id; otherwise paging is delegated to the
        // base class index helper.
        if (start > getLastCsid()) return EMPTY_LONG_SORTED_SET;
        return getLongIndexKeysWithLimit(SvnSchema.E_SVN_CSID, start, limit, inc);
    }


    /**
     * Steps backward from the key for revid within the id index and returns the nearest indexed id
     * before it, or -1 when none precedes it.
     */
    public long getPreviousCsid(long revid) {
        _ItemSpace db = dbh.get();
        _Cu partKey = _Cu.alloc();
        try {
            partKey.append(SvnSchema.E_SVN_CSID);
            int partLen = partKey.length();
            partKey.append(revid);
            if (db.previous(partKey, partLen)) {
                return partKey.longAt(partLen);
            }
            return -1;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            partKey.dispose();
        }
    }

    private final LongLinkedOpenHashSet EMPTY_LONG_SORTED_SET = new LongLinkedOpenHashSet();

    /**
     * Answers from the cache when set; otherwise steps back from past the end of the index to its
     * highest id and caches it. An empty index returns -1 without caching, so later calls look
     * again.
     */
    public long getLastCsid() {
        if (lastCsid != -1) {
            return lastCsid;
        }
        _ItemSpace db = dbh.get();
        _Cu partKey = _Cu.alloc();
        try {
            partKey.append(SvnSchema.E_SVN_CSID);
            int partLen = partKey.length();
            partKey.appendInfinity(); // Cu.alloc().appendInfinity() leads to the end of infinity
            if (db.previous(partKey, partLen)) {
                lastCsid = partKey.longAt(partLen);
                return lastCsid;
            }
            return -1;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            partKey.dispose();
        }
    }

    /**
     * True when an item with exactly (E_SVN_CSID, csid) as its prefix exists.
     */
    public boolean isIndexed(long csid) {
        _ItemSpace db = dbh.get();
        _Cu partKey = _Cu.alloc();
        try {
            partKey.append(SvnSchema.E_SVN_CSID);
            partKey.append(csid);
            int partLen = partKey.length();
            return db.first(partKey, partLen);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            partKey.dispose();
        }
    }

}
