package com.evbevex.fisheye.perforce.db;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

/**
 * The common string tables plus those of Perforce job names and branch specification names.
 */
public class P4StringTables extends CommonStringTables {

    public final UniqueStringTable jobDB;
    public final UniqueStringTable branchSpecDB;

    public P4StringTables(InfinityDbHandle dbh) {
        super(dbh);
        jobDB = dbh.createUniqueStringTable(P4RevInfoDAO.E_JOB_NAMES);
        branchSpecDB = dbh.createUniqueStringTable(P4RevInfoDAO.E_BRANCH_SPEC_NAMES);
    }
}
