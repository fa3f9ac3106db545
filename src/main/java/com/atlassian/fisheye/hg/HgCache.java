/*
 * Serves a Mercurial repository's cached data: file and changeset records, manifests, blame, raw
 * file content, tags, merge commits, branch points and sub-branches. The constructor builds the
 * per-repository DAOs and indexes over one database handle and shared string tables, and most
 * public methods pass straight through to one of them. File content and fallback blame are
 * produced by running hg commands through the context, streaming or parsing their output, and
 * mapping process failures to DbException or a logged warning. Patch resolution and tagging both
 * go from a short or tagged commit hash to a full hash, then walk that commit's manifest.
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
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.BlameInfo;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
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

public class HgCache extends DvcsCache<HgRevInfo, HgChangeSet, CommonStringTables>
{

    private final HgContext context;
    private final MergeCommitIndex mergeCommitIndex;
    /**
     * Records which commits start a branch and what their parents are; the line count calculator
     * reads it back by numeric id.
     */
    private BranchPointCommitIndex branchPointCommitIndex;
    private HgRevInfoDAO fileRevDAO;
    private HgChangeSetDAO csDAO;
    private ManifestDAO<HgRevInfo> manifestDAO;
    private SubBranchDAO subBranchDAO;

    /**
     * The order of assignments matters: csDAO is built from getFileRevisionDAO(), so fileRevDAO
     * must be set first, and manifestDAO needs both of them.
     */
    public HgCache(long cacheSerial, int version, HgContext context, String repositoryName, InfinityDbHandle dbh,
                   LuceneConnection<LuceneIndexes> luceneConnection, LicenseEnforcer licenseEnforcer,
                   IndexingContext indexingContext)
    {

        super(context.getConfig().getStatus(), cacheSerial, version, dbh, luceneConnection,
              new CommonStringTables(dbh), licenseEnforcer, indexingContext, repositoryName, context);
        this.context = context;
        this.branchPointCommitIndex = new BranchPointCommitIndex(dbh, getStringTables());
        this.fileRevDAO = new HgRevInfoDAO(getRepositoryName(), getInfDb(), getStringTables(), getLicenseEnforcer());
        this.csDAO = new HgChangeSetDAO(context.getConfig().getStatus(), getInfDb(), getStringTables(),
                                        getFileRevisionDAO(), getLicenseEnforcer());

        this.manifestDAO = new HgClientManifestDAO(context, fileRevDAO, csDAO);
        mergeCommitIndex = new MergeCommitIndex(dbh, getStringTables());
        subBranchDAO = new SubBranchDAO(getInfDb(), getStringTables());
    }

    /**
     * Dead revisions write nothing, so the stream stays untouched; otherwise the hg content
     * command's output is copied into the caller's stream and flushed, and a process failure is
     * rethrown as DbException.
     */
    public void getBinaryRevision(RevInfoKey key, OutputStream outputStream) throws IOException, DbException
    {
        try
        {
            if (getFileRevision(key).isDead())
                return;

            final HgCommandBuilder command = HgCommandBuilder.createContentCommand(key.getPath().toString(), key.getRev());
            final CopyOutputHandler copyHandler = new CopyOutputHandler(outputStream);
            context.executeCommand(command, copyHandler);
            outputStream.flush();
        }
        catch (DvcsProcessException e)
        {
            throw new DbException(e);
        }
    }

    public interface RevInfoKeyVisitor
    {
        void visit(RevInfoKey revInfoKey) throws DbException;
    }

    /**
     * Collects the revision of each wanted path from one manifest walk; each path is removed from
     * the set once matched, so only the first revision seen for a path is kept and the caller's
     * set is consumed.
     */
    private static class PatchResolverVisitor implements Visitor<HgRevInfo>
    {
        public Map<Path, String> resolvedCache = new HashMap<Path, String>();
        private final Set<Path> paths;

        private PatchResolverVisitor(Set<Path> paths)
        {
            this.paths = paths;
        }

        public void visit(HgRevInfo rev)
        {
            if (paths.contains(rev.getPath()))
            {
                resolvedCache.put(rev.getPath(), rev.getRevision());
                paths.remove(rev.getPath());
            }
        }
    }

    /**
     * Every path is resolved against a single commit, taken from the first identifier in the map;
     * an id such as "12:abc" is cut to "abc" before lookup. The result holds only paths present in
     * that commit's manifest, and an empty input or an unknown hash gives an empty map.
     */
    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions) throws DbException
    {
        if (!patchRevisions.isEmpty())
        {
            String patchCommitHash = patchRevisions.values().iterator().next().getId();
            if (patchCommitHash.indexOf(":") != -1)
            {
                patchCommitHash = patchCommitHash.substring(patchCommitHash.indexOf(":") + 1);
            }
            // Expands a possibly short hash to the full one the manifest is keyed by; null means
            // the commit is not indexed.
            String longCommitHash = csDAO.getLongCommitHash(patchCommitHash);
            if (longCommitHash == null)
            {
                Logs.APP_LOG.debug("Unknown commit hash: " + patchCommitHash);
                return Collections.emptyMap();
            }

            final Manifest<HgRevInfo> manifest = manifestDAO.load(longCommitHash);
            final Set<Path> paths = new HashSet<Path>();
            for (Path path : patchRevisions.keySet())
            {
                paths.add(path);
            }
            final PatchResolverVisitor visitor = new PatchResolverVisitor(paths);
            manifest.visitFileRevisions(visitor);
            return visitor.resolvedCache;
        }

        return Collections.emptyMap();
    }

    /**
     * Runs hg blame and builds one BlameChunk per parsed chunk. Binary, dead or directory
     * revisions get an empty blame without running anything, and if the command fails the chunks
     * gathered so far are returned after a warning.
     */
    @Override
    public Blame getBlameFallback(final RevInfoKey revInfoKey) throws DbException, IOException
    {
        final HgCommandBuilder command = HgCommandBuilder.createBlameCommand(revInfoKey);
        final HgRevInfo fileRev = getFileRevision(revInfoKey);
        List<BlameChunk> blameChunks = new ArrayList<BlameChunk>();
        final Map<String, HgRevInfo> ancestors = new HashMap<String, HgRevInfo>();

        if (!fileRev.isBinary() && !fileRev.isDead() && !fileRev.isDir())
        {
            try
            {
                context.executeCommand(command, new HgBlameParser(context.getScmConfig().getEncoding())
                {
                    // Each chunk's file revision is found in three steps: the per-call cache keyed
                    // by full hash, then the exact path and revision, then the ancestor of the
                    // blamed file at that revision. Only found revisions are cached, so a miss is
                    // looked up again on its next chunk.
                    protected void endChunk(String commit, String filename, int originalLine, int lineNum, int length) throws DbException
                    {
                        final String revision = getLongHash(commit);
                        HgRevInfo fileRevision = ancestors.get(revision);
                        if (fileRevision == null)
                        {
                            final Path path = context.getLocalPath(filename);
                            final RevInfoKey key = new RevInfoKey(path, revision);
                            fileRevision = getFileRevision(key);
                        }
                        if (fileRevision == null)
                        {
                            fileRevision = getAncestorAtRevision(fileRev, revision);
                        }

                        BlameChunk chunk;
                        if (fileRevision != null)
                        {
                            ancestors.put(revision, fileRevision);
                            chunk = new BlameChunk(fileRevision, lineNum - 1, originalLine - 1);
                            chunk.setLength(length);
                        }
                        else
                        {
                            Logs.APP_LOG.warn("Unable to find file revision for " + filename + "@" + revision +
                                ", line = " + lineNum + ", length = " + length);
                            // simply add a blame chunk pointing to no file rev
                            GitRevInfo placeHolder = new GitRevInfo();
                            placeHolder.setAuthor("");
                            placeHolder.setDate(System.currentTimeMillis());
                            placeHolder.setRevision(commit);
                            placeHolder.setPath(context.getLocalPath(filename));
                            placeHolder.setComment("no_comment");

                            final BlameInfo info = new BlameInfo(placeHolder);
                            chunk = new BlameChunk(info, lineNum - 1, originalLine - 1, length);
                        }

                        blameChunks.add(chunk);
                    }
                });
            }
            catch (DvcsProcessException e)
            {
                Logs.APP_LOG.warn("Could not retrieve blame for file " + fileRev.getRevInfoKey(), e);
            }
        }

        return new Blame(blameChunks, getRepositoryName());
    }

    public ScmType getRepositoryType()
    {
        return ScmType.HG;
    }

    public boolean isCaseSensitive()
    {
        return true;
    }

    @Override
    protected DvcsContext getContext()
    {
        return context;
    }

    public HgRevInfoDAO getFileRevisionDAO()
    {
        return fileRevDAO;
    }

    public HgChangeSetDAO getChangeSetDAO()
    {
        return csDAO;
    }

    public boolean isBranchPointIndexed(final String branch) throws DbException
    {
        return branchPointCommitIndex.isBranchPointIndexed(branch);
    }

    public void addBranchPoint(String branch, String commitHash, String parentHash)
            throws DbException
    {
        branchPointCommitIndex.addBranchPoint(branch, commitHash, parentHash);
    }

    public void visitManifestRevisions(String tagCommitHash, final Visitor<HgRevInfo> visitor) throws DbException
    {
        manifestDAO.visitRevisions(tagCommitHash, visitor);
    }

    public void addMergeCommit(HgDiffInfo hgDiffInfo, HgCommitDetails commitDetails) throws DbException
    {
        mergeCommitIndex.insert(hgDiffInfo, commitDetails);
    }

    public BranchPointCommitIndex.IndexEntry getBranchPointCommit(long id) throws DbException
    {
        return branchPointCommitIndex.getCommit(id);
    }

    public void visitMergeCommitRevisions(long startId, MergeCommitIndex.Visitor visitor) throws DbException
    {
        mergeCommitIndex.visitRevisions(startId, visitor);
    }

    public HgSubBranch getSubBranch(long subBranch) throws DbException
    {
        return subBranchDAO.load(subBranch);
    }

    public void saveSubBranch(HgSubBranch subBranch) throws DbException
    {
        subBranchDAO.save(subBranch);
    }

    public HgSubBranch getSubBranch(String subBranch) throws DbException
    {
        return subBranchDAO.load(subBranch);
    }

    public Manifest<HgRevInfo> getManifest(String csid)
            throws DbException
    {
        return manifestDAO.load(csid);
    }

    /**
     * Tag data goes onto every file revision in the tagged commit's manifest; if the changeset id
     * does not expand to a full hash, only the base class's tagging happens.
     */
    @Override
    public void applyTag(final Tag tag) throws DvcsProcessException, DbException
    {
        super.applyTag(tag);

        final String longHash = getLongHash(tag.getChangesetId());
        if (longHash != null)
        {
            manifestDAO.visitRevisions(longHash, new Visitor<HgRevInfo>()
            {
                public void visit(HgRevInfo revInfo)
                {
                    fileRevDAO.getCommonRevInfoDAO().addTagData(revInfo.getRevID(), tag.getName());
                }
            });
        }
    }

    public long getSubBranchId(String changeSetId) throws DbException
    {
        return csDAO.getSubBranchId(changeSetId);
    }
}
