package com.evbevex.fisheye.cvsrep.cache;

import com.atlassian.fisheye.db.BranchDAO;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Set;

/**
 * The store of a CVS repository's revisions, folders and file histories, and of the changesets
 * worked out from them.
 */
public interface RevisionInfoCache extends FileRevisionDAO<CvsRevInfo> {

    InfinityDbHandle getInfDb();

    CommonStringTables getCommonStringTables();

    CvsChangeSetDAO getChangeSetDAO();

    void setBranchDAO(BranchDAO branchDAO);

    boolean isCaseSensitive();

    /**
     * Stores newly read file histories and their revisions.
     */
    void index(List<RcsFileHistoryFactory.Result> histories) throws DbException, LicensePolicyException;

    CvsRevInfo findRevInfo(RevInfoKey key) throws DbException;

    CvsRevInfo findRevInfo(int revid) throws DbException;

    FileHistory findFileHistory(Path path) throws DbException;

    String getHeadRevision(Path path) throws DbException;

    void putDirInfo(CvsDirInfo dirInfo) throws DbException;

    DirInfo findDirInfo(Path path) throws DbException;

    CvsDirInfo findCvsDirInfo(Path path) throws DbException;

    boolean isDir(Path path) throws DbException;

    boolean isFile(Path path) throws DbException;

    Path[] listDirs(Path dir) throws DbException;

    Path[] listFiles(Path dir) throws DbException;

    /**
     * Puts the revisions waiting for a changeset, dated before noLaterThan, into changesets.
     *
     * @return whether any revision was put into one
     */
    boolean scanForChangesets(long noLaterThan, RepositoryStatus status, Set<CvsCSID> changesets) throws DbException;

    CvsCSID getChangeSetId(int revid) throws DbException;

    CvsCSID getChangeSetId(RevInfoKey key) throws DbException;

    List<String> getSimilarChangeSetIds(CvsCSID id) throws DbException;

    IntList getChangeSet(CvsCSID csid) throws DbException;

    long getLastModified() throws DbException;

    /**
     * Notes that the store changed now.
     */
    void touch() throws DbException;

    void commit() throws DbException;
}
