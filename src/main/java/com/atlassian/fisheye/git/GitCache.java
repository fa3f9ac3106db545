/*
 * Git-backed repository cache that serves file content, blame and revision lookups by running git
 * commands through the shared GitContext and consulting the revision and changeset DAOs. The
 * constructor wires the file-revision DAO and the changeset DAO to each other, and hands this
 * cache to the manifest DAO. Patch anchoring maps each path's commit or content hash to a
 * changeset id. It uses git ls-tree for commits and content-hash lookups for the rest, picking the
 * newest file revision. getFileRevisionAtManifest narrows candidates by content hash, optionally
 * by a heuristic, then by exact changeset, and finally by walking the changeset ancestry.
 */
package com.atlassian.fisheye.git;

import com.atlassian.fisheye.dag.GraphIterator;
import com.atlassian.fisheye.dvcs.DvcsCache;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.git.client.GitBlameParser;
import com.atlassian.fisheye.git.client.GitClientManifestDAO;
import com.atlassian.fisheye.git.client.GitCommandBuilder;
import com.atlassian.fisheye.git.client.GitContext;
import com.atlassian.fisheye.git.client.GitListTreeOutputHandler;
import com.atlassian.fisheye.git.db.GitChangeSet;
import com.atlassian.fisheye.git.db.GitChangeSetDAO;
import com.atlassian.fisheye.git.db.GitRevInfo;
import com.atlassian.fisheye.git.db.GitRevInfoDAO;
import com.atlassian.fisheye.git.db.GitStringTables;
import com.atlassian.utils.process.CopyOutputHandler;
import com.evbevex.crucible.revision.diff.unified.HashMatchType;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.BlameInfo;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.GitTreeNode;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.Manifest;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.Timer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GitCache extends DvcsCache<GitRevInfo, GitChangeSet, GitStringTables> {

    private final GitContext context;
    private final GitRevInfoDAO fileRevDAO;
    private final GitChangeSetDAO csDAO;
    private final GitClientManifestDAO manifestDAO;

    /**
     * Leaves the context and every DAO null, so the methods that run git or query the DAOs cannot
     * work on an instance built this way.
     */
    protected GitCache() {
        super(null, 0L, 0, null, null, null, null, null, null, null);
        context = null;
        fileRevDAO = null;
        csDAO = null;
        manifestDAO = null;
    }

    public GitCache(long cacheSerial, int version,
                    GitContext context, String repositoryName, InfinityDbHandle infData,
                    LuceneConnection<LuceneIndexes> luceneConnection, LicenseEnforcer licenseEnforcer, IndexingContext indexingContext) {

        // The repository status comes from the context's config, and the string tables are built
        // over the same InfinityDB handle that the DAOs use below.
        super(context.getConfig().getStatus(), cacheSerial, version,
                infData, luceneConnection,
                new GitStringTables(infData), licenseEnforcer, indexingContext, repositoryName, context);

        this.context = context;

        // The file-revision DAO must exist before the changeset DAO, whose constructor takes it,
        // and setChangeSetDAO then closes the two-way link; changing this order would leave
        // fileRevDAO without its changeset DAO.
        fileRevDAO = new GitRevInfoDAO(getRepositoryName(), getInfDb(), getStringTables(), getLicenseEnforcer());
        csDAO = new GitChangeSetDAO(context.getConfig().getStatus(), getInfDb(), getStringTables(), fileRevDAO, getLicenseEnforcer());
        fileRevDAO.setChangeSetDAO(csDAO);

        // The manifest DAO receives this cache last, after both other DAOs are assigned.
        manifestDAO = new GitClientManifestDAO(this);
    }

    protected Charset getEncoding() {
        // This encoding is the one the blame parser decodes git output with.
        return context.getScmConfig().getEncoding();
    }

    @Override
    public void getBinaryRevision(RevInfoKey input, OutputStream outputStream)
            throws IOException, DbException {
        try {
            GitRevInfo fileRevInfo = getFileRevision(input);
            if (!fileRevInfo.getDestHash().equals("0000000000000000000000000000000000000000")) {
                // Streams the blob's raw bytes from git cat-file straight into the caller's stream
                // through CopyOutputHandler, without buffering them here.
                GitCommandBuilder command = new GitCommandBuilder("cat-file", "blob");
                command.append(fileRevInfo.getDestHash());
                CopyOutputHandler copyHandler = new CopyOutputHandler(outputStream);
                context.executeCommand(command, copyHandler);
            }
        }
        catch (DvcsProcessException e) {
            // A failed git process surfaces to callers as a DbException carrying the revision key.
            throw new DbException("Unable to get content for " + input, e);
        } finally {
            // The stream is flushed on every exit path, including when no command ran or the
            // command failed.
            outputStream.flush();
        }
    }

    /**
     * A short content hash can expand to several full hashes. For each one that has revisions at
     * this path, the list is sorted newest first and its head kept. If a second full hash also
     * matches, an error is logged and the later hash's newest revision replaces the earlier one.
     * The result is that revision's changeset id, or null when nothing matched.
     */
    private String resolveRevisionForContentHash(Path path, String value) throws DbException {
        List<String> longContentHashes = fileRevDAO.resolveContentHash(value);
        GitRevInfo ret = null;
        for (String longContentHash : longContentHashes) {
            List<GitRevInfo> revList = getFileRevisionsForContentHash(longContentHash, path);
            if (revList.size() > 0) {
                if (ret != null) {
                    Logs.APP_LOG.error("While anchoring a patch, the short content hash '" + value + "' resolved into more than one full hash for the path '" + path.getPath() + "'. You should supply a full content hash to ensure FishEye uses the correct one.");
                }
                Collections.sort(revList, FileRevision.NEWEST_FIRST_COMPARATOR);
                ret = revList.get(0);
            }
        }
        if (ret != null) {
            return ret.getChangeSetId();
        }
        return null;
    }

    @Override
    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions) throws DbException {
        Map<Path, String> resolvedCache = new HashMap<Path, String>();
        // Each path is resolved on its own, and paths that cannot be resolved are still put into
        // the map, with a null value.
        for (Path path : patchRevisions.keySet()) {

            RevisionIdentifier revision = patchRevisions.get(path);
            String commitHash = null;
            // For a commit identifier the path's blob hash at that commit is found with ls-tree,
            // and that hash is then resolved to the newest revision of the path that has it. Any
            // other identifier is treated as a content hash directly.
            if (HashMatchType.COMMIT.equals(revision.getType())) {
                // we have a changeset ID: look up the content hash of the path at that changeset and anchor on it
                // Note, if the path does not exist in this changeset the commit hash is kept as is

                commitHash = csDAO.getLongCommitHash(revision.getId());
                // When the path is absent at that commit, commitHash stays the long commit hash
                // from csDAO. An unknown commit (a patch without "index" lines names none) leaves
                // the path unresolved.
                String contentHash = commitHash == null ? null : getContentHashForPathAtRevision(path, commitHash);
                if (contentHash != null) {
                    commitHash = resolveRevisionForContentHash(path, contentHash);
                }
            } else {
                commitHash = resolveRevisionForContentHash(path, revision.getId());
            }
            resolvedCache.put(path, commitHash);
        }
        return resolvedCache;
    }

    @Override
    public Blame getBlameFallback(RevInfoKey revInfoKey) throws DbException, IOException {
        // git blame with -l prints full commit hashes and -p gives the porcelain format that
        // GitBlameParser reads; "--" keeps the path from being taken as a revision or option.
        GitCommandBuilder command = new GitCommandBuilder("blame", "-l", "-p");
        command.append(revInfoKey.getRev());
        command.append("--");
        command.append(context.getServerPath(revInfoKey.getPath()));

        final List<BlameChunk> blameChunks = new ArrayList<BlameChunk>();
        try {
            GitBlameParser blameLogic = new GitBlameParser(getEncoding()) {

                @Override
                protected void startChunk(String commit, String filename, int originalLine, int lineNum, int length) throws DbException {
                    // Blame reports each chunk's file as a server-side name, possibly a pre-rename
                    // name, so it is mapped back to a local path before the revision is looked up
                    // for that commit.
                    Path path = context.getLocalPath(filename);
                    RevInfoKey key = new RevInfoKey(path, commit);
                    FileRevision fileRevision = getFileRevision(key);
                    BlameInfo info;
                    if (fileRevision != null) {
                        info = new BlameInfo(fileRevision);
                    } else {
                        Logs.APP_LOG.warn("Unable to find file revision for " + key + ", line = " + lineNum + ", length = " + length);

                        //bit desperate but better than not having any real file info
                        GitRevInfo dummyRev = new GitRevInfo();
                        dummyRev.setAuthor("");
                        dummyRev.setDate(System.currentTimeMillis());
                        dummyRev.setRevision(commit);
                        dummyRev.setPath(path);
                        dummyRev.setComment("no_comment");
                        info = new BlameInfo(dummyRev);
                    }
                    BlameChunk chunk = new BlameChunk(info, lineNum - 1, originalLine - 1, length);
                    if (fileRevision != null) {
                        // A revision id is attached only when a stored revision was found;
                        // placeholder chunks have none.
                        chunk.setRevId(fileRevision.getRevID());
                    }
                    blameChunks.add(chunk);

                }
            };
            context.executeCommand(command, blameLogic);
        } catch (DvcsProcessException e) {
            throw new DbException(e);
        }

        return new Blame(blameChunks, getRepositoryName());
    }

    // accessors
    public ScmType getRepositoryType() {
        return ScmType.GIT;
    }

    public boolean isCaseSensitive() {
        // Git paths are compared case-sensitively.
        return true;
    }

    public GitRevInfoDAO getFileRevisionDAO() {
        return fileRevDAO;
    }

    public GitChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    public GitContext getContext() {
        return context;
    }

    public Manifest<GitRevInfo> getManifest(String csid) throws DbException {
        return manifestDAO.load(csid);
    }

    @Override
    public GitRevInfo getFileRevisionAtManifest(final Path path, final String csid) {
        // Narrows the inherited result to GitRevInfo; the cast holds because this cache stores
        // only GitRevInfo revisions.
        return (GitRevInfo) super.getFileRevisionAtManifest(path, csid);
    }

    /**
     * Resolves which revision of a path holds a given content hash. It checks in order: no
     * candidates gives null; a single candidate wins; with both the argument and the global hack
     * flag set, the newest candidate wins; otherwise it looks for an exact changeset match.
     * Failing that, a null csid gives null and any other csid starts an ancestry search. The timer
     * is ended in finally on every return.
     */
    public GitRevInfo getFileRevisionAtManifest(final Path path, final String contentHash, final String csid, final boolean allowGitContentHashResolvingHeuristic) throws DbException {

        Timer t = new Timer("Getting file revisions for content hash " + contentHash + " at path " + path);
        try {
            List<GitRevInfo> candidateRevInfos = getFileRevisionsForContentHash(contentHash, path);
            if (candidateRevInfos.isEmpty()) {
                // No revs with this content hash at this path
                Logs.APP_LOG.debug("No file revisions found for content hash: " + contentHash);
                return null;
            }

            if (candidateRevInfos.size() == 1) {
                // One rev with this content hash - that's the one
                return candidateRevInfos.get(0);
            }

            // Both the caller's flag and
            // AppConfig.Hacks.ENABLE_GIT_CONTENT_HASH_RESOLVING_HEURISTIC must be true, so either
            // one alone disables the heuristic.
            if (allowGitContentHashResolvingHeuristic && AppConfig.Hacks.ENABLE_GIT_CONTENT_HASH_RESOLVING_HEURISTIC) {
                // There is more than one possibility because there are at least two file revisions at the given path with the equal content hashes.
                // The heuristic simply takes the last candidate.
                //
                // Note: for Git, the results of candidateRevInfos is ascending chronologically ordered
                return candidateRevInfos.get(candidateRevInfos.size() - 1);
            }

            // Look for the rev with the matching revision
            if (csid != null) {
                for (GitRevInfo candidate : candidateRevInfos) {
                    // A candidate matches only when its revision equals the csid exactly; a
                    // candidate from an earlier commit is not picked here.
                    if (csid.equals(candidate.getRevision())) {
                        return candidate;
                    }
                }
            }

            // The candidate list is formatted only when debug logging is on; two candidates give
            // text like "2 (abc def )".
            if (Logs.APP_LOG.isDebugEnabled()) {
                StringBuilder hashMatches = new StringBuilder();
                hashMatches.append(candidateRevInfos.size()).append(" (");
                for (GitRevInfo candidate : candidateRevInfos) {
                    hashMatches.append(candidate.getRevision()).append(" ");
                }
                hashMatches.append(")");

                String message = "getFileRevisionAtManifest: path " +
                        path + ", csid " + csid + ", content hash " +
                        contentHash + ": candidates " + hashMatches;

                Logs.APP_LOG.debug(message);
            }

            if (csid == null) {
                Logs.APP_LOG.debug("getFileRevisionAtManifest: null csid looking up " + path + ", " + contentHash);
                return null;
            }

            // Walk the changeset ancestry looking for a revision of the path with this content hash
            GitRevInfo result = searchAncestryForParentRevInfoWithContentHash(path, contentHash, csid);
            // A null result is still returned to the caller after the warning is logged.
            if (result == null) {
                StringBuilder errorMessage = new StringBuilder();
                errorMessage.append("Inconsistent state while finding the revision for file at path ").append(path)
                            .append(" at changeset ").append(csid)
                            .append(". No revision returned by git.")
                            .append("Content hash was: ").append(contentHash);

                Logs.APP_LOG.warn(errorMessage);
            }
            return result;
        } finally {
            t.end();
        }
    }

    /**
     * Walks the ancestors of csid and checks each one that appears in the path's revision map,
     * from changeset id to revision id. It calls prune() on every ancestor that touched the path,
     * whether or not its hash matches, because a nearer revision of the path hides older ones on
     * that line. It returns the first revision whose destination hash equals contentHash, or null
     * once the walk is exhausted.
     */
    private GitRevInfo searchAncestryForParentRevInfoWithContentHash(final Path path, final String contentHash, String csid) throws DbException {
        Timer t = new Timer("searching changeset ancestry of " + csid + " for " + path + " and contenthash " + contentHash);
        Map<String, Integer> revisions = fileRevDAO.getPathRevisions(path);
        GitRevInfo result = null;
        int count = 0;
        try {
            for (GraphIterator<GitChangeSet> it = csDAO.iterateAncestors(csid); it.hasNext();) {
                // The count covers every changeset visited, not only the ones that touched the
                // path, and goes into the timer message in finally.
                count++;

                GitChangeSet cs = it.next();
                if (revisions.containsKey(cs.getId())) {
                    int revid = revisions.get(cs.getId());
                    it.prune();
                    // The stored destination hash is compared before the full revision is loaded,
                    // so only a matching revision is read through loadLazy.
                    if (contentHash.equals(fileRevDAO.getDestHash(revid))) {
                        return fileRevDAO.loadLazy(revid);
                    }
                }
            }
        } finally {
            t.end("traversed " + count + " changesets.");
        }
        return result;
    }

    private List<GitRevInfo> getFileRevisionsForContentHash(final String contentHash, final Path path) {
        return fileRevDAO.getFileRevisionsForContentHash(contentHash, path);
    }

    /**
     * Runs git ls-tree for one server path at the commit and returns the hash of the tree entry
     * whose name equals the local path string. It returns null when no entry matches, for example
     * when the path is absent at that commit, and wraps git failures in DbException.
     */
    private String getContentHashForPathAtRevision(Path path, String commitHash) throws DbException {
        GitCommandBuilder command = new GitCommandBuilder("ls-tree");
        command.append(commitHash);
        command.append(context.getServerPath(path));

        try {
            GitListTreeOutputHandler result = new GitListTreeOutputHandler();
            context.executeCommand(command, result);
            for (GitTreeNode node : result.getTreeNodes()) {
                if (node.getName().equals(path.getPath())) {
                    return node.getNodeHash();
                }
            }
            return null;
        }
        catch (DvcsProcessException ex) {
            throw new DbException(ex);
        }
    }
}
