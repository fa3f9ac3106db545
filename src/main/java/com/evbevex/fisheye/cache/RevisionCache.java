/*
 * Declares the lookup surface of one repository's revision cache, typed by its changeset class C
 * and extending ChangeSetService<C>. Its methods cover directory listing, file revision lookup by
 * id, key, path, branch or tag, content streaming, file history, blame, changeset search and
 * counts, and branch and author queries. Most of them declare DbException, and several are
 * documented as needing an enclosing transaction. A RecentChangesParams2 drives
 * findRecentChangeSetIds and findRecentChangeSets, and registered CacheListeners are called
 * through cacheUpdated.
 */
package com.evbevex.fisheye.cache;

import com.atlassian.fecru.util.EggTimer;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.ChangesetRevision;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.ChangeSetService;
import com.google.common.base.Predicate;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.EventListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RevisionCache<C extends ChangeSet> extends ChangeSetService<C>
{
    /**
     * The callback takes no arguments, so a listener has to query the cache itself to learn what
     * changed.
     */
    public interface CacheListener extends EventListener
    {
        public void cacheUpdated();
    }

    String getRepositoryName();

    Map<Path, Integer> findPathRoots(Set<Path> paths, EggTimer timer) throws IOException, DbException;

    void visitChangesetIds(int i, UniqueStringTable.Visitor visitor) throws DbException;

    /**
     * Takes revision ids as an Iterable<Integer> and hands the matching FileRevision objects to
     * the visitor, not a collection.
     */
    void visitRevisions(Iterable<Integer> revIds, Visitor<FileRevision> visitor) throws DbException;

    String getDefaultBranch();

    boolean isLocEnabled();

    boolean isStoreDiffs();

    void addListener(CacheListener listener);

    Path[] listFiles(Path path) throws DbException;

    Path[] listDirs(Path path) throws DbException;

    boolean isFile(Path path) throws DbException;

    boolean isDir(Path path) throws DbException;

    boolean isEmptyOfFiles(Path path, String branchPoint, String toTag) throws DbException;

    /**
     * Streams the contents to out using an appropriate encoding charset. Must be called inside a Read transaction
     */
    void getTextRevision(RevInfoKey revInfoKey, OutputStream out, String fallbackEncoding, String normalizeNewlinesTo) throws IOException, DbException;

    /**
     * Returns a reader over the content of a FileRevision, while getTextRevision writes to a
     * caller's stream and is addressed by RevInfoKey.
     */
    StreamIndexedLineReader getUnicodeTextRevision(FileRevision revision, String fallbackEncoding, String normalizeNewlinesTo) throws IOException, DbException;

    /**
     * Two forms of binary access: this one returns a File, and the overload below copies into a
     * caller-supplied stream.
     */
    File getBinaryRevision(RevInfoKey revInfoKey) throws IOException, DbException;

    void getBinaryRevision(RevInfoKey revInfoKey, OutputStream out) throws IOException, DbException;

    /**
     * Must be called inside a Read transaction
     */
    Charset getTextEncoding(RevInfoKey revInfoKey) throws DbException;

    /**
     * must be called within a transaction
     */
    FileRevision getFileRevision(int revId) throws DbException;

    /**
     * must be called within a transaction
     */
    FileRevision getFileRevision(RevInfoKey revKey) throws DbException;

    /**
     * You MUST call FileRevision.isRemove() for this one.
     */
    FileRevision getFileRevision(int branchId, boolean fixed) throws DbException;

    FileRevision findFileRevision(Path path, String atRev) throws DbException;

    FileRevision getFileRevisionAtBranch(Path path, String branchName);

    /**
     * Unlike most lookups here, this and getFileRevisionAtBranch declare no DbException.
     */
    FileRevision getFileRevisionAtTag(Path path, String tagName);

    /**
     * must be called in a transaction
     */
    int getRevId(RevInfoKey key) throws DbException;

    /**
     * Returns true if this changeset is part of this repository.
     * On first call this may take several minutes.
     */
    boolean existsChangeSet(String s) throws DbException;

    /**
     * Two count overloads: one by path and a string, one by ActivityItemSearchParams.
     */
    long countChangeSets(Path path, String s) throws DbException;

    long countChangeSets(ActivityItemSearchParams aisp) throws DbException;

    String getChangeSetId(int revId) throws DbException;

    List<String> findRecentChangeSetIds(RecentChangesParams2 params2) throws DbException;

    /**
     * Takes the same params type as findRecentChangeSetIds, but returns ChangeSet objects instead
     * of id strings.
     */
    List<ChangeSet> findRecentChangeSets(RecentChangesParams2 rcp) throws DbException;

    FileRevision getLatestFileRevision(Path fileRefPath) throws DbException;


    void visitHeadRevisionsInDirectory(Path parentPath, Visitor<FileRevision> visitor) throws DbException;

    void visitHeadRevisionsOnBranchInDirectory(Path parentPath, String branchNameOrId, Visitor<FileRevision> fileRevisionVisitor) throws DbException;
    
    void visitRevisionsAtBranchPoint(String branchId, Visitor<FileRevision> visitor) throws DbException;

    void visitRevisionsForTagInDirectory(Path dir, String tag, Visitor<FileRevision> visitor) throws DbException;

    void visitHeadRevisionsAtPath(Path path, Visitor<FileRevision> visitor) throws DbException;

    void visitHeadRevisionsOnBranchAtPath(Path path, String branchId, Visitor<FileRevision> visitor) throws DbException;

    void visitHeadRevisionsOnTagAtPath(Path path, String tagId, Visitor<FileRevision> visitor) throws DbException;

    /**
     * Returns int revision ids, which getFileRevision(int) can resolve inside a transaction.
     */
    List<Integer> getHeadRevisions(Path fpath, boolean onBranch) throws DbException;

    /**
     * Finds an ancestor key using a caller-supplied Predicate over RevInfoKey.
     */
    RevInfoKey searchAncestors(RevInfoKey revKey, Predicate<RevInfoKey> predicate) throws DbException;

    /**
     * Full and plain history each come in two forms, with and without the onBranch flag.
     */
    FileHistory getFullFileHistory(Path path, boolean onBranch) throws DbException;

    /**
     * Given a list of paths, resolve any incidental changesets to persistable changesets that can be stored in
     * the database.
     * @param paths map of paths from a patched filepath to a change identifier (AKA an incidental changeset).
     */
    Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> paths) throws DbException;

    FileHistory getFileHistory(Path fpath, boolean onBranch) throws DbException;

    FileHistory getFullFileHistory(Path path) throws DbException;

    FileHistory getFileHistory(Path path) throws DbException;

    /**
     * Blame spans can be read and written per RevInfoKey; getBlame and getBlameFallback also
     * declare IOException.
     */
    List<BlameChunk> getBlameSpans(RevInfoKey revInfoKey) throws DbException;

    void setBlameSpans(RevInfoKey revInfoKey, List<BlameChunk> spans) throws DbException;

    Blame getBlame(RevInfoKey revInfoKey) throws DbException, IOException;

    Blame getBlameFallback(RevInfoKey revInfoKey) throws DbException, IOException;

    ScmType getRepositoryType();

    /**
     * Should be the increasing monotonic time in long millisecs since the repository was last modified as below the
     * Unix Epoch (Jan 1, 1970 UTC)
     */
    long getLastModifiedDate() throws DbException;

    /**
     * Returns a long and declares no DbException, unlike getLastModifiedDate.
     */
    long getCacheSerialNumber();

    DirInfo findDirInfo(Path itemPath) throws DbException;

    List<String> getSimilarChangeSetIds(String partialId) throws DbException;

    List<String> findSimilarPartialChangeSetIds(String forID) throws DbException;

    Set<Branch> getBranches() throws DbException;

    Branch getBranch(String branchId) throws DbException;

    List<String> findBranches(Path path) throws DbException;

    List<String> findAuthors(Path path) throws DbException;

    List<String> findAuthors(Path path, String branch) throws DbException;

    /**
     * Both per-author lookups return a map keyed by author name for the authors passed in.
     */
    Map<String, ChangeSet> findLatestChangesByAuthor(Path path, Collection<String> authors) throws DbException;

    Map<String, ChangeSet> findEarliestChangesByAuthor(Path path, Collection<String> authors) throws DbException;

    ChangeSet findLatestChangesetForCommitter(String committer) throws DbException;

    ChangeSet findEarliestChangesetForCommitter(String committer) throws DbException;

    ChangeSet findLatestChangeset(Path path) throws DbException;

    String getImpliedBranch(Path path);

    int findLastSuccessor(int i) throws DbException;

    Collection<String> findChangesetsWithLaterRevisions(RevInfoKey revInfoKey) throws DbException;

    /**
     * isBefore and isAfter compare two int revision ids, as returned by getRevId.
     */
    boolean isBefore(int revId1, int revId2) throws DbException;

    boolean isAfter(int revId1, int revId2) throws DbException;

    boolean isCaseSensitive();

    boolean isAuthorLocEnabled();

    List<Hunk> getHunks(RevInfoKey revInfoKey) throws DbException;

    void setQuicksearchReslurped(boolean b) throws DbException;

    public void setMetadataVersion(long i) throws DbException;

    /**
     * Redeclared from the parent type; the annotation makes compilation fail if no supertype
     * declares a matching method.
     */
    @Override
    Set<String> getAllAuthors() throws DbException;

    /**
     * Pairs with getLastModifiedDate, and declares DbException.
     */
    void touchLastModifiedDate() throws DbException;

    /**
     * Scan properties are long values keyed by string, and the getter takes a caller-supplied
     * default.
     */
    long getScanProperty(String key, long defaultVal) throws DbException;

    /**
     * @throws com.evbevex.fisheye.rep.SCMAccessException if in a dbread transaction
     */
    void setScanProperty(String key, long value) throws DbException;

    String getAuthorOfRevision(int fileRevisionId) throws DbException;

    int getVersion();

    /**
     * Both completion queries declare DbException, while markInitialCrucibleIndexingComplete
     * declares no checked exception.
     */
    boolean isInitialIndexingComplete() throws DbException;

    boolean isInitialCrucibleIndexingComplete() throws DbException;

    void markInitialCrucibleIndexingComplete();

    /**
     * Declares no checked exception, unlike most lookups here, and takes a caller-supplied list of
     * files deleted in the changeset.
     */
    List<ChangesetRevision> getChangesetRevisions(ChangeSet cs, List<FileRevision> filesDeletedInChangeSet);

    long getSubBranchId(String brOrTagName) throws DbException;

    /**
     * Takes the branch argument first and the path second, the reverse of
     * visitHeadRevisionsOnBranchAtPath, and declares no DbException.
     */
    FileRevision getHeadRevisionOnBranchAtPath(String s, Path p);
}
