/*
 * Serves one Subversion repository's file, directory, history, blame and content data. It does
 * this by pairing a database-backed revision index, reached through SvnRevInfoDAO and
 * SvnChangeSetDAO, with live SVN clients drawn from a bounded pool. Index lookups turn a path plus
 * changeset number into an internal revid, with -1 meaning no match, and then load the revision
 * record for that revid. Paths under a tag are sent through SvnLogicalPathMatcher to a logical
 * path plus tag name, and the DAO's tagged lookups are used instead of the base-class directory
 * cache. Content, blame, property and export work borrows a client with allocateClient, and every
 * such method hands it back through returnClient in a finally block.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fisheye.svn.Svn2FileHistory;
import com.atlassian.fisheye.Visitor;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermLookupQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.SortedMapFileHistory;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnSchema;
import com.evbevex.fisheye.svn.db.SvnStringTables;
import com.evbevex.fisheye.svn.lucene.SvnConstants;
import com.evbevex.fisheye.svn.util.SvnPropertyUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.google.common.collect.Multimaps;
import com.google.common.collect.TreeMultimap;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.subversion.javahl.callback.BlameCallback;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;

/**
 * SVN cache object
 */
public class SvnCache extends BaseDirInfoCache<SvnRevInfo, SvnChangeSet, SvnStringTables> {
    /**
     * Source of the path matcher, repository URLs, default charset, case sensitivity and name used
     * throughout the cache.
     */
    private final SvnRepositoryInfo repositoryInfo;
    /**
     * Holds SvnThrottledClient instances created by the factory; the constructor sets its size
     * limits and how long a borrower waits.
     */
    private final GenericObjectPool clientPool;
    /**
     * Revision index access: maps path and changeset to revid and reads types, properties, tags
     * and keys for a revid.
     */
    private final SvnRevInfoDAO fileRevDAO;
    /**
     * Changeset index access, used for changeset loads and revision property updates.
     */
    private final SvnChangeSetDAO csDAO;

    /**
     * The DAOs are built after super() because they need getInfDb() and getStringTables(). csDAO
     * must come after fileRevDAO because getFileRevisionDAO() returns that field, and it would
     * still be null if the order were swapped.
     */
    public SvnCache(long cacheSerial, int version, SvnRepositoryInfo repInfo,
                    LuceneConnection<LuceneIndexes> indexConnection, InfinityDbHandle dbh,
                    LicenseEnforcer licenseEnforcer, CrossRepLuceneIndex crossRepLuceneIndex,
                    final SvnClientFactory clientFactory) {
        super(cacheSerial, version, dbh, indexConnection, new SvnStringTables(dbh), licenseEnforcer, crossRepLuceneIndex,
                repInfo.isCaseSensitive());
        repositoryInfo = repInfo;
        clientPool = new GenericObjectPool(clientFactory);

        // max number of instances
        clientPool.setMaxActive(SvnConstants.MAX_CLIENTS);

        // max number of idle instances
        clientPool.setMaxIdle(SvnConstants.MAX_IDLE_CLIENTS);

        // default option
        clientPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);

        // 20 sec max for getting a client
        clientPool.setMaxWait(SvnConstants.MAX_CLIENT_WAIT);
        fileRevDAO = new SvnRevInfoDAO(getInfDb(), getStringTables(), repositoryInfo.getPathMatcher(),
                repositoryInfo.getName(), getLicenseEnforcer());
        csDAO = new SvnChangeSetDAO(repositoryInfo.getConfig().getStatus(), getInfDb(), getStringTables(), getFileRevisionDAO(), getLicenseEnforcer());
    }

    /**
     * With WHEN_EXHAUSTED_BLOCK, a borrow waits up to MAX_CLIENT_WAIT when all clients are out.
     * Any pool failure, including that timeout or a factory error, is rethrown as a DbException
     * naming the repository. The caller owns the client until it passes it to returnClient.
     */
    public SvnThrottledClient allocateClient() throws DbException {
        try {
            return (SvnThrottledClient) clientPool.borrowObject();
        } catch (Exception e) {
            throw new DbException("Unable to allocate an SVN client for " + repositoryInfo.getRepositoryDescriptor(), e);
        }
    }

    /**
     * Null is ignored so callers can call this from finally even when allocation failed. Errors
     * while returning are logged, not thrown, so they cannot hide an exception already on its way
     * out of the caller.
     */
    public void returnClient(SvnThrottledClient client) {
        if (client != null) {
            try {
                clientPool.returnObject(client);
            } catch (Exception e) {
                Logs.APP_LOG.error("Exception returning client instance", e);
            }
        }
    }

    public SvnRevInfoDAO getFileRevisionDAO() {
        return fileRevDAO;
    }

    public SvnChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    /**
     * Return specific file revision
     */
    public FileRevision getFileRevision(int revid) throws DbException {
        // Loads by internal revid, the same id produced by getRevId and the other DAO lookups.
        return fileRevDAO.load(revid);
    }

    /**
     * The key's revision string must be a decimal SVN revision number; anything else gives null
     * rather than an exception. A path with no record at that changeset also gives null. For a tag
     * path whose loaded record is stored under a different path, the SVN revision on the result is
     * replaced by the one recorded on the tag's physical root at the same changeset.
     */
    public FileRevision getFileRevision(RevInfoKey rkey) throws DbException {
        if (rkey == null) {
            return null;
        }
        Path path = rkey.getPath();
        long rev;
        try {
            rev = Long.parseLong(rkey.getRev());
        }
        catch (NumberFormatException e) {
            Logs.APP_LOG.debug("Invalid revision: " + rkey);
            return null;
        }

        // -1 here means the index holds no revision of this path at that changeset.
        int revid = fileRevDAO.getRevId(path, rev);
        SvnRevInfo revInfo = null;
        if (revid != -1) {
            revInfo = fileRevDAO.load(revid);
            String container = repositoryInfo.getPathMatcher().getContainerId(path);
            // A container id starting with "tag:" is how the matcher marks a tag container; other
            // containers skip the tag-root correction.
            if (container.startsWith("tag:") && !revInfo.getPath().equals(path)) {
                //tag paths are tricky to get from within the entity.  So we fudge it here
                //get the tags physical root
                Path tagRoot = repositoryInfo.getPathMatcher().getTagRoot(path);
                //revId of this revision on the tag physical root.
                int tagRootRevid = fileRevDAO.getRevId(tagRoot, rev);
                // When the symbolic layout settings no longer match the indexed data, the tag root
                // may have no record at this changeset, so this load can return null.
                SvnRevInfo tagRev = fileRevDAO.load(tagRootRevid);
                if (tagRev != null) {
                    //set proper tag revision.
                    revInfo.setSVNRevision(tagRev.getSvnRevision());
                } else {
                    Logs.APP_LOG.warn("Tag structure inconsistency seen for repository '" + getRepositoryName()
                            + "'. This can occur when symbolic structure settings for the repository are "
                            + "changed, but no re-index has been performed. Consider re-indexing this repository.");
                }
            }
        }

        return revInfo;
    }

    public SvnChangeSet getChangeSet(String csid) throws DbException {
        return csDAO.load(csid);
    }

    /**
     * Get cs id of a particular file revision
     */
    public String getChangeSetId(int revid) throws DbException {
        // The revision part of the key is the changeset id, so no separate changeset lookup is
        // needed.
        return getKey(revid).getRev();
    }

    public String getRepositoryName() {
        return repositoryInfo.getName();
    }

    @Override
    public String getDefaultBranch() {
        return "trunk";
    }


    /**
     * Paths outside any tag root use the base-class listing. Under a tag, entries come from the
     * tagged index with file type 1 (the value isFile checks for) and are rebuilt under the tag's
     * physical root.
     */
    public Path[] listFiles(Path dir) throws DbException {
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        Path tagRoot = pathMatcher.getTagRoot(dir);
        if (tagRoot == null) {
            return super.listFiles(dir);
        }
        final String tag = pathMatcher.getTag(dir);
        Path logicalDir = pathMatcher.getLogicalPath(dir);
        Set<Path> pathSet = getTaggedPaths(logicalDir, 1, tag, tagRoot);
        return pathSet.toArray(new Path[pathSet.size()]);

    }

    /**
     * Same approach as listFiles, using file type 2 (the value isDir checks for). The tagged index
     * can report the directory itself among its entries, so it is removed to leave only children.
     */
    public Path[] listDirs(Path dir) throws DbException {
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        Path tagRoot = pathMatcher.getTagRoot(dir);
        if (tagRoot == null) {
            return super.listDirs(dir);
        }
        final String tag = pathMatcher.getTag(dir);
        Path logicalDir = pathMatcher.getLogicalPath(dir);
        Set<Path> pathSet = getTaggedPaths(logicalDir, 2, tag, tagRoot);
        if (pathSet.contains(dir)) {
            pathSet.remove(dir);
        }
        return pathSet.toArray(new Path[pathSet.size()]);
    }

    /**
     * Each revid's stored path is cut to its logical tail and re-rooted at tagRoot, turning index
     * records into physical tag paths. The TreeSet sorts the result and merges entries that appear
     * under several revids into one path.
     */
    private Set<Path> getTaggedPaths(final Path logicalDir, final int fileType, final String tag, final Path tagRoot) throws DbException {
        IntList revids = fileRevDAO.getTaggedDirEntries(logicalDir, fileType, tag, -1);
        Set<Path> pathSet = new TreeSet<Path>();
        for (Integer revid : revids) {
            RevInfoKey key = getKey(revid);
            Path relativePath = repositoryInfo.getPathMatcher().getLogicalTail(key.getPath());
            //the tail portion of the path excluding children.
            pathSet.add(new Path(tagRoot, relativePath.getPath()));
        }
        return pathSet;
    }

    /**
     * Type codes come from the latest revision, or the tagged revision for tag paths. A path with
     * no record gets -1, so it is neither a file nor a directory.
     */
    public boolean isFile(Path path) throws DbException {
        String tag = repositoryInfo.getPathMatcher().getTag(path);
        if (tag == null) {
            return getPathFileType(path) == 1;
        }

        return getTaggedFileType(path, tag) == 1;
    }

    public boolean isDir(Path path) throws DbException {
        // The root answers true without any index lookup.
        if (path.isRoot()) {
            return true;
        }
        String tag = repositoryInfo.getPathMatcher().getTag(path);
        if (tag == null) {
            return getPathFileType(path) == 2;
        }
        return getTaggedFileType(path, tag) == 2;
    }

    /**
     * Resolves the tagged revision of the logical path and reads its type, returning -1 when the
     * tag has no entry for that path.
     */
    private int getTaggedFileType(final Path physicalPath, final String tag) throws DbException {
        Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(physicalPath);
        int revid = fileRevDAO.getTaggedPathRevid(logicalPath, tag, -1);
        if (revid == -1) {
            return -1;
        }
        return fileRevDAO.getFileType(revid);
    }

    /**
     * Uses the latest revision of the physical path, so a path whose last recorded change made it
     * a directory reports the directory type.
     */
    private int getPathFileType(Path path) throws DbException {
        int revid = getLastestRevId(path);
        if (revid == -1) {
            return -1;
        }
        return fileRevDAO.getFileType(revid);
    }


    /**
     * The loaded record's path is overwritten with the requested physical path, so the caller sees
     * the path it asked for.
     */
    public SvnRevInfo getLatestRevision(Path physicalPath) throws DbException {
        int revid = getLastestRevId(physicalPath);
        SvnRevInfo revInfo = (SvnRevInfo) getFileRevision(revid);
        if (revInfo != null) {
            revInfo.setPath(physicalPath);
        }
        return revInfo;
    }

    public FileRevision getLatestFileRevision(Path path) throws DbException {
        return getLatestRevision(path);
    }

    /**
     * Revisions come from the physical path index when physicalOnly is set or the path has no
     * logical form; otherwise they come from the logical path index, which can span several
     * physical paths. Records whose logical path differs from the requested one are dropped. For a
     * path under a tag, only revisions carrying that tag are kept. The result is keyed and ordered
     * by changeset number.
     */
    public FileHistory getFileHistory(Path physicalPath, boolean physicalOnly) throws DbException {
        Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(physicalPath);
        String tag = repositoryInfo.getPathMatcher().getTag(physicalPath);
        final TreeMultimap<Long, Integer> csids;
        if (physicalOnly || logicalPath == null) {
            csids = TreeMultimap.create();
            // The plain map from changeset to revid is copied into a TreeMultimap so both branches
            // feed the loop the same sorted shape.
            csids.putAll(Multimaps.forMap(fileRevDAO.getPathRevisions(physicalPath)));
        } else {
            csids = fileRevDAO.getLogicalPathRevisions(logicalPath);
        }
        TreeMultimap<Long, FileRevision> history = TreeMultimap.create();
        for (Long csid : csids.keySet()) {
            Set<Integer> revids = csids.get(csid);
            for (Integer revid : revids) {
                SvnRevInfo revision = fileRevDAO.load(revid);

                //If we requested the full history from a path which has a HEAD path, then only include the revisions from the HEAD path.
                if (logicalPath != null && !logicalPath.equals(revision.getLogicalPath())) {
                    Logs.APP_LOG.debug("Skipping revision as logical path did not match");
                    continue;
                }
                // A null tag means the path is not under a tag, so every remaining revision is
                // kept.
                boolean includeRevision = tag == null || revision.getTags().contains(tag);
                if (includeRevision) {
                    history.put(csid, revision);
                }
            }
        }
        return new Svn2FileHistory(repositoryInfo.getPathMatcher(), physicalPath, history);
    }


    /**
     * Get full ancestral/descendant file history for a given user selected revision.
     */
    public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException {
        // A path in a tag container always uses the logical lookup, even when physicalOnly is
        // requested.
        TreeMultimap<Long, FileRevision> ancestry = TreeMultimap.create();

        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        String containerId = pathMatcher.getContainerId(path);
        boolean useLogical = !physicalOnly || containerId.startsWith("tag:");
        Path logicalPath = useLogical ? pathMatcher.getLogicalPath(path) : null;

        long latestCsid;
        // The ancestry walk starts from the newest change number found in whichever index was
        // selected, logical when a logical path exists and physical otherwise.
        if (useLogical && logicalPath != null) {
            latestCsid = fileRevDAO.getLatestLogicalPathChange(logicalPath);
        } else {
            latestCsid = fileRevDAO.getLatestPathChange(path);
        }
        // The start key pairs the requested path with that change number. The final flag passed to
        // the ancestry walk is true only in the physical-only case.
        RevInfoKey key = new RevInfoKey(path, Long.toString(latestCsid));
        SortedMapFileHistory.addFileAncestry(this, ancestry, key, true, !useLogical);
        return new Svn2FileHistory(repositoryInfo.getPathMatcher(), path, ancestry);
    }

    /**
     * Non-numeric ids give null. Otherwise the DAO's latest change of the path up to the given
     * number is returned as a string, which the caller treats as missing when it is "-1".
     */
    private String resolveRevisionForPatch(Path path, String id) throws DbException {
        try {
            long daoResult = fileRevDAO.getLatestPathChangeUpto(path, Long.parseLong(id), false);
            return String.valueOf(daoResult);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Given a list of path / revision pairs, resolve them to path / revision pairs which are valid for this repository.
     */
    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> revisions) throws DbException {
        // Paths whose id is non-numeric or resolves to "-1" are left out, so the result can have
        // fewer entries than the input map. The returned map is a new HashMap the caller can
        // change.
        Map<Path, String> resolvedCache = new HashMap<Path, String>();
        Set<Path> paths = revisions.keySet();
        for (Path path : paths) {
            String revision = resolveRevisionForPatch(path, revisions.get(path).getId());
            if (StringUtil.nullOrEmpty(revision) || "-1".equals(revision))
                continue;

            resolvedCache.put(path, revision);
        }

        return resolvedCache;
    }

    public void getTextRevision(RevInfoKey key, OutputStream out, String keywordOptions) throws IOException, DbException {
        getTextRevision(key, out, keywordOptions, null);
    }

    public void getTextRevision(RevInfoKey key, OutputStream out, String keywordOptions, String symrev) throws IOException, DbException {
        // all files are treated as binary files for SVN
        getBinaryRevision(key, out);
    }

    /**
     * A charset named by the MIME type takes priority; otherwise the repository default is used,
     * including when the MIME type is null or names no charset.
     */
    public Charset getCharset(String mimeType) {
        Charset result = SvnMimeUtils.getMimeTypeCharset(mimeType);
        if (result == null) {
            result = repositoryInfo.getDefaultCharset();
        }
        return result;
    }

    /**
     * Get charset of specific file revision
     */
    public Charset getTextEncoding(RevInfoKey rkey) throws DbException {
        // Any failure is logged and rethrown as DbException, including a non-numeric revision or a
        // failed property read.
        try {
            int revid = fileRevDAO.getRevId(rkey.getPath(), Long.parseLong(rkey.getRev()));
            String mimeType = fileRevDAO.getSvnProperty(revid, "svn:mime-type");
            return getCharset(mimeType);
        } catch (Exception e) {
            Logs.APP_LOG.error("Exception accessing mime-type of " + rkey.getPath(), e);
            throw new DbException(e);
        }
    }

    /**
     * A non-numeric revision gives NotFoundException. A revision that is not indexed, or is marked
     * deleted, writes nothing and returns normally. Directories are rejected after a client is
     * borrowed, and the client is still returned in finally. Content is streamed from the path's
     * URL at that revision, with the same revision passed twice.
     */
    public void getBinaryRevision(RevInfoKey key, OutputStream outputStream) throws IOException, DbException {
        final long revision;
        try {
            revision = Long.parseLong(key.getRev());
        } catch (NumberFormatException e) {
            throw new NotFoundException("file/revision not found: " + key);
        }
        final int revid = fileRevDAO.getRevId(key.getPath(), revision);

        if (revid == -1 || (fileRevDAO.isDeleted(revid))) {
            return;
        }
        Revision rev = new Revision.Number(revision);

        SvnThrottledClient client = allocateClient();
        try {
            // This check runs on the path's current type, not its type at the requested revision.
            if (!isFile(key.getPath())) {
                throw new DbException("Unable to get binary rev for a directory : " + key.getPath());
            }
            String contentURL = repositoryInfo.getPathURL(key.getPath(), revision);
            client.streamFileContent(contentURL, rev, rev, outputStream);
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.error("Exception loading SVN content for " + key, e);
            throw new DbException("SVN Client exception fetching content: " + e.getMessage(), e);
        } finally {
            returnClient(client);
        }
    }

    /**
     * Get blame for specific file revision
     * @param revInfoKey specifies the file revision
     * @throws com.evbevex.fisheye.rep.DbException if there's a db problem
     * @throws IOException if there's an output error
     */
    public Blame getBlameFallback(RevInfoKey revInfoKey) throws DbException, IOException {
        if (revInfoKey == null) {
            throw new IllegalArgumentException("SvnCache.getBlame called with null RevInfoKey");
        }
        FileHistory history = getFileHistory(revInfoKey.getPath());
        if (history == null) {
            throw new PathNotFoundException("File is not annotatable: history is null", getRepositoryName(), revInfoKey);
        }
        FileRevision revision = history.getRevision(revInfoKey.getRev());
        if (revision == null) {
            throw new PathNotFoundException("File is not annotatable: revision is null", getRepositoryName(), revInfoKey);
        }
        if (!revision.isAnnotatable()) {
            throw new PathNotFoundException("File is not annotatable", getRepositoryName(), revInfoKey);
        }
        // An empty file gets an empty Blame without contacting the SVN server.
        if (revision.getLineCount() == 0) {
            return new Blame();
        }
        // Set to null first so returnClient in finally is skipped if allocateClient throws.
        SvnThrottledClient client = null;
        try {
            client = allocateClient();

            final long rev = Long.parseLong(revInfoKey.getRev());

            List<BlameChunk> chunks = getBlameChunks(client, rev, revInfoKey);
            return new Blame(chunks, getRepositoryName());
        } catch (RepositoryClientException e) {
            // Client failures are rethrown as IOException with the original attached as cause,
            // matching this method's declared exceptions.
            IOException ioe = new IOException("Exception getting SVN blame for " + revInfoKey + ": " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        } finally {
            returnClient(client);
        }
    }

    /**
     * Loads the file's ancestry first so that each revision number reported by SVN blame can be
     * matched to an indexed FileRevision. Blame then runs over revisions 0 through rev, using rev
     * as the peg. The callback groups runs of consecutive lines from one revision into chunks.
     * When no URL is available, a warning is logged and an empty list is returned.
     */
    private List<BlameChunk> getBlameChunks(SvnThrottledClient client, final long rev, final RevInfoKey contentKey) throws DbException, RepositoryClientException {
        final Revision endRev = new Revision.Number(rev);
        Path path = contentKey.getPath();
        // The line count comes from the index, not from SVN, and caps how many blame lines are
        // kept.
        final int totalLines = getFileRevision(contentKey).getLineCount();
        final List<BlameChunk> chunks = new ArrayList<BlameChunk>();

        final TreeMultimap<Long, FileRevision> fileAncestry = TreeMultimap.create();
        SortedMapFileHistory.addFileAncestry(this, fileAncestry, contentKey, true, true);

        String pathURL = repositoryInfo.getPathURL(path, rev);
        if (pathURL == null) {
            Logs.APP_LOG.warn("Unable to annotate " + path + "@" + rev + " as the content is not accessible");
        } else {
            BlameCallback callback = new BlameCallback() {
                // Counts the lines accepted so far; each new chunk starts at this value.
                private int lineNum = 0;

                // currentChunk stays null until the first chunk is made; the check on currentRev
                // comes first in the condition below.
                long currentRev = -1;
                BlameChunk currentChunk = null;

                public void singleLine(long lineNumber, long revision, Map<String, byte[]> revProps, long mergedRevision,
                                       Map<String, byte[]> mergedRevProps, String mergedPath, String line, boolean localChange) {
                    String author = SvnPropertyUtil.getAuthor(revProps);
                    Date date = SvnPropertyUtil.getDate(revProps);
                    // Lines beyond the indexed line count are dropped, so the chunks never cover
                    // more lines than the FileRevision reports.
                    if (lineNum >= totalLines) {
                        return;
                    }
                    if (currentRev == revision && currentChunk.getLength() < Blame.MAX_CHUNK_LENGTH) {
                        currentChunk.incLength(1);
                    } else {
                        // When the revision is not in the indexed ancestry, a placeholder record
                        // is built from the blame's revision properties. It uses "no_author" and
                        // "no_comment" for the missing fields and leaves the date unset when SVN
                        // supplies none.
                        FileRevision fileRev = fileAncestry.get(revision).isEmpty() ? null : fileAncestry.get(revision).first();
                        if (fileRev == null) {
                            SvnRevInfo placeHolder = new SvnRevInfo();
                            placeHolder.setAuthor(author == null ? "no_author" : author);
                            if (date != null) {
                                placeHolder.setDate(date.getTime());
                            }
                            placeHolder.setRevision(Long.toString(revision));
                            placeHolder.setPath(path);
                            placeHolder.setComment("no_comment");
                            fileRev = placeHolder;
                        }
                        currentRev = revision;
                        currentChunk = new BlameChunk(fileRev, lineNum, lineNum);
                        chunks.add(currentChunk);
                    }
                    lineNum++;
                }
            };
            // Runs blame on the URL at rev, from revision 0 up to rev, feeding each line to the
            // callback above.
            client.blame(pathURL, endRev, new Revision.Number(0L), endRev, true, false, callback);
        }
        return chunks;
    }

    /**
     * This class never suggests similar or partial changeset ids; both lookups always return an
     * empty list.
     */
    public List<String> getSimilarChangeSetIds(String id) throws DbException {
        return Collections.emptyList();
    }

    public List<String> findSimilarPartialChangeSetIds(String partialId) throws DbException {
        return Collections.emptyList();
    }

    public SvnLogicalPathMatcher getPathMatcher() {
        return repositoryInfo.getPathMatcher();
    }

    @Override
    public String getImpliedBranch(Path physicalPath) {
        // The branch comes from the matcher's reading of the physical path's layout, not from the
        // index.
        return repositoryInfo.getPathMatcher().getBranch(physicalPath);
    }

    @Override
    public AndQuery3 findRevisionsUnderDirQuery3(Path dir, final boolean findLogical) {
        if (findLogical) {
            Path logicalPath = getPathMatcher().getLogicalPath(dir);
            if (logicalPath != null) {
                return findRevisionsUnderLogicalDir3(logicalPath);
            }
        }
        return CommonQuery3Helper.findRevisionsUnderDirAndQuery3(dir, isCaseSensitive());
    }

    @Override
    public AndQuery3 findRevisionsUnderDirAndBranchQuery3(Path dir, String branch, final boolean findLogical) {
        if (findLogical) {
            Path logicalPath = getPathMatcher().getLogicalPath(dir);
            if (logicalPath != null) {
                return findRevisionsUnderLogicalDir3(logicalPath);
            }
        }
        return CommonQuery3Helper.findRevisionsUnderDirAndBranchAndQuery3(dir, branch, isCaseSensitive());
    }

    @Override
    protected boolean isLogicalPathsSupported() {
        return true;
    }

    public void visitRevisionsForTagInDirectory(Path path, final String tag, Visitor<FileRevision> revVisitor) throws DbException {
        super.visitHeadRevisionsInDirectory(path, revVisitor);
    }

    public void visitHeadRevisionsOnTagAtPath(Path path, final String tag, Visitor<FileRevision> revVisitor) throws DbException {
        super.visitHeadRevisionsAtPath(path, revVisitor);
    }

    /**
     * Uses the indexed property when the path has a record at that revision. Otherwise it asks the
     * server directly, and any client error is treated as the property being absent. A non-null
     * result means svn:special is set.
     */
    private String getSvnSpecialValue(SvnThrottledClient client, Path path, long activeRev) throws DbException {
        String svnSpecial = null;
        int revid = fileRevDAO.getRevId(path, activeRev);

        if (revid == -1) {
            Revision rev = new Revision.Number(activeRev);
            try {
                byte[] pd = client.propertyGet(repositoryInfo.getPathURL(path, activeRev), "svn:special", rev, rev);
                if (pd != null) {
                    svnSpecial = SvnPropertyUtil.getStringValue(pd);
                }
            } catch (RepositoryClientException e) {
                //ok, its definitely not a symlink
            }
        } else {
            svnSpecial = fileRevDAO.getSvnProperty(revid, "svn:special");
        }
        return svnSpecial;
    }

    /**
     * Borrows its own client, separate from any client the caller already holds.
     */
    public boolean isLink(Path physicalPath, long revision) throws DbException {
        SvnThrottledClient client = allocateClient();
        try {
            return getSvnSpecialValue(client, physicalPath, revision) != null;
        } finally {
            returnClient(client);
        }
    }

    /**
     * Ordinary files are exported with depth empty and LF line endings. Paths with svn:special set
     * are written through getBinaryRevision, which streams the stored repository content into the
     * file. Both isLink and getBinaryRevision borrow their own clients while this method holds
     * one. The method returns true unless an exception is thrown.
     */
    public boolean exportContent(Path physicalPath, File contentFile, long revision) throws IOException, DbException, RepositoryClientException {
        SvnThrottledClient client = allocateClient();
        try {
            Revision rev = new Revision.Number(revision);
            if (!isLink(physicalPath, revision)) {
                String url = repositoryInfo.getPathURL(physicalPath, revision);
                client.doExport(url, contentFile.getAbsolutePath(), rev, rev, true, true, Depth.empty, "LF");
            } else {
                //this is a symlink using old school binary links.
                FileOutputStream fos = new FileOutputStream(contentFile);
                try {
                    getBinaryRevision(new RevInfoKey(physicalPath, Long.toString(revision)), fos);
                } finally {
                    fos.close();
                }
            }
        } finally {
            returnClient(client);
        }
        return true;
    }

    /**
     * Finds the change number of the path's latest change up to the given revision, then loads the
     * revision record at that change.
     */
    public SvnRevInfo getLatestRevisionUpto(Path path, long revision) throws DbException {
        long csid = fileRevDAO.getLatestPathChangeUpto(path, revision, false);
        int revid = fileRevDAO.getRevId(path, csid);
        return fileRevDAO.load(revid);
    }

    public SvnRepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return fileRevDAO.getCommonRevInfoDAO();
    }

    public boolean isCaseSensitive() {
        return repositoryInfo.isCaseSensitive();
    }

    public String getSVNProperty(RevInfoKey rkey, String propertyName) throws DbException {
        try {
            int revid = fileRevDAO.getRevId(rkey.getPath(), Long.parseLong(rkey.getRev()));
            return fileRevDAO.getSvnProperty(revid, propertyName);
        } catch (Exception e) {
            Logs.APP_LOG.error("Exception accessing property " + propertyName + " of " + rkey.getPath(), e);
            throw new DbException(e);
        }
    }

    public ScmType getRepositoryType() {
        return ScmType.SVN;
    }

    public LongSet getChangesets(long start, long end) throws DbException {
        return fileRevDAO.getChangeSets(start, end);
    }

    public void updateRevisionComment(RevInfoKey key, String comment) throws DbException {
        fileRevDAO.updateComment(key, comment);
    }

    public void updateRevisionAuthor(RevInfoKey key, String author) throws DbException {
        fileRevDAO.updateAuthor(key, author);
    }

    public void updateRevisionDate(RevInfoKey key, long date) throws DbException {
        fileRevDAO.updateDate(key, date);
    }

    public void updateRevisionProperty(long csid, String name, String value) throws DbException {
        csDAO.updateRevProp(csid, name, value);
    }

    /**
     * In a tag container, the revid recorded for lpath is looked up, and directory info is read
     * for the physical path stored on that revision; null is returned when there is none. Other
     * paths go straight to the base class.
     */
    @Override
    public DirInfo findDirInfo(Path lpath) throws DbException {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        String containerId = pathMatcher.getContainerId(lpath);
        if (containerId.startsWith("tag:")) {
            int taggedRevid = fileRevDAO.getRevId(lpath, -1);
            RevInfoKey key = null;
            if (taggedRevid != -1) {
                key = getKey(taggedRevid);
            }
            if (key == null) {
                return null;
            }
            return super.findDirInfo(key.getPath());
        } else {
            return super.findDirInfo(lpath);
        }
    }

    public String toString() {
        return super.toString() + "[repo = " + repositoryInfo.getName() + "]";
    }

    /**
     * Builds a single-clause query on the logical-parent-path index. A null dir is turned into an
     * empty path string instead of throwing.
     */
    public static AndQuery3 findRevisionsUnderLogicalDir3(Path dir) {
        final AndQuery3 query = new AndQuery3();
        final String dirpath = dir == null ? "" : dir.getPath();
        query.addClause(new TermLookupQuery3(SvnSchema.E_LOGICAL_PATHS, SvnSchema.I_LOGICALPARENTPATHS_TO_REVID, dirpath, null));
        return query;
    }

    @Override
    protected Set<Integer> getRevisionIds(Path path, boolean isLogicalPath) throws DbException {
        if (isLogicalPath) {
            return fileRevDAO.getRevidsForLogicalPath(path);
        } else {
            return super.getRevisionIds(path, isLogicalPath);
        }
    }

    @Override
    protected List<Integer> orderRevisions(Iterable<Integer> headRevIds) throws DbException {
        return getCommonRevInfoDAO().orderRevisions(headRevIds, false);
    }

    /**
     * Given a path, get all physical paths which are part of the branch.
     */
    public Set<Path> getPhysicalPathsAtBranch(final String branch, final Path logicalPath) throws DbException {
        // Collects the logical path's revids whose branch equals the given one; the set check
        // skips revids already seen. These are then mapped to physical path ids and from those to
        // paths. Example: revids 10 and 11, both on the requested branch and stored at path id 3,
        // give one path.
        final TreeMultimap<Long, Integer> csIdsToRevIds = fileRevDAO.getLogicalPathRevisions(logicalPath);
        final SortedIntSet revids = new SegmentedIntSet();
        for (Integer i : csIdsToRevIds.values()) {
            if (!revids.get(i) && fileRevDAO.getBranch(i).equals(branch)) {
                revids.set(i);
            }
        }
        final SortedIntSet pathIdIntSet = fileRevDAO.getPhysicalPaths(revids);
        Set<Path> paths = new HashSet<Path>();
        // Standard set-bit walk: nextSetBit returns -1 after the last id, which ends the loop.
        for (int pathId = pathIdIntSet.nextSetBit(0); pathId >= 0; pathId = pathIdIntSet.nextSetBit(pathId + 1)) {
            paths.add(fileRevDAO.getPath(pathId));
        }
        return paths;
    }

    /**
     * Finds the tagged revision for the logical path. If its stored path does not carry the tag,
     * the logical path is shortened by one segment and the lookup retried, stopping at the root.
     * Example: with tag "1.0", a/b/c.txt is tried, then a/b, until a stored path under "1.0" is
     * found. Any lookup miss, or reaching the root without a match, gives null.
     */
    public Path getPhysicalPathAtTag(Path logicalPath, String tag, int changesetLimit, final SvnLogicalPathMatcher matcher) throws DbException {
        int revId = fileRevDAO.getTaggedPathRevid(logicalPath, tag, changesetLimit);
        if (revId == -1)
            return null;
        RevInfoKey rk = fileRevDAO.getKey(revId);
        while (!logicalPath.isRoot() && (rk != null) && !tag.equals(matcher.getTag(rk.getPath()))) {
            logicalPath = logicalPath.trimLast();
            revId = fileRevDAO.getTaggedPathRevid(logicalPath, tag, changesetLimit);
            if (revId == -1)
                return null;
            rk = fileRevDAO.getKey(revId);
        }
        return tag.equals(matcher.getTag(rk.getPath())) ? rk.getPath() : null;
    }

    /**
     * A path with no indexed revision is reported as not oversize.
     */
    public boolean isLastestRevisionOversize(Path physicalPath) throws DbException {
        int revid = getLastestRevId(physicalPath);
        if (revid == -1) {
            return false;
        }
        return fileRevDAO.isOversize(revid);
    }

    /**
     * Finds the change number of the physical path's latest change, then the revid at that change.
     * A path with no indexed record gives -1, which callers check for.
     */
    private int getLastestRevId(Path physicalPath) throws DbException {
        long csid = fileRevDAO.getLatestPathChange(physicalPath);
        return fileRevDAO.getRevId(physicalPath, csid);
    }
}
