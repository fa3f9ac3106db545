package com.atlassian.fisheye.git.db;

import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

/**
 * The common string tables plus one of git content (blob) hashes.
 */
public class GitStringTables extends CommonStringTables {

    public final UniqueStringTable contentHashDB;

    public GitStringTables(InfinityDbHandle dbh) {
        super(dbh);
        contentHashDB = dbh.createUniqueStringTable(DvcsSchema.Git.E_CONTENT_SHA1);
    }
}
