/*
 * Serves Subversion repository data (file revisions, directory listings, histories, content and
 * blame) on top of the base directory-info cache, mapping each request from a physical path to a
 * logical path and tag through the repository's path matcher where tags or branches are involved.
 * Indexed metadata is read through the file-revision DAO and changeset DAO built in the
 * constructor. File content and fallback blame are fetched live from the repository with clients
 * borrowed from the pool, and each borrowed client is handed back in a finally block. The latest
 * repository revision is only stored here: it stays -1 until setLatestRevision is called.
 */
package com.atlassian.fisheye.svn;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fecru.util.EggTimer;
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
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.SortedMapFileHistory;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.SuffixSearchUtil;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnMimeUtils;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnSchema;
import com.evbevex.fisheye.svn.db.SvnStringTables;
import com.evbevex.fisheye.svn.util.SvnPropertyUtil;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import it.unimi.dsi.fastutil.ints.IntList;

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
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.subversion.javahl.ClientException;
import org.apache.subversion.javahl.callback.BlameCallback;
import org.apache.subversion.javahl.types.Revision;

public class Svn2Cache extends BaseDirInfoCache<SvnRevInfo, SvnChangeSet, SvnStringTables>
{

    /**
     * Source of the path matcher, content URLs, default charset, case sensitivity and repository
     * name used throughout the class.
     */
    private SvnRepositoryInfo repositoryInfo;
    /**
     * Every client taken from this pool in this class is returned in a finally block, so a failed
     * fetch does not use up the pool.
     */
    private final Svn2ClientPool clientPool;
    private SvnRevInfoDAO fileRevDAO;
    private SvnChangeSetDAO csDAO;
    /**
     * Holds whatever setLatestRevision last stored; it is not derived from the index, unlike
     * getLatestIndexedCsid, which asks the changeset DAO.
     */
    private long latestRevision;
    /**
     * One lock per cache instance, handed out by getDiffTextLock, so callers that take it are
     * serialized per repository.
     */
    private ReentrantLock diffTextLock = new ReentrantLock();

    protected Svn2Cache(long cacheSerial, int version, InfinityDbHandle dbh, LuceneConnection<LuceneIndexes> luceneConnection, LicenseEnforcer licenseEnforcer, IndexingContext indexingContext, SvnRepositoryInfo repositoryInfo, Svn2ClientPool clientPool)
    {
        // Status and case sensitivity come from the repository info, and the string tables are
        // built on the same database handle that both DAOs use below.
        super(repositoryInfo.getConfig().getStatus(), cacheSerial, version, dbh, luceneConnection, new SvnStringTables(dbh), licenseEnforcer, indexingContext, repositoryInfo.isCaseSensitive());

        this.repositoryInfo = repositoryInfo;
        this.clientPool = clientPool;

        fileRevDAO = new SvnRevInfoDAO(getInfDb(), getStringTables(), repositoryInfo.getPathMatcher(), repositoryInfo.getName(),
                getLicenseEnforcer());
        
        // Must run after fileRevDAO is assigned, because the changeset DAO is handed
        // getFileRevisionDAO() and would otherwise receive null.
        csDAO = new SvnChangeSetDAO(repositoryInfo.getConfig().getStatus(), getInfDb(), getStringTables(), getFileRevisionDAO(),getLicenseEnforcer());
        // -1 marks that no latest revision has been set yet.
        latestRevision=-1;
    }

    public ReentrantLock getDiffTextLock()
    {
        return diffTextLock;
    }

    public CommonRevInfoDAO getCommonRevInfoDAO()
    {
        return fileRevDAO.getCommonRevInfoDAO();
    }

    public SvnChangeSetDAO getChangeSetDAO()
    {
        return csDAO;
    }

    public SvnRevInfoDAO getFileRevisionDAO()
    {
        return fileRevDAO;
    }

    public FileRevision findFileRevision(Path path, String revision) throws DbException
    {
        // An empty or null revision returns null without any database lookup.
        if (StringUtils.isEmpty(revision))
        {
            return null;
        }
        // Standard search
        FileRevision fileRevision = super.findFileRevision(path, revision);

        if (fileRevision == null)
        {
            // Attempt a closest-or-before lookup
            try
            {
                // A non-numeric revision throws here and falls into the catch below, so the method
                // returns null.
                long rev = Long.valueOf(revision);

                // Stays -1 when the path has no logical form, which keeps the logical fallback
                // further down from running.
                long latestLogical = -1;
                Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(path);
                if (logicalPath != null) {
                    latestLogical = fileRevDAO.getLatestLogicalPathChangeUpto(logicalPath, rev);
                    // A logical revision is taken first only when the logical path changed exactly
                    // at the requested revision; otherwise the physical path's latest change wins.
                    // Example: asking for revision 12 when the physical path changed in 10 and the
                    // logical path in 8 gives the physical revision at 10.
                    if (latestLogical==rev){
                        fileRevision= getLogicalFileRevision(logicalPath, rev);
                    }
                }

                if (fileRevision==null){
                    long latestPathChangeUpto = fileRevDAO.getLatestPathChangeUpto(path, rev, false);

                    // -1 means the physical path has no change at or before rev.
                    if (latestPathChangeUpto != -1) {
                        fileRevision = getFileRevision(new RevInfoKey(path, String.valueOf(latestPathChangeUpto)));
                    } else if (latestLogical != -1){
                        fileRevision= getLogicalFileRevision(logicalPath, latestLogical);
                    }
                }
            }
            catch (NumberFormatException e)
            {
                // ignore
            }
        }
        return fileRevision;
    }

    public FileRevision getFileRevisionAtTag(Path physicalPath, String tag)
    {
        // Standard search
        FileRevision fileRevision = super.getFileRevisionAtTag(physicalPath, tag);

        if (fileRevision == null)
        {
            // Fall back to the latest revision at the physical path
            int revid = fileRevDAO.getRevId(physicalPath, -1L);
            fileRevision = getFileRevision(revid);
        }

        return fileRevision;
    }

    /**
     * Returns null when the logical path has no revision id at rev, rather than loading an invalid
     * id.
     */
    private FileRevision getLogicalFileRevision(Path logicalPath, long rev) {
        FileRevision fileRevision=null;
        int logicalRevId = fileRevDAO.getLogicalPathRevid(logicalPath, rev);
        if (logicalRevId != -1) {
            fileRevision = fileRevDAO.load(logicalRevId);
        }
        return fileRevision;
    }



    public String getRepositoryName()
    {
        return repositoryInfo.getName();
    }

    public String getDefaultBranch()
    {
        // Fixed value, not read from repository configuration.
        return "trunk";
    }

    /**
     * Outside a tag the base listing is returned. Inside a tag, the listing is rebuilt from the
     * tagged file entries of the logical directory, each re-rooted under the tag root, and sorted
     * by the TreeSet from getTaggedPaths.
     */
    public Path[] listFiles(Path dir) throws DbException
    {
        final Path[] pathArray;
        Path tagRoot = repositoryInfo.getPathMatcher().getTagRoot(dir);
        if (tagRoot == null)
        {
            pathArray = super.listFiles(dir);
        }
        else
        {
            String tag = repositoryInfo.getPathMatcher().getTag(dir);
            Path logicalDir = repositoryInfo.getPathMatcher().getLogicalPath(dir);

            // file type 1: files
            Set<Path> pathSet = getTaggedPaths(logicalDir, 1, tag, tagRoot);
            pathArray = pathSet.toArray(new Path[pathSet.size()]);
        }

        return pathArray;
    }

    /**
     * Unlike listFiles, the base listing is always included; inside a tag, tagged subdirectories
     * are merged in. The HashSet drops duplicates found both ways, so the result order is
     * unspecified.
     */
    public Path[] listDirs(Path dir) throws DbException
    {
        Path[] pathArray;
        pathArray = super.listDirs(dir);

        Path tagRoot = repositoryInfo.getPathMatcher().getTagRoot(dir);
        if (tagRoot != null)
        {
            String tag = repositoryInfo.getPathMatcher().getTag(dir);
            Path logicalDir = repositoryInfo.getPathMatcher().getLogicalPath(dir);

            Set<Path> pathSet = Sets.newHashSet(pathArray);
            // file type 2: directories
            pathSet.addAll(getTaggedPaths(logicalDir, 2, tag, tagRoot));
            // The tagged lookup can yield the directory being listed, which must not appear as its
            // own child.
            if (pathSet.contains(dir))
            {
                pathSet.remove(dir);
            }

            pathArray = pathSet.toArray(new Path[pathSet.size()]);
        }

        return pathArray;
    }

    /**
     * Each tagged revision id is turned into its stored path, reduced to the logical tail by the
     * matcher, and joined to the tag root. This gives the path as seen inside the tag rather than
     * where the entry was originally committed.
     */
    private Set<Path> getTaggedPaths(Path logicalDir, int fileType, String tag, Path tagRoot) throws DbException
    {
        IntList revids = fileRevDAO.getTaggedDirEntries(logicalDir, fileType, tag, -1);
        Set<Path> pathSet = new TreeSet<Path>();
        for (Integer revid : revids)
        {
            RevInfoKey key = getKey(revid);
            Path relativePath = repositoryInfo.getPathMatcher().getLogicalTail(key.getPath());
            pathSet.add(new Path(tagRoot, relativePath.getPath()));

        }
        return pathSet;
    }

    public boolean isFile(Path path) throws DbException
    {
        // A tagged path is typed through its logical path within the tag, and an untagged path
        // through its latest physical revision. An unknown path yields -1, so both isFile and
        // isDir return false.
        String tag = repositoryInfo.getPathMatcher().getTag(path);
        if (tag == null)
        {
            return getPathFileType(path) == 1;
        }
        return getTaggedFileType(path, tag) == 1;
    }

    public boolean isDir(Path path) throws DbException
    {
        if (path.isRoot())
        {
            // Answered without any lookup.
            return true; // root is always a dir
        }

        String tag = repositoryInfo.getPathMatcher().getTag(path);
        if (tag == null)
        {
            return getPathFileType(path) == 2;
        }
        return getTaggedFileType(path, tag) == 2;
    }

    private int getTaggedFileType(Path physicalPath, String tag) throws DbException
    {
        Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(physicalPath);

        int revid = fileRevDAO.getTaggedPathRevid(logicalPath, tag, -1);
        if (revid == -1)
        {
            // No revision of this logical path carries the tag.
            return -1;
        }

        return fileRevDAO.getFileType(revid);
    }

    private int getPathFileType(Path path) throws DbException
    {
        int revid = getLastestRevId(path);
        if (revid == -1)
            return -1;

        return fileRevDAO.getFileType(revid);
    }

    public void getTextRevision(RevInfoKey key, OutputStream outputStream, String kopt, String symrev) throws IOException, DbException
    {
        // kopt and symrev are ignored: text content is the same raw byte stream that
        // getBinaryRevision writes.
        getBinaryRevision(key, outputStream);
    }

    /**
     * A non-numeric revision raises NotFoundException. A missing or deleted file revision returns
     * without writing anything, so the caller's stream stays empty. Repository client errors are
     * logged and rethrown as DbException with the cause kept.
     */
    public void getBinaryRevision(RevInfoKey key, OutputStream outputStream) throws IOException, DbException
    {
        long revision;
        try
        {
            revision = Long.parseLong(key.getRev());
        }
        catch (NumberFormatException e)
        {
            throw new NotFoundException("file/revision not found: " + key);
        }

        int revid = fileRevDAO.getRevId(key.getPath(), revision);
        if (revid == -1 || fileRevDAO.isDeleted(revid))
        {
            return;
        }

        // The same numbered revision is passed twice to the stream call below.
        Revision rev = new Revision.Number(revision);
        SvnThrottledClient client = clientPool.allocateClient();
        try
        {
            // Checked inside the try, after the client is allocated, so the finally block still
            // returns the client when a directory is rejected.
            if (!isFile(key.getPath()))
            {
                throw new DbException("Unable to get binary rev for a directory : " + key.getPath());
            }

            String contentURL = repositoryInfo.getPathURL(key.getPath(), revision);
            client.streamFileContent(contentURL, rev, rev, outputStream);
        }
        catch (RepositoryClientException e)
        {
            Logs.APP_LOG.error("Exception loading SVN content for " + key, e);
            throw new DbException("SVN Client exception fetching content: " + e.getMessage(), e);
        }
        finally
        {
            clientPool.returnClient(client);
        }
    }

    /**
     * The charset comes from the svn:mime-type property of that file revision, or from the
     * repository default when the property yields none. Any failure, including a non-numeric
     * revision, is logged and wrapped in DbException.
     */
    public Charset getTextEncoding(RevInfoKey rkey) throws DbException
    {
        try
        {
            int revid = fileRevDAO.getRevId(rkey.getPath(), Long.parseLong(rkey.getRev()));

            String mimeType = fileRevDAO.getSvnProperty(revid, "svn:mime-type");
            Charset charset = SvnMimeUtils.getMimeTypeCharset(mimeType);
            if (charset == null)
            {
                charset = repositoryInfo.getDefaultCharset();
            }
            return charset;
        }
        catch (Exception e)
        {
            Logs.APP_LOG.error("Exception accessing mime-type of " + rkey.getPath(), e);
            throw new DbException(e);
        }
    }

    public FileRevision getFileRevision(int revid) throws DbException
    {
        return getFileRevision(revid, false);
    }
    public FileRevision getFileRevision(int revid, boolean lazy) throws DbException
    {
        // lazy selects loadLazy instead of a full load of the same revision id.
        return lazy ? fileRevDAO.loadLazy(revid) : fileRevDAO.load(revid);
    }

    /**
     * Returns null for a null key, a non-numeric revision or an unknown revision id.
     */
    public FileRevision getFileRevision(RevInfoKey rkey) throws DbException
    {
        if (rkey == null)
        {
            return null;
        }

        Path path = rkey.getPath();
        long rev;
        try
        {
            rev = Long.parseLong(rkey.getRev());
        }
        catch (NumberFormatException e)
        {
            // not necessarily an error
            Logs.APP_LOG.debug("Invalid revision: " + rkey);
            return null;
        }

        int revid = fileRevDAO.getRevId(path, rev);
        SvnRevInfo revInfo = null;
        if (revid != -1)
        {
            revInfo = fileRevDAO.load(revid);
            // For a path inside a tag, the loaded revision can belong to a different stored path.
            // Its SVN revision is then replaced by the tag root's revision at rev, so the metadata
            // shows when the tag container changed, not when the source file did.
            if (repositoryInfo.getPathMatcher().isTag(path) && !revInfo.getPath().equals(path))
            {
                // set metadata revision to rev of the container directory.
                Path tagRoot = repositoryInfo.getPathMatcher().getTagRoot(path);
                int tagRootRevid = fileRevDAO.getRevId(tagRoot, rev);
                String tagRev=fileRevDAO.getRevision(tagRootRevid); // container revision id
                // Without a recorded tag-root revision, the original revision is kept and only a
                // warning is logged.
                if (tagRev!=null){
                    revInfo.setSVNRevision(Long.valueOf(tagRev));
                }else{
                    Logs.APP_LOG.warn("Tag structure inconsistency seen for repository '"+ getRepositoryName() +"'. This can occur when symbolic structure settings for the repository are changed, but no re-index has been performed. Consider re-indexing this repository.");
                }

            }
        }
        return revInfo;
    }

    public String getChangeSetId(int revid) throws DbException
    {
        // The changeset id is the Subversion revision string stored for this revision id.
        return fileRevDAO.getRevision(revid);
    }

    public SvnRevInfo getLatestFileRevision(Path path) throws DbException
    {
        // Returns whatever getRevId yields for the path's latest change; the cast holds because
        // the loaded object is an SvnRevInfo.
        int revid = getLastestRevId(path);
        SvnRevInfo revInfo = (SvnRevInfo) getFileRevision(revid);


        return revInfo;
    }

    public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException
    {


        TreeMultimap<Long, FileRevision> ancestry = TreeMultimap.create();
        SvnLogicalPathMatcher pm= repositoryInfo.getPathMatcher();
        // Tagged paths always use logical history, even when physicalOnly is true; logical history
        // is used for other paths only when physicalOnly is false.
        boolean useLogical= !physicalOnly || pm.isTag(path);
        Path logicalPath= useLogical? pm.getLogicalPath(path) : null;

        long latestCsid;
        // A path with no logical form falls back to the physical latest change, even when
        // useLogical is true.
        if (useLogical && logicalPath !=null){
            latestCsid=fileRevDAO.getLatestLogicalPathChange(logicalPath);
        }else{
            latestCsid=fileRevDAO.getLatestPathChange(path);
        }
        RevInfoKey key = new RevInfoKey(path, Long.toString(latestCsid));

        // Ancestry is walked back from the latest change; the last flag is true only when logical
        // history is not in use.
        SortedMapFileHistory.addFileAncestry(this, ancestry, key, true, !useLogical);
        return new Svn2FileHistory(repositoryInfo.getPathMatcher(),path, ancestry);
    }

    /**
     * Paths whose revision is non-numeric (null result) or has no change at or before it ("-1")
     * are left out of the map. Example: a patch against revision 20 for a file last changed in 17
     * maps that path to "17".
     */
    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions) throws DbException
    {
        Map<Path, String> resolvedCache = new HashMap<Path, String>();
        for (Path path : patchRevisions.keySet())
        {
            String revision = resolveRevisionForPatch(path, patchRevisions.get(path).getId());
            if (!StringUtil.nullOrEmpty(revision) && !"-1".equals(revision))
                resolvedCache.put(path, revision);
        }

        return resolvedCache;
    }

    private String resolveRevisionForPatch(Path path, String revision) throws DbException
    {
        try
        {
            // Note: similar code in findFileRevision, check if refactorable
            long daoResult = fileRevDAO.getLatestPathChangeUpto(path, Long.parseLong(revision), false);
            return String.valueOf(daoResult);
        }
        catch (NumberFormatException e)
        {
            // If we cannot parse the revision, just return null
            return null;
        }

    }

    /**
     * Collects candidate revisions by physical path (when physicalOnly or when no logical path
     * exists) or by logical path, then keeps only those whose logical path matches and, inside a
     * tag, that carry the tag.
     */
    public Svn2FileHistory getFileHistory(Path physicalPath, boolean physicalOnly) throws DbException{
        Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(physicalPath);
        String tag = repositoryInfo.getPathMatcher().getTag(physicalPath);

        TreeMultimap<Long, Integer> csids;
        if (physicalOnly || logicalPath ==null){
            csids= TreeMultimap.create();
            // Entries are copied into a multimap so that both sources feed the same filtering loop
            // below.
            for (Map.Entry<Long,Integer> entry : fileRevDAO.getPathRevisions(physicalPath).entrySet()){
                csids.put(entry.getKey(), entry.getValue());
            }
        }else{
            csids= fileRevDAO.getLogicalPathRevisions(logicalPath);
        }

        // filter by logical path and tag if required
        TreeMultimap<Long, FileRevision> history = TreeMultimap.create();
        for (Long csid : csids.keySet()){
            for (Integer revid: csids.get(csid)){
                SvnRevInfo revision= fileRevDAO.load(revid);
                // This check also runs on the physical route whenever a logical path exists, so a
                // physical history can still drop revisions.
                if (logicalPath!=null && !logicalPath.equals(revision.getLogicalPath())){
                    Logs.APP_LOG.debug("Skipping revision as logical path did not match");
                    continue;
                }
                // Outside a tag every revision that passes the logical check is kept.
                boolean includeRevision = tag==null ||  revision.getTags().contains(tag);
                if (includeRevision){
                    history.put(csid,revision);
                }
            }
        }
        return new Svn2FileHistory(repositoryInfo.getPathMatcher(),physicalPath, history);

    }

    /**
     * Computes blame live from the repository instead of from the index. A null key raises
     * IllegalArgumentException, and a missing or non-annotatable revision raises
     * PathNotFoundException. Client errors become an IOException with the original as cause.
     */
    public Blame getBlameFallback(RevInfoKey revInfoKey) throws DbException, IOException
    {
        if (revInfoKey == null)
        {
            throw new IllegalArgumentException("SvnCache.getBlame called with null RevInfoKey");
        }

        FileRevision revision = getFileRevision(revInfoKey);
        if (revision == null)
        {
            throw new PathNotFoundException("File is not annotatable: revision is null", getRepositoryName(), revInfoKey);
        }

        if (!revision.isAnnotatable())
        {
            throw new PathNotFoundException("File is not annotatable", getRepositoryName(), revInfoKey);
        }

        SvnThrottledClient client = null;
        try
        {
            client = clientPool.allocateClient();
            // Cannot fail here: a non-numeric revision would already have made getFileRevision
            // return null and thrown above.
            long rev = Long.parseLong(revInfoKey.getRev());
            List<BlameChunk> chunks = getSvnBlameChunks(client, rev, revInfoKey);
            return new Blame(chunks, getRepositoryName());
        }
        catch (RepositoryClientException e)
        {
            IOException ioe = new IOException("Exception getting SVN blame for " + revInfoKey + ": " + e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
        finally
        {
            clientPool.returnClient(client);
        }
    }

    /**
     * Returns an empty list when the content URL is null. Each blamed revision is matched against
     * the path's physical ancestry so that chunks carry indexed revisions where possible.
     */
    private List<BlameChunk> getSvnBlameChunks(SvnThrottledClient client, long rev, RevInfoKey contentKey)
            throws DbException, RepositoryClientException
    {
        Revision endRev = new Revision.Number(rev);
        final Path path = contentKey.getPath();

        final List<BlameChunk> chunks = new ArrayList<BlameChunk>();

        final TreeMultimap<Long, FileRevision> fileAncestry = TreeMultimap.create();
        // The ancestry is keyed by Subversion revision number, which is what the callback receives
        // for each line.
        SortedMapFileHistory.addFileAncestry(this, fileAncestry, contentKey, true, true);

        String pathURL = repositoryInfo.getPathURL(path, rev);
        if (pathURL == null)
        {
            Logs.APP_LOG.warn("Unable to annotate " + path + "@" + rev + " as the content is not accessible");
        }
        else
        {
            BlameCallback callback = new BlameCallback()
            {
                // State kept across singleLine calls, so chunks are grown only while lines arrive
                // in order. Since currentRev starts at -1, the first line always opens a new
                // chunk, and currentChunk is non-null from then on.
                long currentRev = -1;
                BlameChunk currentChunk = null;

                public void singleLine(long lineNum, long revision, Map<String, byte[]> revProps, long mergedRevision, Map<String, byte[]> mergedRevProps, String mergedPath, String line, boolean localChange) throws ClientException
                {
                    // consecutive lines of the same revision share a chunk, up to 8000 lines
                    if (currentRev == revision && currentChunk.getLength() < Blame.MAX_CHUNK_LENGTH)
                    {
                        currentChunk.incLength(1);
                    }
                    else
                    {
                        FileRevision fileRev = null;
                        SortedSet<FileRevision> fileRevisions = fileAncestry.get(revision);
                        if (fileRevisions != null && fileRevisions.size() > 0)
                        {
                            // When several file revisions share a revision number, the first in
                            // the sorted set is used.
                            fileRev = fileRevisions.first();
                        }
                        if (fileRev == null)
                        {
                            // A revision missing from the ancestry gets a placeholder built from
                            // the blame's revision properties, with fixed defaults when the author
                            // or comment is absent; the date is left unset when missing.
                            String author = SvnPropertyUtil.getAuthor(revProps);
                            Date date = SvnPropertyUtil.getDate(revProps);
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
                        currentChunk = new BlameChunk(fileRev, (int) lineNum, (int) lineNum);
                        chunks.add(currentChunk);
                    }
                }
            };

            // Blames the whole range from revision 0 up to the requested revision, pegged at that
            // revision.
            client.blame(pathURL, endRev, new Revision.Number(0), endRev, true, false, callback);
        }
        return chunks;
    }

    public ScmType getRepositoryType()
    {
        return ScmType.SVN;
    }

    public List<String> getSimilarChangeSetIds(String id) throws DbException
    {
        // Lookup by similar or partial changeset id is not supported here; both methods always
        // return an empty list.
        return Collections.emptyList();
    }

    public List<String> findSimilarPartialChangeSetIds(String partialId) throws DbException
    {
        return Collections.emptyList();
    }

    public String getImpliedBranch(Path physicalPath)
    {
        // The branch is derived from the path alone by the matcher.
        return repositoryInfo.getPathMatcher().getBranch(physicalPath);
    }

    @Override
    public DirInfo findDirInfo(Path lpath) throws DbException {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        String containerId = pathMatcher.getContainerId(lpath);
        // For a tag container, the latest revision id at the path (-1 revision) is resolved to its
        // stored path, and directory info is read for that path instead. Null is returned when
        // nothing is recorded at the path.
        if (containerId.startsWith("tag:")){
            int taggedRevid= fileRevDAO.getRevId(lpath,-1);
            RevInfoKey key=null;
            if (taggedRevid!=-1){
                key= getKey(taggedRevid);
            }
            if (key==null){
                return null;
            }
            return super.findDirInfo(key.getPath());
        }else{
            return super.findDirInfo(lpath);    
        }

    }

    /**
     * With findLogical and a resolvable logical path, the query runs on the logical-parent index;
     * otherwise it is a physical directory query that honours case sensitivity.
     */
    public AndQuery3 findRevisionsUnderDirQuery3(Path dir, boolean findLogical){
        if (findLogical){
            Path logicalPath= repositoryInfo.getPathMatcher().getLogicalPath(dir);
            if (logicalPath!=null){
                return findRevisionsUnderLogicalDir3(logicalPath);
            }
        }        
        return CommonQuery3Helper.findRevisionsUnderDirAndQuery3(dir, isCaseSensitive());
    }

    public AndQuery3 findRevisionsUnderDirAndBranchQuery3(Path dir, String branch, boolean findLogical){
        if (findLogical){
            Path logicalPath= repositoryInfo.getPathMatcher().getLogicalPath(dir);
            if (logicalPath!=null){
                // On this logical route the branch argument does not take part in the query.
                return findRevisionsUnderLogicalDir3(logicalPath);
            }
        }
        return CommonQuery3Helper.findRevisionsUnderDirAndBranchAndQuery3(dir,branch, isCaseSensitive());
    }

    public static AndQuery3 findRevisionsUnderLogicalDir3(Path dir){
        AndQuery3 query = new AndQuery3();
        // A null directory becomes the empty string, so the lookup matches on the empty logical
        // parent path.
        String dirpath= dir==null ? "" : dir.getPath();

        query.addClause(new TermLookupQuery3(SvnSchema.E_LOGICAL_PATHS,SvnSchema.I_LOGICALPARENTPATHS_TO_REVID, dirpath,null));
        return query;
    }

    protected boolean isLogicalPathsSupported()
    {
        return true;
    }

    public boolean isCaseSensitive()
    {
        return repositoryInfo.isCaseSensitive();
    }

    public SvnChangeSet getChangeSet(String csid) throws DbException
    {
        return csDAO.load(csid);
    }


    private int getLastestRevId(Path physicalPath) throws DbException
    {
        // Callers treat a -1 result from getRevId as no revision.
        long csid = fileRevDAO.getLatestPathChange(physicalPath);
        return fileRevDAO.getRevId(physicalPath, csid);
    }

    public void setLatestRevision(long latestRevision)
    {
        this.latestRevision = latestRevision;
    }

    public long getLatestRevision()
    {
        return latestRevision;
    }

    public long getLatestIndexedCsid()
    {
        // Taken from the changeset DAO's last stored changeset, independent of latestRevision.
        return getChangeSetDAO().getLastCsid();
    }

    @Override
    protected Set<Integer> getRevisionIds(Path path, boolean isLogicalPath) throws DbException
    {
        if (isLogicalPath)
        {
            return fileRevDAO.getRevidsForLogicalPath(path);
        }
        return super.getRevisionIds(path, isLogicalPath);
    }

    @Override
    protected List<Integer> orderRevisions(Iterable<Integer> headRevIds) throws DbException
    {
        return getCommonRevInfoDAO().orderRevisions(headRevIds, false);
    }


    public Set<Path> getPhysicalPathsAtBranch(String branch, Path logicalPath) throws DbException
    {

        // Collects the logical path's revision ids whose branch equals the argument; the get check
        // skips ids already set before the branch lookup runs.
        TreeMultimap<Long, Integer> csIdsToRevIds = fileRevDAO.getLogicalPathRevisions(logicalPath);
        SortedIntSet revids = new SegmentedIntSet();
        for (Integer i : csIdsToRevIds.values())
        {
            if (!revids.get(i) && fileRevDAO.getBranch(i).equals(branch))
                revids.set(i);
        }

        SortedIntSet pathIdIntSet = fileRevDAO.getPhysicalPaths(revids);

        Set<Path> paths = new HashSet<Path>();
        // Standard set-bit walk: nextSetBit returns -1 past the last id, which ends the loop.
        for (int pathId = pathIdIntSet.nextSetBit(0); pathId >= 0; pathId = pathIdIntSet.nextSetBit(pathId + 1))
        {
            paths.add(fileRevDAO.getPath(pathId));
        }
        return paths;
    }

    /**
     * Walks up the logical path one segment at a time until the tagged revision found lies at a
     * physical path carrying the requested tag. Example: for logical a/b/c, if the revision found
     * for a/b/c sits outside the tag, a/b is tried next. The result can therefore be an ancestor's
     * physical path, and null comes back when a level has no tagged revision or no match is found
     * before the root.
     */
    public Path getPhysicalPathAtTag(Path logicalPath, String tag, int changesetLimit, SvnLogicalPathMatcher svnLogicalPathMatcher) throws DbException {
        int revId = fileRevDAO.getTaggedPathRevid(logicalPath, tag, changesetLimit);
        if (revId == -1)
            return null;
        RevInfoKey rk = fileRevDAO.getKey(revId);

        while (!logicalPath.isRoot() && rk != null && !tag.equals(svnLogicalPathMatcher.getTag(rk.getPath())))
        {
            logicalPath = logicalPath.trimLast();
            revId = fileRevDAO.getTaggedPathRevid(logicalPath, tag, changesetLimit);
            if (revId == -1)
                return null;
            rk = fileRevDAO.getKey(revId);
        }
        if (rk != null && tag.equals(svnLogicalPathMatcher.getTag(rk.getPath())))
            return rk.getPath();
        else
            return null;
    }


    public Blame getBlame(RevInfoKey revInfoKey) throws DbException, IOException
    {
        String csidString = revInfoKey.getRev();
        SvnChangeSet changeSet = getChangeSetDAO().getChangeSet(csidString);
        // Indexed blame is used only for a changeset whose indexing is complete; an unknown or
        // partly indexed changeset falls back to live blame from the repository.
        if (changeSet!=null && changeSet.getIndexingState() == ChangeSetIndexingState.COMPLETE)
        {
            return super.getBlame(revInfoKey);
        }
        else
        {
            return getBlameFallback(revInfoKey);
        }
    }


    @Override
    public FileRevision getHeadRevisionOnBranchAtPath(String branchName, Path logicalPath)
    {
        Set<Path> physicalPaths = getPhysicalPathsAtBranch(branchName, logicalPath);
        final Path physicalPath;
        if (!physicalPaths.isEmpty())
        {
            // take the first match
            physicalPath = physicalPaths.iterator().next();
        }
        else
        {
            // no physical path on the branch, use the logical path as is
            physicalPath = logicalPath;
        }

        // use the super class behaviour for revision id resolution
        return super.getHeadRevisionOnBranchAtPath(branchName, physicalPath);
    }

    @Override
    protected List<Path> findPathRoots(Path suffix, EggTimer timer) throws IOException, DbException
    {
        // Suffix search runs against the database with this repository's case sensitivity and the
        // caller's timer.
        return SuffixSearchUtil.findPathRoots(getInfDb(), getCommonRevInfoDAO(), suffix, isCaseSensitive(), timer);
    }

}
