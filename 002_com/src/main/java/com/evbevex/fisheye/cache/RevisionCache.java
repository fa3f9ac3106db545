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
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;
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

/**
 * An interface representing a cache of file revisions, or, if you will, a conceptual "repository".
 * All repository types are to be represented by this interface.
 */
public interface RevisionCache<C extends ChangeSet> extends ChangeSetService<C>
{

    /**
     * @return The ID of the repository this cache represents.
     */
    String getRepositoryName();

    /**
     * @param paths paths to query, either all from one repository or absolute clean paths.
     * @return sorted Map keyed by paths and valued to the ids of their currently lowest common ancestor directory which there
     *         is one unique Dirstate. The key does not necessarily have to correspond to the value instance.
     */
    Map<Path, Integer> findPathRoots(Set<Path> paths) throws IOException, DbException;

    /**
     * Overload of findPathRoots(Set) that also accepts an EggTimer. Same checked exceptions.
     */
    Map<Path, Integer> findPathRoots(Set<Path> paths, EggTimer timer) throws IOException, DbException;

    /**
     * Changesets are addressed here by an int index rather than by their string id. getChangeSetId
     * maps that index to the id.
     */
    void visitChangesetIds(int changesetIndex, UniqueStringTable.Visitor visitor) throws DbException;

    /**
     * Revisions are identified by int ids, the same kind returned by getRevId.
     */
    void visitRevisions(Iterable<Integer> revIds, Visitor<FileRevision> visitor) throws DbException;

    /**
     * get the name of the default branch, which could be the trunk or http/trunk.
     *
     * @return default branch.
     */
    String getDefaultBranch();

    /**
     * Returns true if this repo is LOC enabled
     */
    boolean isLocEnabled();

    /**
     * Returns true if this repo is to be diffed server-side
     */
    boolean isStoreDiffs();

    /**
     * A listener that can observe the cache for important updates. e.g. when changes are slurped
     *
     * @param l listener to add to this cache.
     */
    void addListener(CacheListener l);

    /**
     * Lists files under a directory.
     *
     * @param path a directory path.
     * @return a sorted array.
     */
    Path[] listFiles(Path path) throws DbException;

    /**
     * Lists directories under a directory.
     *
     * @param path a directory path.
     * @return a sorted array.
     */
    Path[] listDirs(Path path) throws DbException;

    /**
     * @param path the path of interest.
     * @return true if its a file, false if it's root, or if the file does not exist.
     */
    boolean isFile(Path path) throws DbException;

    /**
     * Companion to isFile. Both can be false for a path that does not exist.
     */
    boolean isDir(Path path) throws DbException;

    boolean isEmptyOfFiles(Path path, String branch, String tag) throws DbException;

    /**
     * Multiplexes a text revision encoded per the named charset to an output stream.
     *
     * @param key                  a revision key (Path & revId)
     * @param out                  the output stream to receive the text (no newline translation is done)
     * @param encoding             the text encoding to get the revision in
     * @param onFailFallbackEncode the fallback text encoding to get the revision in, should the first one fail
     */
    void getTextRevision(RevInfoKey key, OutputStream out, String encoding, String onFailFallbackEncode)
        throws IOException, DbException;

    /**
     * Creates a lightweight lazily-paged map of the lines of a text file revision in the specified encoding.
     *
     * @param revision             a file revision which must be in a known text format
     * @param encoding             the text encoding to get the revision in
     * @param onFailFallbackEncode the fallback text encoding to get the revision in, should the first one fail
     * @return a implementation of the revision in Unicode
     */
    StreamIndexedLineReader getUnicodeTextRevision(FileRevision revision, String encoding, String onFailFallbackEncode)
        throws IOException, DbException;

    /**
     * Returns a File, unlike the overload below, which copies the same revision into a
     * caller-supplied stream.
     */
    File getBinaryRevision(RevInfoKey key) throws IOException, DbException;

    /**
     * Copy the binary revision identified by revKey to the supplied stream.
     *
     * @param rev the revision to get
     * @param out the output stream to receive the file data
     * @throws IOException if something went wrong reading the revision from disk
     */
    void getBinaryRevision(RevInfoKey rev, OutputStream out) throws IOException, DbException;

    public Charset getTextEncoding(RevInfoKey key) throws DbException;


    /**
     * Lookup by int revision id. The overload below takes a RevInfoKey, and getRevId converts a
     * key to that int.
     */
    FileRevision getFileRevision(int rev) throws DbException;

    FileRevision getFileRevision(RevInfoKey revKey) throws DbException;

    int getRevId(RevInfoKey revKey) throws DbException;


    /**
     * Takes a symbolic revision string, not the int index used by getChangeSetId.
     */
    boolean existsChangeSet(String symrev) throws DbException;

    /**
     * @param path   base path for the count 
     * @param branch for path-based branchd repository, it is like "trunk", "branch_1", or null. for sub branches, we can also merge them
     * @return # of changesets, which contains changes under path.
     */
    long countChangeSets(Path path, final String branch) throws DbException;

    /**
     * @param params
     * @return max count is determined by params.getMinDate() and params.getMaxDate() range, as well as those lower and upper bounds.
     */
    long countChangeSets(ActivityItemSearchParams params) throws DbException;


    /**
     * find the globally unique id (normally a sha1) for a revision.
     *
     * @param changesetId
     */
    String getChangeSetId(int changesetId) throws DbException;

    /**
     * @return the maximum number of changeset ids matched by the query.
     */
    List<String> findRecentChangeSetIds(RecentChangesParams2 params) throws DbException;

    /**
     * Queries changesets matching criteria defined in #params.
     *
     * @return a unsorted list of matched changesets.
     */
    List<ChangeSet> findRecentChangeSets(RecentChangesParams2 params) throws DbException;

    /**
     * @return If given the root, returns the latest file revision for any file in the whole repository.
     */
    FileRevision getLatestFileRevision(Path path) throws DbException;

    /**
     * visitor is not permitted to modify the cache. this method provides a much faster way to get head revisions than
     * {@link #getHeadRevisions}, especially when patchsets are stored.
     *
     * @param visitor
     * @throws DbException
     */
    void visitHeadRevisionsInDirectory(Path path, Visitor<FileRevision> visitor) throws DbException;

    /**
     * Apply the visitor to head revisions under a certain directory that are associated with specific branch.
     *
     * @param dir
     * @param branch
     * @param visitor
     * @throws DbException
     */
    void visitHeadRevisionsOnBranchInDirectory(Path dir, String branch, Visitor<FileRevision> visitor) throws DbException;


    /**
     * @param branch
     */
    void visitRevisionsAtBranchPoint(String branch, Visitor<FileRevision> visitor) throws DbException;

    /**
     * The tag variant of the branch-scoped directory visitors above.
     */
    void visitRevisionsForTagInDirectory(Path dir, String tagName, Visitor<FileRevision> visitor) throws DbException;

    /**
     * The *AtPath visitors below mirror the *InDirectory ones, keyed by path, branch or tag.
     */
    void visitHeadRevisionsAtPath(Path path, Visitor<FileRevision> visitor) throws DbException;

    void visitHeadRevisionsOnBranchAtPath(Path path, final String branch, Visitor<FileRevision> visitor)
        throws DbException;

    void visitHeadRevisionsOnTagAtPath(Path path, final String tag, Visitor<FileRevision> visitor)
        throws DbException;

    /**
     * The fast flag is passed straight through. getFullFileHistory and getFileHistory accept the
     * same flag.
     */
    List<Integer> getHeadRevisions(Path file, boolean fast) throws DbException;

    /**
     * The predicate decides which ancestor keys are visited, starting from start.
     */
    RevInfoKey searchAncestors(RevInfoKey start, Predicate<RevInfoKey> visitCondition) throws DbException;

    FileHistory getFullFileHistory(Path file, boolean fast) throws DbException;

    /**
     * Input and output are both keyed by Path. The output value is a String per path.
     */
    Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> revisionsByPath) throws DbException;

    FileHistory getFileHistory(Path file, boolean fast) throws DbException;

    FileHistory getFullFileHistory(Path file) throws DbException;

    FileHistory getFileHistory(Path file) throws DbException;

    /**
     * associate blame data for this revision. this should be pretty rare, only occur during incremental updates.
     */
    void setBlameSpans(RevInfoKey revKey, List<BlameChunk> lineAnnotations) throws DbException;

    /**
     * Reads what setBlameSpans stores for the same key.
     */
    List<BlameChunk> getBlameSpans(RevInfoKey revKey) throws DbException;

    Blame getBlame(RevInfoKey revision) throws DbException, IOException;

    /**
     * Same signature as getBlame, declared as a separate entry point.
     */
    Blame getBlameFallback(RevInfoKey revision) throws DbException, IOException;

    /**
     * @return revision system the cached repository
     */
    ScmType getRepositoryType();

    /**
     * touchLastModifiedDate updates the value returned here.
     */
    long getLastModifiedDate() throws DbException;

    /**
     * return a number which can be used to determine if cache modification has happened sometime during the query. If the
     * number has not changed, then there is a good guarantee the cache has not changed during that query. This api is kind
     * of a hack...
     */
    long getCacheSerialNumber();

    /**
     * find metainfo of a directory only if fisheye has that directory.
     */
    DirInfo findDirInfo(Path dir) throws DbException;

    /**
     * @param path       path of existing directory in repository
     * @param recursive
     * @param entityType
     * @return set of entity ids reachable from the given path. if recursive is false, exclude the subtree
     *         reachable from a path deeper than {@code path}
     */
    Set<Long> findMatchingIds(Path path, boolean recursive, _EntityClass entityType) throws DbException;

    /**
     * @param changesetId
     * @return changesets which have the changesetId as a substring.
     */
    List<String> getSimilarChangeSetIds(String changesetId) throws DbException;

    /**
     * @param partialId
     * @return list of ids matching the partialId
     */
    List<String> findSimilarPartialChangeSetIds(String partialId) throws DbException;

    /**
     * @return list of branches and tags in the repository
     */
    Set<String> getAllBranches() throws DbException;

    /**
     * Returns Branch objects, whereas getAllBranches returns names of both branches and tags.
     */
    Set<Branch> getBranches() throws DbException;

    /**
     * @param branchName arbitrary branch or tag name
     * @return Branch object if a branch/tag with the given name exists, {@code null} otherwise
     * @throws DbException
     */
    Branch getBranch(String branchName) throws DbException;

    List<String> findBranches(Path path) throws DbException;

    /**
     * @param path the path local to this cache
     * @return authors with latest commits. The list is ordered.
     */
    List<String> findAuthors(Path path) throws DbException;

    /**
     * @param namePrefix The prefix of the usernames to return
     * @return A List of user names that begin with {@code namePrefix} that have recently committed
     *         changesets to {@code path}.
     */
    public List<String> findAuthors(Path path, String namePrefix) throws DbException;

    /**
     * @param coveredPath directory path or file path
     * @param committers  a collection of committer names
     * @return hash which stores the Changeset object with founding time, otherwise missed from the map.
     */
    Map<String, ChangeSet> findLatestChangesByAuthor(Path coveredPath, Collection<String> committers) throws DbException;

    /**
     * @param coveredPath directory path or file path
     * @param committers  a collection of committer names
     * @return hash which stores the Changeset object with founding time, otherwise missed from the map.
     */
    Map<String, ChangeSet> findEarliestChangesByAuthor(Path coveredPath, Collection<String> committers) throws DbException;

    /**
     * @param committer author name
     * @return the latest changeset the committer has ever made in the repo, null if none.
     */
    ChangeSet findLatestChangesetForCommitter(String committer) throws DbException;

    /**
     * @param committer author name
     * @return the earliest changeset the committer has made in the repo
     */
    ChangeSet findEarliestChangesetForCommitter(String committer) throws DbException;

    ChangeSet findLatestChangeset(Path path) throws DbException;

    /**
     * @param fullpath
     * @return for root based repository, it extracts the branch pseudonym from the fullpath, the default branch could be
     *         "trunk".
     */
    String getImpliedBranch(Path fullpath);


    /**
     * return the revision which is the newset related to the given revId.
     *
     * @param revId
     * @return max(current, parent<sup>*</sup>(current))
     */
    int findLastSuccessor(int revId) throws DbException;

    /**
     * try to find out which of the projects (basePaths) which have revisions with commit order later than the given
     * revision.
     *
     * @return null if the revision is already the latest.
     */
    Collection<String> findChangesetsWithLaterRevisions(RevInfoKey revInfo) throws DbException;

    /**
     * @param r1 rev 1
     * @param r2 rev 2
     * @return true if r1 is before r2 in the DAG
     */
    boolean isBefore(int r1, int r2) throws DbException;

    /**
     * @param r1 rev 1
     * @param r2 rev 2
     * @return true if r1 is after r2 in the DAG
     */
    boolean isAfter(int r1, int r2) throws DbException;

    /**
     * Decides whether path comparisons against this cache must respect case.
     */
    boolean isCaseSensitive();

    /**
     * Returns true if this repo is Author LOC enabled
     */
    boolean isAuthorLocEnabled();

    List<Hunk> getHunks(RevInfoKey key) throws DbException;

    void setQuicksearchReslurped(boolean v) throws DbException;

    void setMetadataVersion(long v) throws DbException;

    /**
     * Redeclared here so that implementations of this interface may throw DbException.
     */
    @Override
    Set<String> getAllAuthors() throws DbException;

    void touchLastModifiedDate() throws DbException;

    /**
     * Paired with setScanProperty, which stores a long under the same key.
     */
    long getScanProperty(String key, long nValue) throws DbException;

    void setScanProperty(String key, long val) throws DbException;

    String getAuthorOfRevision(int revId) throws DbException;

    int getVersion();

    /**
     * The initial and initial-CRU states are queried separately. Only the CRU state has a mark
     * method here, and that method declares no DbException.
     */
    boolean isInitialDone() throws DbException;

    boolean isInitialCruDone() throws DbException;

    void markInitialCruDone();

    /**
     * Takes a list argument alongside the changeset and declares no checked exception, unlike most
     * lookups here.
     */
    List<ChangesetRevision> getChangesetRevisions(ChangeSet changeSet, List<FileRevision> outFileRevisions);

    long getSubBranchId(String tp) throws DbException;

    /**
     * Listens to a limited set of things regarding the cache. If this interface grows too big, we might need to consider a
     * decent event model.
     */
    interface CacheListener extends EventListener
    {
        /**
         * Takes no arguments, so a listener learns only that something changed and must query the
         * cache again for details.
         */
        public void cacheUpdated();
    }


}
