/*
 * Serves CVS data to the shared revision-cache layer by delegating. File, directory and revision
 * lookups go to the RevisionInfoCache, changeset loads and stores go to a CvsChangeSetDAO, and
 * file contents and blame go to the CvsRepository, which can raise RCS parse errors. The
 * constructor wires these together: it builds the repository index, the changeset DAO and an
 * ancestry processor, then hands the base class's branch DAO to the revision cache.
 * updateChangesetAncestry and addBranchPointBranches each load a changeset by id and write back
 * only what they change.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.DbUtil;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.config.IndexingConfig;
import com.evbevex.fisheye.cvsrep.Annotator;
import com.evbevex.fisheye.cvsrep.CvsRepository;
import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.cvsrep.RCSParser;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.Revision;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CvsCache
        extends BaseRevisionCache<CvsRevInfo, CvsChangeSet, CommonStringTables> {
    private final CvsRepository repository;
    private final CvsRepositoryIndex mIndex;
    private final RevisionInfoCache revisionInfoCache;
    private final CvsChangeSetDAO csDAO;
    private final CvsChangeSetAncestryProcessor ancestryProcessor;

    public CvsCache(long cacheSerial,
                    int version,
                    RevisionInfoCache db,
                    LuceneConnection<LuceneIndexes> index,
                    CvsRepository repository,
                    IndexingConfig cfg,
                    CommonIndexer indexer,
                    LicenseEnforcer licenseEnforcer,
                    LogicalPathMatcher logicalPathMatcher,
                    IndexingContext indexingContext,
                    RepositoryStatus status) {
        // The base class gets its database handle and string tables from the same
        // RevisionInfoCache, so it and the revision cache use the same handle and tables.
        super(cfg.getStatus(), cacheSerial, version, db.getInfDb(), index, db.getCommonStringTables(), licenseEnforcer, indexingContext);
        this.revisionInfoCache = db;
        this.repository = repository;

        mIndex = new CvsRepositoryIndex(index, cfg, indexer, logicalPathMatcher, this.repository.getName(), status, indexingContext);
        // The revision cache is passed as the DAO's file revision source;
        // CvsChangeSetDAO.createChangeSet casts it back to RevisionInfoCache, which holds because
        // it is one.
        csDAO = new CvsChangeSetDAO(cfg.getStatus(), db.getInfDb(), getStringTables(), revisionInfoCache, licenseEnforcer);
        // Created after csDAO and given this cache.
        ancestryProcessor = new CvsChangeSetAncestryProcessor(this);

        // Gives the revision cache the branch DAO returned by the base class, so both read and
        // write through the same branch DAO.
        db.setBranchDAO(getBranchDAO());
    }

    public CvsRepositoryIndex getIndex() {
        return mIndex;
    }

    public CvsRepository getRepository() {
        return repository;
    }

    public String getRepositoryName() {
        return repository.getName();
    }

    public String getDefaultBranch() {
        return "MAIN";
    }

    public Path[] listFiles(Path dir) throws DbException {
        return revisionInfoCache.listFiles(dir);
    }

    public Path[] listDirs(Path dir) throws DbException {
        return revisionInfoCache.listDirs(dir);
    }

    public boolean isFile(Path path) throws DbException {
        return revisionInfoCache.isFile(path);
    }

    public boolean isDir(Path path) throws DbException {
        // The root counts as a directory even when the revision cache holds no entry for it.
        return path.isRoot() || revisionInfoCache.isDir(path);
    }

    public FileRevision getRevisionInfo(RevInfoKey key) throws DbException {
        return revisionInfoCache.findRevInfo(key);
    }

    public FileRevision getRevisionInfo(int revid) throws DbException {
        return revisionInfoCache.findRevInfo(revid);
    }

    public RevisionInfoCache getRevisionInfoCache() {
        return revisionInfoCache;
    }

    public FileRevision getFileRevision(int revid) throws DbException {
        return getRevisionInfo(revid);
    }

    @Override
    public FileRevision getFileRevision(RevInfoKey rkey) throws DbException {
        return getRevisionInfo(rkey);
    }

    @Override
    public FileRevision getFileRevision(int revid, boolean lazy) throws DbException {
        return lazy
                ? revisionInfoCache.loadLazy(revid)
                : revisionInfoCache.load(revid);
    }

    /**
     * Only the path is used; physicalOnly has no effect here.
     */
    public FileHistory getFileHistory(Path lpath, boolean physicalOnly) throws DbException {
        return revisionInfoCache.findFileHistory(lpath);
    }

    @Override
    public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException {
        // Goes through the one-argument getFileHistory, so physicalOnly is dropped here as well.
        return getFileHistory(path);
    }

    /**
     * Built from the identifiers alone, with no database lookup: each path maps to its
     * identifier's getId() string, and an empty map gives an empty map.
     */
    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions) throws DbException {
        Map<Path, String> revisions = new HashMap<>();
        for (Map.Entry<Path, RevisionIdentifier> entry : patchRevisions.entrySet()) {
            revisions.put(entry.getKey(), entry.getValue().getId());
        }
        return revisions;
    }

    @Override
    public Blame getBlameFallback(RevInfoKey rk) throws DbException {
        final RcsFileHistoryFactory.Result historyResult;
        try {
            // The RCS file is read again for its revision tree; both I/O and parse failures
            // surface as DbException.
            historyResult = repository.getFileHistory(rk.getPath());
        } catch (IOException e) {
            throw new DbException(e);
        } catch (RCSParser.ParseException e) {
            throw new DbException(e);
        }
        FileHistory hist = getFileHistory(rk.getPath());
        // The annotator combines the cached history with the parsed tree and runs for the
        // requested CVS revision.
        Annotator ann = new Annotator(hist, historyResult.getTree());
        ann.annotate(new Revision(rk.getRev()));
        return new Blame(ann.getChunks(), getRepositoryName());
    }

    @Override
    public ScmType getRepositoryType() {
        return ScmType.CVS;
    }

    public CvsChangeSet getChangeSet(String csid) throws DbException {
        return csDAO.load(csid);
    }

    /**
     * Returns null when the revision has no changeset id.
     */
    public String getChangeSetId(int revid) throws DbException {
        CvsCSID id = revisionInfoCache.getChangeSetId(revid);
        return id == null ? null : id.toString();
    }

    public long getLastModifiedDate() throws DbException {
        return revisionInfoCache.getLastModified();
    }

    public void touchLastModifiedDate() throws DbException {
        revisionInfoCache.touch();
    }

    public ChangeSet getChangeSet(CvsCSID csid) throws DbException {
        if (csid != null) {
            return getChangeSet(csid.toString());
        } else {
            return null;
        }
    }

    /**
     * Always null for CVS, whatever the path.
     */
    public String getImpliedBranch(Path path) {
        return null;
    }

    public List<String> getSimilarChangeSetIds(String csid) throws DbException {
        // When CvsCSID.parse returns null, the result is an empty list rather than an exception.
        CvsCSID id = CvsCSID.parse(csid);
        if (id != null) {
            return revisionInfoCache.getSimilarChangeSetIds(id);
        } else {
            return Collections.emptyList();
        }
    }

    public List<String> findSimilarPartialChangeSetIds(String partialIdStr) throws DbException {
        // Same as above for partial ids, except that a parsed id is searched through the
        // repository index.
        PartialCvsCSID partialId = PartialCvsCSID.parse(partialIdStr);
        if (partialId != null) {
            return mIndex.findSimilarPartialChangeSetIds(this, partialId);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The key is ignored, so every revision uses the repository's single charset.
     */
    public Charset getTextEncoding(RevInfoKey key) {
        return repository.getCharset();
    }

    public void getTextRevision(RevInfoKey key, OutputStream out, String kopt, String symrev) throws IOException, DbException {
        try {
            CvsRevInfo info = revisionInfoCache.findRevInfo(key);
            if (info == null) {
                throw new DbException("revision not found: " + key);
            }

            // A null kopt is passed on as a null expansion; otherwise the option string is parsed.
            // symrev goes into the expansion info built from the stored revision.
            KeywordExpansion expansion = kopt == null
                    ? null
                    : KeywordExpansion.parse(kopt);
            KeywordExpansion.KeywordExpansionInfo expansionInfo = info.makeKeywordExpansionInfo(symrev);
            repository.getTextRevision(info.getPath(), info.getCvsRevision(), expansionInfo, out, expansion);
        } catch (RCSParser.ParseException e) {
            Logs.APP_LOG.warn("problem getting text revision", e);
            throw new IOException(e.getMessage());
        }
    }

    public void getBinaryRevision(RevInfoKey key, OutputStream out) throws IOException, DbException {
        try {
            CvsRevInfo info = revisionInfoCache.findRevInfo(key);
            if (info == null) {
                throw new DbException("revision not found: " + key);
            }

            // Same lookup and error handling as getTextRevision, but with no keyword expansion.
            repository.getBinaryRevision(info.getPath(), info.getCvsRevision(), out);
        } catch (RCSParser.ParseException e) {
            Logs.APP_LOG.warn("problem getting binary revision", e);
            throw new IOException(e.getMessage());
        }
    }

    public File getFilesystemFileForPath(Path path) throws FileNotFoundException {
        return repository.getFilesystemFileForPath(path);
    }

    @Override
    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return revisionInfoCache.getCommonRevInfoDAO();
    }

    @Override
    public CvsChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    @Override
    public Set<Tag> getAllTags() throws DbException {
        Set<Tag> tags = new HashSet<>();
        // Each string key under E_TAG_TO_REVID is resolved through the tag string table and
        // becomes a Tag with a null second argument.
        for (String tag : DbUtil.getStringKeysFromLongToLong(getInfDb(), CommonSchema.E_TAG_TO_REVID, getStringTables().tagDB)) {
            tags.add(new Tag(tag, null));
        }
        return tags;
    }

    @Override
    public RevisionInfoCache getFileRevisionDAO() {
        return this.revisionInfoCache;
    }

    @Override
    public boolean isCaseSensitive() {
        return revisionInfoCache.isCaseSensitive();
    }

    /**
     * Lines-of-code counting, including per author, and diff storage are always enabled for CVS.
     */
    @Override
    public boolean isAuthorLocEnabled() {
        return true;
    }

    @Override
    public boolean isLocEnabled() {
        return true;
    }

    @Override
    public boolean isStoreDiffs() {
        return true;
    }

    @Override
    public FileRevision getLatestFileRevision(Path path) throws DbException {
        // Null when the path has no head revision; otherwise the path and the head revision string
        // form the lookup key.
        String head = revisionInfoCache.getHeadRevision(path);
        if (head == null) {
            return null;
        } else {
            return getFileRevision(new RevInfoKey(path, head));
        }
    }

    /**
     * Stores the changeset only when process returns true, and rethrows a LicensePolicyException
     * from the store as DbException.
     */
    public void updateChangesetAncestry(CvsCSID csid) {
        final CvsChangeSet changeset = csDAO.load(csid.toString());
        if (ancestryProcessor.process(changeset)) {
            try {
                csDAO.store(changeset);
            } catch (LicensePolicyException e) {
                throw new DbException(e);
            }
        }
    }

    /**
     * For every branch point of every revision in the changeset, stores an INACTIVE branch
     * pointing at this changeset unless a branch with that name already exists; existing branches
     * are left unchanged.
     */
    public void addBranchPointBranches(CvsCSID csid) {
        final CvsChangeSet changeset = csDAO.load(csid.toString());
        changeset.visitRevisions(new Visitor<FileRevision>() {
            @Override
            public void visit(FileRevision rev) {
                for (String branch : rev.getBranchPoints()) {
                    if (!getBranchDAO().exists(branch)) {
                        final Branch bpBranch = new Branch(branch, changeset.getId(), BranchState.INACTIVE);
                        getBranchDAO().store(bpBranch, true);
                    }
                }
            }
        });
    }
}
