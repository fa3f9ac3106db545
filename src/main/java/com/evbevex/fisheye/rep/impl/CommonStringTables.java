package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

/**
 * The string tables of a repository's cache: each string is stored once and referred to by id.
 * Repository types with strings of their own add their tables in a subclass.
 */
public class CommonStringTables {

    public final UniqueStringTable pathDB;
    public final UniqueStringTable commentDB;
    public final UniqueStringTable tagDB;
    public final UniqueStringTable propKeyDB;
    public final UniqueStringTable lcfilenameDB;
    public final UniqueStringTable suffixDB;
    public final UniqueStringTable changeSetIdDB;
    public final UniqueStringTable branchDB;

    private final UniqueStringTable[] all;
    private final _EntityClass[] ids;

    public CommonStringTables(InfinityDbHandle dbh) {
        pathDB = dbh.createUniqueStringTable(CommonSchema.E_PATHS);
        commentDB = dbh.createUniqueStringTable(CommonSchema.E_COMMENTS);
        tagDB = dbh.createUniqueStringTable(CommonSchema.E_TAGS);
        propKeyDB = dbh.createUniqueStringTable(CommonSchema.E_PROPKEYS);
        lcfilenameDB = dbh.createUniqueStringTable(CommonSchema.E_LCFILENAMES);
        suffixDB = dbh.createUniqueStringTable(CommonSchema.E_SUFFIXPATHS);
        changeSetIdDB = dbh.createUniqueStringTable(CommonSchema.E_CHANGESET_IDS);
        branchDB = dbh.createUniqueStringTable(CommonSchema.E_BRANCH_NAMES);
        all = new UniqueStringTable[] {pathDB, commentDB, tagDB, propKeyDB, lcfilenameDB, suffixDB, changeSetIdDB, branchDB};
        ids = new _EntityClass[] {CommonSchema.E_PATHS, CommonSchema.E_COMMENTS, CommonSchema.E_TAGS, CommonSchema.E_PROPKEYS,
                CommonSchema.E_LCFILENAMES, CommonSchema.E_SUFFIXPATHS, CommonSchema.E_CHANGESET_IDS, CommonSchema.E_BRANCH_NAMES};
    }

    /**
     * The table of the strings kept under the given entity class.
     */
    public UniqueStringTable getForId(_EntityClass id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(id)) {
                return all[i];
            }
        }
        throw new IllegalArgumentException("no string table for " + id);
    }

    /**
     * Drops the strings held in memory, when the database is closed to save memory.
     */
    public void clearCaches() {
        for (UniqueStringTable table : all) {
            table.clearCaches();
        }
    }
}
