/*
 * Persists per-file RCS history metadata (the binary flag, keyword expansion name, head, main
 * branch and the ids of its revisions) as attributes of an entity keyed by the file's path id.
 * load rebuilds a CvsFileHistory by resolving each stored revision id through RevInfoEAV, so a
 * file's revisions come back only if their records can be loaded there.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.cvsrep.RcsFileHistory;
import com.evbevex.fisheye.cvsrep.RcsRevisionInfo;
import com.evbevex.fisheye.cvsrep.cache.CvsFileHistory;
import com.evbevex.fisheye.cvsrep.cache.CvsRevInfo;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.obfuscate.idbn9vw1p._Attribute;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileHistEAV {

    public static final _EntityClass ENTITY = EAV.FILE_INFO;

    public static final _Attribute A_ISBINARY = new _Attribute(1L);
    public static final _Attribute A_EXPAND = new _Attribute(2L);
    public static final _Attribute A_HEAD = new _Attribute(3L);
    public static final _Attribute A_MAINBRANCH = new _Attribute(4L);
    public static final _Attribute A_REVISIONS = new _Attribute(5L);

    private final InfinityDbHandle dbh;
    private final UniqueStringTable pathDB;
    private final RevInfoEAV revInfoEav;

    public FileHistEAV(InfinityDbHandle dbh, UniqueStringTable pathDB, RevInfoEAV revInfoEav) {
        this.dbh = dbh;
        this.pathDB = pathDB;
        this.revInfoEav = revInfoEav;
    }


    /**
     * Overwrites the file's attributes; a null keyword expansion is stored as a null string.
     */
    public void update(RcsFileHistory history) throws IOException, DbException {
        long pid = pathDB.add(history.getPath().getPath());
        EavEntityCu ecu = makeEav(pid);

        ecu.updateBoolean(A_ISBINARY, history.isBinary());

        KeywordExpansion expand = history.getExpand();
        ecu.updateString(A_EXPAND, expand == null ? null : expand.getName());

        ecu.updateString(A_HEAD, history.getHead());
        ecu.updateString(A_MAINBRANCH, history.getMainBranch());

        // Old revision ids are deleted first so each update replaces the list instead of appending
        // to it.
        ecu.deleteValues(A_REVISIONS);
        for (RcsRevisionInfo info : history.getRevisions()) {
            ecu.addLong(A_REVISIONS, info.getRevID());
        }
    }

    public CvsFileHistory load(Path path, String repositoryName) throws IOException, DbException {
        long pid = pathDB.find(path.getPath());
        // A find result of -1 means the path was never added, so there is no history.
        if (pid == -1) return null;

        EavEntityCu ecu = makeEav(pid);
        if (!ecu.exists()) return null;

        CvsFileHistory history = new CvsFileHistory(
                ecu.getBoolean(A_ISBINARY, false),
                ecu.getString(A_EXPAND, null),
                path,
                ecu.getString(A_HEAD, null),
                ecu.getString(A_MAINBRANCH, null),
                loadRevisions(ecu, repositoryName));

        return history;
    }

    public boolean exists(Path path) throws IOException, DbException {
        long pid = pathDB.find(path.getPath());
        if (pid == -1) return false;
        return makeEav(pid).exists();
    }

    /**
     * Builds a map from revision string to revision info; ids that RevInfoEAV cannot load are
     * dropped, and if two ids share a revision string the later one wins.
     */
    private Map<String, CommonFileRevision> loadRevisions(EavEntityCu ecu, String repositoryName) throws IOException, DbException {
        HashMap<String, CommonFileRevision> map = new HashMap<String, CommonFileRevision>();
        LongList revids = ecu.getLongs(A_REVISIONS);
        for (int i = 0; i < revids.size(); i++) {
            // Stored values were written from getRevID and are narrowed back to int for
            // RevInfoEAV.load.
            int revid = (int) revids.getLong(i);
            CvsRevInfo info = revInfoEav.load(revid, repositoryName);
            if (info != null) map.put(info.getRevision(), info);
        }
        return map;
    }

    private EavEntityCu makeEav(long pid) throws IOException, DbException {
        _Cu cu = _Cu.alloc(pid);
        return new EavEntityCu(dbh.get(), ENTITY, cu);
    }

    /**
     * Reads only the head attribute without loading any revisions; null when the path or its head
     * is unknown.
     */
    public String getHeadRevision(Path path) throws IOException, DbException {
        long pid = pathDB.find(path.getPath());
        if (pid == -1) return null;
        return makeEav(pid).getString(A_HEAD, null);
    }

}
