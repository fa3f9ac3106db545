/*
 * Widens the revision cache with the transaction controls and raw storage behind it: commit and
 * rollback, the InfinityDB handle, the per-repository and cross-repository Lucene connections, the
 * string tables, and the changeset, file-revision and common revision-info DAOs, plus setters for
 * the cache version and indexing phase.
 */
package com.evbevex.fisheye.cache;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.FileRevisionDAO;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingState;
import com.evbevex.fisheye.rep.impl.ChangeSetDAO;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

/**
 * The revision cache as the scanners, upgrade tasks and line-count calculator see it: the
 * storage behind the cache besides what the web pages read.
 */
public interface InternalRevisionCache<C extends ChangeSet> extends RevisionCache<C> {

    /**
     * Commit and rollback report storage failures as DbException rather than IOException.
     */
    void commit() throws DbException;

    void rollback() throws DbException;

    InfinityDbHandle getInfDb();

    LuceneConnection<LuceneIndexes> getLuceneConnection();

    LuceneConnection<CrossRepLuceneIndexes> getCrossRepLuceneConnection();

    CommonStringTables getStringTables();

    ChangeSetDAO<?, ?> getChangeSetDAO();

    FileRevisionDAO<? extends FileRevision> getFileRevisionDAO();

    CommonRevInfoDAO getCommonRevInfoDAO();

    /**
     * Declares no DbException, unlike getMetadataVersion and setIndexingPhase.
     */
    void setVersion(int version);

    long getMetadataVersion() throws DbException;

    void setIndexingPhase(IndexingState phase) throws DbException;

    /**
     * Passes each file revision carrying the tag to the visitor; a lookup failure surfaces as
     * DbException.
     */
    void visitRevisionsForTag(String tag, Visitor<FileRevision> visitor) throws DbException;
}
