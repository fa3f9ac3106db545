/*
 * Stores and reads the directory tree of a repository. Each path string becomes a numeric id
 * through the shared path string table, and each directory is an EAV entity under DirInfo keyed by
 * that id, holding the ids of its child directories and files. The add methods register paths and
 * link children to parents, load and exists read the entity, and the list methods turn stored
 * child ids back into Path objects. The caseSensitive flag decides the form of each path that is
 * registered and looked up.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Provides basic operations for the common DirInfo table.
 *
 */
public class CommonDirInfoDAO {
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    private final boolean caseSensitive;

    public CommonDirInfoDAO(InfinityDbHandle dbh, CommonStringTables stringTables, boolean caseSensitive) {
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
    }


    public CommonDirInfo load(Path key) throws DbException {
        // A null key, a path with no id in the string table (find gives -1) or an id with no
        // stored entity all give null.
        if (key == null) return null;

        try {
            String path = key.getPath(caseSensitive);
            long dirid = stringTables.pathDB.find(path);
            if (dirid == -1L)
                return null;

            EavEntityCu eav = makeEav(dirid);
            if (!eav.exists()) {
                return null;
            }

            CommonDirInfo di = new CommonDirInfo();
            di.setPath(key);
            // Only the path and the subtree date range are set on the returned object.
            di.setSubTreeDateRange(eav.getRevisionDateRange(CommonSchema.DirInfo.A_SUBTREE_DATERANGE, di.getSubTreeDateRange()));
            return di;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public Collection<Path> listDirs(Path dir) throws DbException {
        // Without case sensitivity, the list reads the ids of the paths as given, which
        // addDirToParent stores. Directories therefore come back in their original spelling rather
        // than in the form used as the key.
        if (caseSensitive) {
            return listChildren(dir, CommonSchema.DirInfo.A_CHILD_DIRS, stringTables.pathDB);
        } else {
            return listChildren(dir, CommonSchema.DirInfo.A_CHILDPRESERVED_ID, stringTables.pathDB);
        }
    }

    public Collection<Path> listFiles(Path dir) throws DbException {
        // Files have no list of paths as given, so in case-insensitive mode their paths come back
        // lowercased, as addFileToParent stored them.
        return listChildren(dir, CommonSchema.DirInfo.A_CHILD_FILES, stringTables.pathDB);
    }

    private Collection<Path> listChildren(Path dir, _Attribute attr, UniqueStringTable table) throws DbException {
        try {
            String path = dir.getPath(caseSensitive);
            long dirid = stringTables.pathDB.find(path);
            EavEntityCu eav = makeEav(dirid);

            LongList ids = eav.getLongs(attr);

            // The TreeSet returns the children sorted and drops duplicate paths.
            TreeSet<Path> result = new TreeSet<Path>();

            for (int i = 0; i < ids.size(); i++) {
                long strid = ids.getLong(i);
                String str = table.get(strid);
                result.add(new Path(str));
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private EavEntityCu makeEav(long dirid) throws DbException {
        _ItemSpace db = dbh.get();
        return new EavEntityCu(db, CommonSchema.DirInfo.ENTITY, dirid);
    }

    public void addDirToParent(Path dir) throws IOException, DbException {
        // The root has no parent to link to.
        if (dir.isRoot()) return;


        String childDir = dir.getPath(caseSensitive);
        String parent = dir.getParent().getPath(caseSensitive);

        long childDirid = stringTables.pathDB.add(childDir);
        long parentid = stringTables.pathDB.add(parent);

        EavEntityCu parentEav = makeEav(parentid);
        parentEav.addLong(CommonSchema.DirInfo.A_CHILD_DIRS, childDirid);
        // Case-insensitive mode also records the id of the path as given, which listDirs reads
        // back.
        if (!caseSensitive) {
            long preservedId = stringTables.pathDB.add(dir.getPath());
            parentEav.addLong(CommonSchema.DirInfo.A_CHILDPRESERVED_ID, preservedId);
        }
    }

    public void addFileToParent(Path file) throws IOException, DbException {

        long childFileid;
        long parentid;

        if (caseSensitive) {
            childFileid = stringTables.pathDB.add(file.getPath());
            parentid = stringTables.pathDB.add(file.getParent().getPath());
        } else {
            childFileid = stringTables.pathDB.add(file.getPath().toLowerCase(Locale.US));
            parentid = stringTables.pathDB.add(file.getParent().getPath().toLowerCase(Locale.US));
        }

        EavEntityCu parentEav = makeEav(parentid);
        parentEav.addLong(CommonSchema.DirInfo.A_CHILD_FILES, childFileid);

    }

    public boolean exists(Path key) throws DbException {
        try {
            long pathID = stringTables.pathDB.find(key.getPath(caseSensitive));

            _ItemSpace db = dbh.get();

            EavEntityCu ecu = new EavEntityCu(db, CommonSchema.DirInfo.ENTITY, pathID);
            return ecu.exists();

        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Turns an entry recorded as a file into a directory: its id is removed from the parent's file
     * list, and it is then added as a child directory. An IOException surfaces as a DbException,
     * which the method does not declare, so DbException is unchecked.
     */
    public void updateToDir(Path dir) {
        try {
            long childFileid;
            long parentid;

            if (caseSensitive) {
                childFileid = stringTables.pathDB.add(dir.getPath());
                parentid = stringTables.pathDB.add(dir.getParent().getPath());
            } else {
                childFileid = stringTables.pathDB.add(dir.getPath().toLowerCase(Locale.US));
                parentid = stringTables.pathDB.add(dir.getParent().getPath().toLowerCase(Locale.US));
            }

            EavEntityCu parentEav = makeEav(parentid);
            parentEav.deleteLong(CommonSchema.DirInfo.A_CHILD_FILES, childFileid);
            addDirToParent(dir);

        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
