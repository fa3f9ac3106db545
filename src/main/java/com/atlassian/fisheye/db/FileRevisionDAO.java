package com.atlassian.fisheye.db;

import com.atlassian.fisheye.StoppableVisitor;
import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.LineCountState;
import com.google.common.base.Predicate;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

/**
 * Provides a higher-level DAO access to FileRevision objects.
 */
public interface FileRevisionDAO<F extends FileRevision> {
    CommonRevInfoDAO getCommonRevInfoDAO();

    IntList getChangeSetRevids(String changeId) throws DbException;

    /**
     * The result is an F, but the predicate sees only FileRevision, so tests can use only
     * FileRevision members.
     */
    F searchChangeSetRevisions(String changeSetId, Predicate<FileRevision> visitor) throws DbException;

    /**
     * This overload filters through the StoppableVisitor itself. The overload below takes a plain
     * Visitor and a separate Predicate over Integer.
     */
    void visitChangeSetRevisions(String changesetId, StoppableVisitor<FileRevision> visitor) throws DbException;

    void visitChangeSetRevisions(String changesetId, Visitor<FileRevision> visitor, Predicate<Integer> predicate) throws DbException;

    /**
     * Loads the specified file revision.
     *
     * @param revid unique file revision id
     * @return file revision
     * @throws com.evbevex.fisheye.rep.DbException
     *          error reading from the backing store
     */
    F load(int revid) throws DbException;

    /**
     * This overload takes an int id. The RevInfoKey overload below does the same lookup by key,
     * and getKey and getId convert between the two forms.
     */
    F loadLazy(int revid) throws DbException;

    /**
     * Loads a limited set of information about the specified revision.
     *
     * @param key the revision
     * @return the revision
     * @throws com.evbevex.fisheye.rep.DbException an error occured loading from the backing store
     */
    F loadLazy(RevInfoKey key) throws DbException;


    /**
     * Gets just the key of the specified revision.
     *
     * @param id the revision
     * @return the key
     * @throws com.evbevex.fisheye.rep.DbException an error occured loading from the backing store
     */
    RevInfoKey getKey(int id) throws DbException;

    /**
     * Gets just the id of the specified revision.
     *
     * @param key the revision
     * @return the id
     * @throws com.evbevex.fisheye.rep.DbException an error occured loading from the backing store
     */
    int getId(RevInfoKey key) throws DbException;

    /**
     * Inserts a revision and associates an ancestor with it.
     *
     * @param revision      the revision to add
     * @param ancestorLink  the ancestor to link to the revision, which is expected to be a predecessor of the revision
     * @param skipOversized whether to silently drop oversized revisions
     * @return the id of the revision
     * @throws com.evbevex.fisheye.rep.DbException for database io errors
     */
    int insertNew(F revision, AncestorLink ancestorLink, boolean skipOversized) throws DbException, LicensePolicyException;

    String getRepName();

    /**
     * See {@link com.evbevex.fisheye.rep.impl.BaseFileRepository#getDiffRevision(FileRevision)}
     *
     * @param revision a revision that is thought to be diffable
     * @return the revision for diffing, possibly a different one if the original one shouldn't be diffed.
     */
    F getDiffRevision(F revision) throws DbException;

    /**
     * Searches back up the ancestry path of a revision and calls the predicate for each revision touched.
     *
     * @param revisionKey the revision to begin searching from
     * @param pred        this will be called for every revision touched in the search, and the search will stop when the predicate returns true
     * @return the revision on which the predicate returned true
     */
    RevInfoKey searchAncestors(RevInfoKey revisionKey, Predicate<RevInfoKey> pred, boolean searchTags) throws DbException;

    /**
     * Path is written fully qualified, but it names the same type as the imported
     * com.evbevex.fisheye.Path.
     */
    Iterable<com.evbevex.fisheye.Path> getPathsInChangeset(String changeSetId);

    /**
     * Returns a raw date as longs from the underlying store.
     *
     * @param revid the revision for which we want the date
     * @return the date
     * @throws com.evbevex.fisheye.rep.DbException wrapper around infinity io exception
     */
    long getDate(int revid) throws DbException;

    AncestorLink getAncestorLink(int revid) throws DbException;

    /**
     * DbException is thrown elsewhere from methods that do not declare it, so it is unchecked.
     * These throws clauses document the failure rather than force callers to handle it.
     */
    boolean isDead(int revId) throws DbException;

    boolean isAdded(int revId) throws DbException;

    boolean isBinary(int revId) throws DbException;

    boolean isOversize(int revId) throws DbException;

    boolean isMove(int revId) throws DbException;

    boolean isMetadataOnly(int revId) throws DbException;

    boolean isCopy(int revId) throws DbException;

    boolean isModify(int revId) throws DbException;

    /**
     * isFile and isDir declare no exception, unlike the other is* checks.
     */
    boolean isFile(int revid);

    boolean isDir(int revid);
    
    LineCountState getLineCountState(int id);

    List<String> getBranchPoints(int revId) throws DbException;

    Iterable<F> getRevisionIterable(String changesetid) throws DbException;

    String getAuthor(int id);

    String getDisplayRevision(int id);

    String getRevision(int id);
}
