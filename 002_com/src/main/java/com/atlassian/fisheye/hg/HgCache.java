/*
 * Serves hg repositories on top of the shared DVCS cache by adding hg-specific stores and hg
 * command calls. The constructor builds the file-revision, changeset, manifest, merge,
 * branch-point and sub-branch stores over one database handle. File content and blame run hg
 * commands through the HgContext and stream the command output into a handler. Patch resolution
 * turns a possibly short commit id into a full hash, loads that commit's manifest and walks it for
 * the requested paths. Tagging walks the same manifest to record the tag name on each file
 * revision. The branch-point, merge and sub-branch methods pass straight through to their stores.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.ManifestDAO;
import com.atlassian.fisheye.dvcs.DvcsCache;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.git.db.GitRevInfo;
import com.atlassian.fisheye.hg.client.HgBlameParser;
import com.atlassian.fisheye.hg.client.HgClientManifestDAO;
import com.atlassian.fisheye.hg.client.HgCommandBuilder;
import com.atlassian.fisheye.hg.client.HgCommitDetails;
import com.atlassian.fisheye.hg.client.HgContext;
import com.atlassian.fisheye.hg.client.HgDiffInfo;
import com.atlassian.fisheye.hg.db.BranchPointCommitIndex;
import com.atlassian.fisheye.hg.db.HgChangeSet;
import com.atlassian.fisheye.hg.db.HgChangeSetDAO;
import com.atlassian.fisheye.hg.db.HgRevInfo;
import com.atlassian.fisheye.hg.db.HgRevInfoDAO;
import com.atlassian.fisheye.hg.db.MergeCommitIndex;
import com.atlassian.utils.process.CopyOutputHandler;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.BlameInfo;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.Manifest;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HgCache extends DvcsCache<HgRevInfo, HgChangeSet, CommonStringTables> {

    /**
     * Kept with its hg type so hg-only calls such as getScmConfig stay available; getContext hands
     * the same object out as a DvcsContext.
     */
    private final HgContext context;
    private BranchPointCommitIndex branchPointCommitIndex;

    private HgRevInfoDAO fileRevDAO;
    private HgChangeSetDAO csDAO;
    private ManifestDAO<HgRevInfo> manifestDAO;
    private final MergeCommitIndex mergeCommitIndex;
    private SubBranchDAO subBranchDAO;

    public HgCache(long cacheSerial, int version, HgContext context, String repositoryName, InfinityDbHandle dbh, LuceneConnection<LuceneIndexes> luceneConnection, LicenseEnforcer licenseEnforcer, CrossRepLuceneIndex codeReviewIndex) {
        super(cacheSerial, version, dbh, luceneConnection, new CommonStringTables(dbh), licenseEnforcer, codeReviewIndex, repositoryName, context);
        this.context = context;
        this.branchPointCommitIndex = new BranchPointCommitIndex(dbh, getStringTables());
        this.fileRevDAO = new HgRevInfoDAO(getRepositoryName(), getInfDb(), getStringTables(), getLicenseEnforcer());
        // getFileRevisionDAO returns fileRevDAO, so fileRevDAO must be assigned on the line above
        // first, or the changeset store would get null.
        this.csDAO = new HgChangeSetDAO(getInfDb(), getStringTables(), getFileRevisionDAO(), getLicenseEnforcer());
        // Needs both fileRevDAO and csDAO, so it has to be built after them.
        this.manifestDAO = new HgClientManifestDAO(context, fileRevDAO, csDAO);
        this.mergeCommitIndex = new MergeCommitIndex(dbh, getStringTables());
        this.subBranchDAO = new SubBranchDAO(getInfDb(), getStringTables());

    }

    @Override
    public void getBinaryRevision(RevInfoKey key, OutputStream outputStream) throws IOException, DbException {
        try {
            final HgRevInfo fileRevision = getFileRevision(key);
            // Removed files have no content, so nothing is written and the stream stays empty.
            if (fileRevision.isDead()) {
                // nothing to do for removed files
                return;
            }

            HgCommandBuilder command = HgCommandBuilder.createContentCommand(key.getPath().toString(), key.getRev());
            CopyOutputHandler copyHandler = new CopyOutputHandler(outputStream);
            // The copy handler sends the command's output into the caller's stream as it is
            // produced.
            context.executeCommand(command, copyHandler);
            // Flushing makes sure buffered content reaches the caller before the method returns.
            outputStream.flush();
        } catch (DvcsProcessException e) {
            // Process failures are wrapped so that callers only have to handle IOException and
            // DbException.
            throw new DbException(e);
        }
    }

    public static interface RevInfoKeyVisitor {
        void visit(RevInfoKey revision) throws DbException;
    }

    @Override
    public Map<Path, String> resolveRevisionsForPatch(final Map<Path, RevisionIdentifier> patchRevisions) throws DbException {
        // An empty map returns early, because the next step calls iterator().next(), which would
        // throw on an empty map.
        if (patchRevisions.isEmpty()) {
            return Collections.emptyMap();
        }

        // Only the first entry's id is read, and every path is then resolved against that one
        // commit.
        String patchCommitHash = patchRevisions.values().iterator().next().getId();
        if (patchCommitHash.indexOf(":") != -1) {
            // Drops everything up to and including the first colon, so "12:abc123" becomes
            // "abc123".
            patchCommitHash = patchCommitHash.substring(patchCommitHash.indexOf(":") + 1);
        }
        final String longCommitHash = csDAO.getLongCommitHash(patchCommitHash);
        // A hash the changeset store does not know gives an empty result, not an error.
        if (null == longCommitHash) {
            Logs.APP_LOG.debug("Unknown commit hash: " + patchCommitHash);
            return Collections.emptyMap();
        }


        final Manifest<HgRevInfo> manifest = manifestDAO.load(longCommitHash);
        // A new mutable set is needed because the visitor removes each path once it has found it.
        Set<Path> paths = new HashSet<Path>();
        for (Path path : patchRevisions.keySet()) {
            paths.add(path);
        }

        final PatchResolverVisitor visitor = new PatchResolverVisitor(paths);
        manifest.visitFileRevisions(visitor);

        // Each requested path found in the manifest maps to its revision there; paths not in the
        // manifest are left out of the result.
        return visitor.resolvedCache;
    }

    @Override
    public Blame getBlameFallback(final RevInfoKey revInfoKey) throws DbException, IOException {
        final HgCommandBuilder command = HgCommandBuilder.createBlameCommand(revInfoKey);
        final HgRevInfo fileRev = getFileRevision(revInfoKey);
        final List<BlameChunk> blameChunks = new ArrayList<>();
        // Caches file revisions by full commit hash for the whole blame run, so later chunks from
        // the same commit skip the lookups.
        final Map<String, HgRevInfo> ancestors = new HashMap<>();
        // Binary, removed and directory revisions get an empty blame without running hg.
        if (fileRev.isBinary() || fileRev.isDead() || fileRev.isDir()) {
            return new Blame(blameChunks, getRepositoryName());
        }

        try {
            // Blame output is decoded with the repository's configured encoding.
            context.executeCommand(command, new HgBlameParser(context.getScmConfig().getEncoding()) {
                @Override
                protected void endChunk(String commit, String filename, int originalLine, int lineNum, int length) throws DbException {
                    // The parser reports a possibly short commit id; it is expanded to the full
                    // hash, which is the key used for the cache and for the lookup.
                    final String revision = getLongHash(commit);
                    HgRevInfo fileRevision = ancestors.get(revision);
                    if (fileRevision == null) {
                        final Path path = context.getLocalPath(filename);
                        final RevInfoKey key = new RevInfoKey(path, revision);
                        fileRevision = getFileRevision(key);
                    }
                    // If nothing is stored under the name the blame reports, for example after a
                    // rename, the ancestor of the blamed file at that commit is used instead.
                    if (fileRevision == null) {
                        // fall back to the ancestor of this file at that revision
                        fileRevision = getAncestorAtRevision(fileRev, revision);
                    }
                    final BlameChunk chunk;
                    if (fileRevision != null) {
                        // Only revisions that were found are cached; a commit that fell through to
                        // the placeholder is looked up again for each of its chunks.
                        ancestors.put(revision, fileRevision);
                        chunk = new BlameChunk(fileRevision, lineNum - 1, originalLine - 1);
                        chunk.setLength(length);
                    } else {
                        Logs.APP_LOG.warn("Unable to find file revision for " + filename + "@" + revision + ", line = " + lineNum + ", length = " + length);
                        // we couldn't find a revision for this file/line, but we did find some more lines to report
                        // so we just attach an empty placeholder 'blame info'.
                        final GitRevInfo placeHolder = new GitRevInfo();
                        // The placeholder has an empty author, the current time, the raw commit id
                        // from the parser and the requested path, so the chunk's lines are still
                        // reported.
                        placeHolder.setAuthor("");
                        placeHolder.setDate(System.currentTimeMillis());
                        placeHolder.setRevision(commit);
                        placeHolder.setPath(revInfoKey.getPath());
                        placeHolder.setComment("no_comment");
                        final BlameInfo info = new BlameInfo(placeHolder);
                        chunk = new BlameChunk(info, lineNum - 1, originalLine - 1, length);
                    }
                    blameChunks.add(chunk);
                }
            });
        } catch (DvcsProcessException e) {
            // A failed hg run is only logged, and any chunks parsed before the failure are still
            // returned as a partial blame.
            Logs.APP_LOG.warn("Could not retrieve blame for file " + fileRev.getRevInfoKey(), e);
        }
        return new Blame(blameChunks, getRepositoryName());
    }

    @Override
    public ScmType getRepositoryType() {
        return ScmType.HG;
    }

    @Override
    public boolean isCaseSensitive() {
        return true;
    }

    @Override
    protected DvcsContext getContext() {
        return context;
    }

    @Override
    public HgRevInfoDAO getFileRevisionDAO() {
        return fileRevDAO;
    }

    @Override
    public HgChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    public boolean isBranchPointIndexed(String branch) throws DbException {
        return branchPointCommitIndex.isBranchPointIndexed(branch);
    }

    public void addBranchPoint(String branch, String commitHash, String parentHash) throws DbException {
        branchPointCommitIndex.addBranchPoint(branch, commitHash, parentHash);
    }

    public void visitManifestRevisions(String tagCommitHash, Visitor<HgRevInfo> visitor) throws DbException {
        manifestDAO.visitRevisions(tagCommitHash, visitor);
    }

    public void addMergeCommit(HgDiffInfo hgDiffInfo, HgCommitDetails commitDetails) throws DbException {
        mergeCommitIndex.insert(hgDiffInfo, commitDetails);
    }

    public BranchPointCommitIndex.IndexEntry getBranchPointCommit(long id) throws DbException {
        return branchPointCommitIndex.getCommit(id);
    }

    public void visitMergeCommitRevisions(long startId, MergeCommitIndex.Visitor visitor) throws DbException {
        mergeCommitIndex.visitRevisions(startId, visitor);
    }

    public HgSubBranch getSubBranch(long subBranch) throws DbException {
        return subBranchDAO.load(subBranch);
    }

    public void saveSubBranch(HgSubBranch subBranch) throws DbException {
        subBranchDAO.save(subBranch);
    }

    public HgSubBranch getSubBranch(String subBranch) throws DbException {
        return subBranchDAO.load(subBranch);
    }

    @Override
    public Manifest<HgRevInfo> getManifest(String csid) throws DbException {
        return manifestDAO.load(csid);
    }

    @Override
    public void applyTag(final Tag tag) throws DvcsProcessException, DbException {
        // The shared tag handling runs first; the per-file tag data below is extra and
        // hg-specific.
        super.applyTag(tag);
        final String longHash = getLongHash(tag.getChangesetId());
        // A changeset id that does not expand to a full hash adds no per-file tag data.
        if (longHash != null) {
            manifestDAO.visitRevisions(longHash, new Visitor<HgRevInfo>() {
                @Override
                public void visit(HgRevInfo revInfo) {
                    fileRevDAO.getCommonRevInfoDAO().addTagData(revInfo.getRevID(), tag.getName());
                }
            });
        }
    }

    @Override
    public long getSubBranchId(String changeSetId) throws DbException {
        return csDAO.getSubBranchId(changeSetId);
    }

    /**
     * Collects, for each requested path, the revision found in the manifest, filling resolvedCache
     * as it goes.
     */
    private static class PatchResolverVisitor implements Visitor<HgRevInfo> {

        /**
         * Read directly by resolveRevisionsForPatch once the manifest walk is done.
         */
        public Map<Path, String> resolvedCache = new HashMap<Path, String>();
        private final Set<Path> paths;

        private PatchResolverVisitor(Set<Path> paths) {
            this.paths = paths;
        }

        @Override
        public void visit(HgRevInfo rev) {
            if (paths.contains(rev.getPath())) {
                resolvedCache.put(rev.getPath(), rev.getRevision());
                // Removing the path keeps the first revision seen, so a later entry for the same
                // path cannot overwrite it; the caller's set shrinks as paths are found.
                paths.remove(rev.getPath());
            }
        }
    }
}
