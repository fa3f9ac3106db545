/*
 * Stores one entry per diff of a merge commit, recording the merge commit, the file path, the
 * file's commit and the commit it replaces, all as numeric ids from the shared string tables. The
 * public insert drops changes that come from the first parent and passes the rest to a
 * synchronized insert, which builds an IndexEntry and writes the key it produces. IndexEntry both
 * builds that key in getCu and parses it back, so the two must agree on part order. visit walks
 * from a starting commit onward until the visitor stops it, while visitRevisions walks only one
 * commit's entries.
 */
package com.atlassian.fisheye.hg.db;

import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.atlassian.fisheye.hg.client.HgCommitDetails;
import com.atlassian.fisheye.hg.client.HgDiffInfo;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._EntityClass;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;

import java.io.IOException;

public class MergeCommitIndex {


    /**
     * Only changes that do not come from the first parent reach the index.
     */
    public void insert(HgDiffInfo hgDiffInfo, HgCommitDetails commitDetails) throws DbException {
        if (!commitDetails.isMergeFromFirstParent(hgDiffInfo)) {
            insert(commitDetails.getCommitHash(), hgDiffInfo.getToPath(), hgDiffInfo.getCommit(), hgDiffInfo.getMergeReplaceCommit());
        }
    }


    private final InfinityDbHandle dbh;
    private final CommonStringTables commonStringTables;
    private static final _EntityClass ENTITY = DvcsSchema.Hg.E_MERGE_COMMIT;
    private static final String NULL_COMMIT = "0000000000000000000000000000000000000000";

    public MergeCommitIndex(InfinityDbHandle dbh, CommonStringTables commonStringTables) {
        this.dbh = dbh;
        this.commonStringTables = commonStringTables;
    }

    /**
     * Only one thread per instance runs this at a time, covering both the id lookups, which may
     * add new hashes, and the write.
     */
    private synchronized void insert(String commit, String path, String fileCommit, String mergeReplaceCommit) throws DbException {
        try {
            long id = getCommitId(commit);
            IndexEntry entry = new IndexEntry(id, commit, path, fileCommit, mergeReplaceCommit);
            _Cu cu = entry.getCu();
            dbh.get().insert(cu);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    /**
     * len is taken before startId is appended, so the walk is not limited to startId. It begins
     * there and continues into later commit ids until next finds no more ENTITY entries or the
     * visitor returns false.
     */
    public void visit(long startId, MergeCommitIndex.Visitor visitor) throws DbException {
        _Cu cu = _Cu.alloc().append(ENTITY);
        int len = cu.length();
        cu.append(startId);
        _ItemSpace db = dbh.get();
        try {
            while (db.next(cu, len)) {
                boolean keepGoing = visitor.visit(new MergeCommitIndex.IndexEntry(cu));
                if (!keepGoing) {
                    return;
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private long getPathId(String path) throws DbException {
        return commonStringTables.pathDB.find(path);
    }

    private String getPathName(long id) throws DbException {
        return commonStringTables.pathDB.get(id);
    }

    /**
     * A null or empty hash maps to the id of NULL_COMMIT, added if needed. An unknown hash (find
     * gives -1) is logged at debug level and then added.
     */
    private long getCommitId(String commitHash) throws DbException {
        if (StringUtil.nullOrEmpty(commitHash)) {
            return commonStringTables.changeSetIdDB.add(NULL_COMMIT);
        }
        long id = commonStringTables.changeSetIdDB.find(commitHash);
        if (id == -1) {
            Logs.APP_LOG.debug("Could not find commit " + commitHash);
            id = commonStringTables.changeSetIdDB.add(commitHash);
        }
        return id;
    }

    private String getCommitHash(long id) throws DbException {
        return commonStringTables.changeSetIdDB.get(id);
    }


    /**
     * Given a changeset, visit the index entries stored for it.
     */
    public void visitRevisions(long commitId, MergeCommitIndex.Visitor visitor) throws DbException {
        // Unlike visit, the commit id falls inside the prefix length, so only this commit's
        // entries are walked, and the visitor's boolean result is ignored.
        _Cu cu = _Cu.alloc().append(ENTITY);
        cu.append(commitId);
        int len = cu.length();
        _ItemSpace db = dbh.get();
        try {
            while (db.next(cu, len)) {
                visitor.visit(new MergeCommitIndex.IndexEntry(cu));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }



    public interface Visitor {
        boolean visit(IndexEntry entry) throws DbException;
    }


    public class IndexEntry {
        public final long id;
        public final String commit;
        public final String path;
        public final String fileCommit;
        public final String mergeReplaceCommit;

        /**
         * Reads the parts in the order getCu writes them: commit id, path id, file commit id,
         * replaced commit id, each reached by skipping one long.
         */
        public IndexEntry(_Cu cu) throws DbException {
            int len = _Cu.alloc().append(ENTITY).length();
            id = cu.longAt(len);
            commit = getCommitHash(id);
            len = cu.skipLong(len);
            path = getPathName(cu.longAt(len));
            len = cu.skipLong(len);
            fileCommit = getCommitHash(cu.longAt(len));
            len = cu.skipLong(len);
            mergeReplaceCommit = getCommitHash(cu.longAt(len));
        }

        public IndexEntry(long id, String commit, String path, String fileCommit, String mergeReplaceCommit) {
            this.id = id;
            this.commit = commit;
            this.path = path;
            this.fileCommit = fileCommit;
            this.mergeReplaceCommit = mergeReplaceCommit;
        }

        /**
         * The path uses find rather than add, so it must already be in the path table; the two
         * commit hashes go through getCommitId and are added if unknown.
         */
        public _Cu getCu() throws DbException {
            _Cu cu = _Cu.alloc();
            cu.append(ENTITY).append(id)
                    .append(getPathId(path))
                    .append(getCommitId(fileCommit))
                    .append(getCommitId(mergeReplaceCommit));
            return cu;
        }

        /**
         * After storage, a null or empty replaced commit reads back as NULL_COMMIT, so this is
         * true for entries where nothing was replaced.
         */
        public boolean isAdd() {
            return NULL_COMMIT.equals(mergeReplaceCommit);
        }

        @Override
        public String toString() {
            return "IndexEntry{" +
                    "id=" + id +
                    ", commit='" + commit + '\'' +
                    ", path='" + path + '\'' +
                    ", fileCommit='" + fileCommit + '\'' +
                    ", mergeReplaceCommit='" + mergeReplaceCommit + '\'' +
                    '}';
        }

        public boolean isReplace() {
            return !NULL_COMMIT.equals(mergeReplaceCommit);
        }
    }

}
