package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

/**
 * The common string tables plus those of Subversion property names and values, logical paths
 * (paths with branches and tags folded out) and tag paths.
 */
public class SvnStringTables extends CommonStringTables {

    public final UniqueStringTable propertyKeyDB;
    public final UniqueStringTable propertyValueDB;
    public final UniqueStringTable logicalPathDB;
    public final UniqueStringTable tagPathDB;

    public SvnStringTables(InfinityDbHandle dbh) {
        super(dbh);
        propertyKeyDB = dbh.createUniqueStringTable(SvnSchema.E_PROP_KEYS);
        propertyValueDB = dbh.createUniqueStringTable(SvnSchema.E_PROP_VALUES);
        logicalPathDB = dbh.createUniqueStringTable(SvnSchema.E_LOGICAL_PATHS);
        tagPathDB = dbh.createUniqueStringTable(SvnSchema.E_TAG_PATHS);
    }
}
