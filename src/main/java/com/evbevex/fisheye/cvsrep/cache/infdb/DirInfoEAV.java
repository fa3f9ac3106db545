/*
 * Keeps CVS-specific directory data, a file count and the youngest timestamp, as attributes of an
 * entity keyed by the directory's id in the path string table. General directory records go
 * through CommonDirInfoDAO, and writes register the directory with its parent before storing the
 * attributes.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.cache.CvsDirInfo;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

import java.io.IOException;

public class DirInfoEAV {

    public static final _EntityClass ENTITY = EAV.DIR_INFO_EXTRA;

    public static final _Attribute A_FILECOUNT = new _Attribute(1001L);
    public static final _Attribute A_YOUNGEST_TS = new _Attribute(1002L);

    private final InfinityDbHandle dbh;
    private final UniqueStringTable dirDB;
    private final CommonDirInfoDAO dirDao;

    public DirInfoEAV(InfinityDbHandle dbh, CommonStringTables tables, boolean caseSensitive) {
        this.dbh = dbh;
        this.dirDB = tables.pathDB;
        this.dirDao = new CommonDirInfoDAO(dbh, tables, caseSensitive);
    }

    public DirInfo load(Path key) throws DbException {
        return dirDao.load(key);
    }

    public CvsDirInfo loadCvsInfo(Path key) throws IOException, DbException {
        long pathID = dirDB.find(key.getPath());
        EavEntityCu ecu = new EavEntityCu(dbh.get(), ENTITY, pathID);
        // No entity for this path id yields null; attributes missing from an existing entity fall
        // back to the defaults of a fresh CvsDirInfo.
        if (!ecu.exists()) return null;
        CvsDirInfo di = new CvsDirInfo(key);
        di.setFileCount(ecu.getInt(A_FILECOUNT, di.getFileCount()));
        di.setYoungestTimestamp(ecu.getLong(A_YOUNGEST_TS, di.getYoungestTimestamp()));
        return di;
    }

    public boolean exists(Path key) throws DbException {
        try {
            long pathID = dirDB.find(key.getPath());
            EavEntityCu ecu = new EavEntityCu(dbh.get(), ENTITY, pathID);
            return ecu.exists();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void update(CvsDirInfo di) throws IOException, DbException {
        // The directory is added to its parent's listing first, then its path is added to the
        // string table to get the id the attributes are stored under.
        dirDao.addDirToParent(di.getPath());
        long pathID = dirDB.add(di.getPath().getPath());
        EavEntityCu ecu = new EavEntityCu(dbh.get(), ENTITY, pathID);
        ecu.updateInt(A_FILECOUNT, di.getFileCount());
        ecu.updateLong(A_YOUNGEST_TS, di.getYoungestTimestamp());
    }

}
