/*
 * Adapts a CVS repository and its indexed revision store to the generic revision cache. Listing,
 * revision lookups, history and change set id queries go to the RevisionInfoCache, while file
 * content and blame fallback are read from the RCS files through CvsRepository. The constructor
 * wires everything from one RevisionInfoCache: the base class gets its database and string tables,
 * a change set DAO and an ancestry processor are built on top, and the base class's branch DAO is
 * handed back to that same cache. The two ancestry methods at the end each load a change set by
 * id, examine its revisions and write back only what they changed.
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
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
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

public class CvsCache extends BaseRevisionCache<CvsRevInfo, CvsChangeSet, CommonStringTables> {

    /**
     * Database-backed store behind nearly every query here; the base class and the change set DAO
     * are built on its database and string tables.
     */
    private final RevisionInfoCache revisionInfoCache;
    private final CvsRepositoryIndex mIndex;
    private final CvsRepository repository;
    private final CvsChangeSetDAO csDAO;
    private final CvsChangeSetAncestryProcessor ancestryProcessor;

    public CvsCache(long cacheSerial, int version, RevisionInfoCache db, LuceneConnection<LuceneIndexes> index, CvsRepository repository, final IndexingConfig cfg, CommonIndexer indexer, LicenseEnforcer licenseEnforcer, LogicalPathMatcher logicalPathMatcher, CrossRepLuceneIndex crossRepLuceneIndex) {
        super(cacheSerial, version, db.getInfDb(), index, db.getCommonStringTables(), licenseEnforcer, crossRepLuceneIndex);
        this.revisionInfoCache = db;
        this.repository = repository;
        // The index wrapper is scoped to this repository's name, so partial change set id searches
        // only see this repository.
        mIndex = new CvsRepositoryIndex(index, cfg, indexer, logicalPathMatcher, this.repository.getName());
        csDAO = new CvsChangeSetDAO(db.getInfDb(), getStringTables(), revisionInfoCache, licenseEnforcer);
        // Must follow the csDAO assignment: the processor's constructor calls getChangeSetDAO() on
        // this cache, which would still return null before that line.
        ancestryProcessor = new CvsChangeSetAncestryProcessor(this);
        // Shares the base class's branch DAO with the revision cache, so both read and write the
        // same branch records.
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
        // Trunk is reported under the fixed name MAIN for every CVS repository.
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
        // The root is a directory without a lookup, so it counts as one even when the store holds
        // no paths.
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

    public FileRevision getFileRevision(RevInfoKey rkey) throws DbException {
        return getRevisionInfo(rkey);
    }

    /**
     * The physicalOnly flag does not change the result; the history comes straight from the
     * revision cache.
     */
    public FileHistory getFileHistory(Path lpath, boolean physicalOnly) throws DbException {
        return revisionInfoCache.findFileHistory(lpath);
    }

    /**
     * Delegates to the one-argument getFileHistory overload, again ignoring physicalOnly.
     */
    public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException {
        return getFileHistory(path);
    }

    /**
     * Each identifier's id is used as-is as the revision string, without checking that it exists;
     * for example a/b.c mapped to id 1.4 becomes a/b.c mapped to "1.4".
     */
    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions) throws DbException {
        final Map<Path, String> revisions = new HashMap<Path, String>();
        for (Map.Entry<Path, RevisionIdentifier> entry: patchRevisions.entrySet()) {
            revisions.put(entry.getKey(), entry.getValue().getId());
        }
        return revisions;
    }

    /**
     * Parses the RCS file for its revision tree, pairs it with the cached history and annotates
     * the requested revision; I/O and RCS parse errors both surface as DbException.
     */
    public Blame getBlameFallback(RevInfoKey rk) throws DbException {
        RcsFileHistoryFactory.Result hr;
        try {
            hr = repository.getFileHistory(rk.getPath());
        } catch (IOException e) {
            throw new DbException(e);
        } catch (RCSParser.ParseException e) {
            throw new DbException(e);
        }
        final FileHistory hist = getFileHistory(rk.getPath());
        final Annotator ann = new Annotator(hist, hr.getTree());
        ann.annotate(new Revision(rk.getRev()));
        return new Blame(ann.getChunks(), getRepositoryName());
    }

    public ScmType getRepositoryType() {
        return ScmType.CVS;
    }

    public CvsChangeSet getChangeSet(String csid) throws DbException {
        return csDAO.load(csid);
    }

    /**
     * Returns null when the revision has no change set id recorded.
     */
    public String getChangeSetId(int revid) throws DbException {
        final CvsCSID id = revisionInfoCache.getChangeSetId(revid);
        return id == null ? null : id.toString();
    }

    public long getLastModifiedDate() throws DbException {
        return revisionInfoCache.getLastModified();
    }

    public void touchLastModifiedDate() throws DbException {
        revisionInfoCache.touch();
    }

    /**
     * A null id yields null; otherwise the id's string form is loaded through the string overload.
     */
    public ChangeSet getChangeSet(CvsCSID csid) throws DbException {
        if (csid != null) {
            return getChangeSet(csid.toString());
        } else {
            return null;
        }
    }

    public String getImpliedBranch(Path path) {
        return null;
    }

    /**
     * A string that CvsCSID cannot parse gives an empty list rather than an error.
     */
    public List<String> getSimilarChangeSetIds(String csid) throws DbException {
        final CvsCSID id = CvsCSID.parse(csid);
        if (id != null) {
            return revisionInfoCache.getSimilarChangeSetIds(id);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Partial ids are matched through the Lucene index, not the database; an unparsable string
     * gives an empty list.
     */
    public List<String> findSimilarPartialChangeSetIds(String partialIdStr) throws DbException {
        final PartialCvsCSID partialId = PartialCvsCSID.parse(partialIdStr);
        if (partialId != null) {
            return mIndex.findSimilarPartialChangeSetIds(this, partialId);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Every key gets the repository's single charset; the key is not consulted.
     */
    public Charset getTextEncoding(RevInfoKey key) {
        return repository.getCharset();
    }

    /**
     * Resolves the key to its CVS revision and reads the text from the RCS file. A null kopt
     * passes no expansion override, and symrev feeds the keyword values. A missing revision fails
     * with DbException; an RCS parse failure is logged and rethrown as an IOException carrying
     * only the message.
     */
    public void getTextRevision(RevInfoKey key, OutputStream out, String kopt, String symrev) throws IOException, DbException {
        try {
            final CvsRevInfo info = revisionInfoCache.findRevInfo(key);
            if (info == null) {
                throw new DbException("revision not found: " + key);
            }
            KeywordExpansion k = kopt == null ? null : KeywordExpansion.parse(kopt);
            KeywordExpansion.KeywordExpansionInfo ki = info.makeKeywordExpansionInfo(symrev);
            repository.getTextRevision(info.getPath(), info.getCvsRevision(), ki, out, k);
        } catch (RCSParser.ParseException e) {
            Logs.APP_LOG.warn("problem getting text revision", e);
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Same lookup as getTextRevision but streams raw content with no keyword expansion; failures
     * are handled the same way.
     */
    public void getBinaryRevision(RevInfoKey key, OutputStream out) throws IOException, DbException {
        try {
            final CvsRevInfo info = revisionInfoCache.findRevInfo(key);
            if (info == null) {
                throw new DbException("revision not found: " + key);
            }
            repository.getBinaryRevision(info.getPath(), info.getCvsRevision(), out);
        } catch (RCSParser.ParseException e) {
            Logs.APP_LOG.warn("problem getting binary revision", e);
            throw new IOException(e.getMessage());
        }
    }

    public File getFilesystemFileForPath(Path path) throws FileNotFoundException {
        return repository.getFilesystemFileForPath(path);
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return revisionInfoCache.getCommonRevInfoDAO();
    }

    public CvsChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    /**
     * Builds tags from the string keys of the tag-to-revision table, each created with a null
     * second argument.
     */
    public Set<Tag> getAllTags() throws DbException {
        Set<Tag> tags = new HashSet<Tag>();
        for (String tag: DbUtil.getStringKeysFromLongToLong(getInfDb(), CommonSchema.E_TAG_TO_REVID, getStringTables().tagDB)) {
            tags.add(new Tag(tag, null));
        }
        return tags;
    }

    public RevisionInfoCache getFileRevisionDAO() {
        return revisionInfoCache;
    }

    public boolean isCaseSensitive() {
        return revisionInfoCache.isCaseSensitive();
    }

    public boolean isAuthorLocEnabled() {
        return true;
    }

    public boolean isLocEnabled() {
        return true;
    }

    public boolean isStoreDiffs() {
        return true;
    }

    @Override
    public FileRevision getLatestFileRevision(Path path) throws DbException {
        // A path with no head revision in the store yields null instead of an exception.
        final String head = revisionInfoCache.getHeadRevision(path);
        if (head == null) {
            return null;
        }
        return getFileRevision(new RevInfoKey(path, head));
    }

    /**
     * Loads the change set, lets the ancestry processor recompute its parents and stores it only
     * when the processor reports a change; a license policy refusal on store is rethrown as
     * DbException.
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
     * For every revision in the change set, each branch rooted at that revision that has no branch
     * record yet gets one, marked INACTIVE and tied to this change set's id. Because of the exists
     * check, repeated calls add no duplicates.
     */
    public void addBranchPointBranches(CvsCSID csid) {
        final CvsChangeSet changeset = csDAO.load(csid.toString());
        changeset.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision rev) {
                for (String branch : rev.getBranchPoints()) {
                    if (!getBranchDAO().exists(branch)) {
                        Branch bpBranch = new Branch(branch, changeset.getId(), BranchState.INACTIVE);
                        getBranchDAO().store(bpBranch);
                    }
                }
            }
        });
    }
}
