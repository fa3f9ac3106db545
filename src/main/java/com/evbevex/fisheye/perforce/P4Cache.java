/*
 * Serves a Perforce depot's indexed history. File revisions, changesets, histories, tags and jobs
 * come from the database-backed DAOs built in the constructor, while file content and blame are
 * fetched live from the server through pooled P4Client instances. Each live fetch borrows a client
 * with allocateClient and hands it back with returnClient in a finally block, so the pool regains
 * the slot even when the fetch fails. Revision keys carry the changelist number as their revision
 * string; it is parsed to a long and turned into a server file spec with
 * repositoryInfo.getServerPath before any client call. updateChangeSet rewrites stored changeset
 * metadata and fixed jobs from a freshly read changelist.
 */
package com.evbevex.fisheye.perforce;

import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.DbUtil;
import com.atlassian.utils.process.Watchdog;
import com.evbevex.fisheye.LicenseEnforcer;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.ScmType;
import com.evbevex.fisheye.cache.BaseDirInfoCache;
import com.evbevex.fisheye.cache.RevisionIdentifier;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.perforce.client.AnnotateCallBack;
import com.evbevex.fisheye.perforce.client.P4ChangeList;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.perforce.client.P4ClientFactory;
import com.evbevex.fisheye.perforce.client.P4Fix;
import com.evbevex.fisheye.perforce.client.P4Job;
import com.evbevex.fisheye.perforce.client.P4Visitor;
import com.evbevex.fisheye.perforce.db.P4ChangeSetDAO;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.perforce.db.P4StringTables;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.BlameChunk;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.SortedMapFileHistory;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.google.common.base.Predicate;
import com.google.common.collect.TreeMultimap;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Perforce filesystem cache and historical view of a p4 system.
 */

public class P4Cache extends BaseDirInfoCache<P4RevInfo, P4ChangeSet, P4StringTables> {
    /**
     * Supplies the case sensitivity, server, name, encoding and unicode settings, and maps a
     * repository path plus a changelist number to a server file spec.
     */
    private final P4RepositoryInfo repositoryInfo;
    /**
     * Pool of P4Client objects made by the factory passed to the constructor; getBinaryRevision
     * and getBlameFallback each hold one client only for the length of their call.
     */
    private final GenericObjectPool clientPool;

    private final P4RevInfoDAO fileRevDAO;
    /**
     * csDAO receives fileRevDAO, so changesets and file revisions share one database handle and
     * one set of string tables.
     */
    private final P4ChangeSetDAO csDAO;

    public P4Cache(long cacheSerial, int version, P4RepositoryInfo repInfo, LuceneConnection<LuceneIndexes> luceneConnection,
                   InfinityDbHandle dbh, LicenseEnforcer licenseEnforcer, IndexingContext indexingContext, P4ClientFactory clientFactory) {
        super(repInfo.getConfig().getStatus(), cacheSerial, version, dbh, luceneConnection,
                new P4StringTables(dbh), licenseEnforcer, indexingContext, repInfo.isCaseSensitive());
        this.repositoryInfo = repInfo;

        clientPool = new GenericObjectPool(clientFactory);
        // Up to 50 clients may be out at once and at most 3 are kept idle; a 51st borrower blocks
        // for up to the 20 000 ms set below, after which borrowObject throws and allocateClient
        // reports a DbException.
        clientPool.setMaxActive(50);
        clientPool.setMaxIdle(3);
        clientPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        clientPool.setMaxWait(20 * 1000);   // after 20 seconds, fail
        // The DAOs are built after super() has run, since they take the database handle, string
        // tables and license enforcer from base class getters.
        fileRevDAO = new P4RevInfoDAO(getInfDb(), getStringTables(), repositoryInfo.isCaseSensitive(),
                repositoryInfo.getName(), getLicenseEnforcer());
        csDAO = new P4ChangeSetDAO(repInfo.getConfig().getStatus(), getInfDb(), getStringTables(), fileRevDAO, getLicenseEnforcer());
    }

    public P4RevInfoDAO getFileRevisionDAO() {
        return fileRevDAO;
    }

    public P4ChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    public boolean isCaseSensitive() {
        // seriously? or p4d is configured not to be?
        return repositoryInfo.isCaseSensitive();
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return fileRevDAO.getCommonRevInfoDAO();
    }

    public String getRepositoryName() {
        return repositoryInfo.getName();
    }

    public String getDefaultBranch() {
        // Matches the main branch name that P4FileHistory.getMainBranch returns.
        return "head";
    }

    /**
     * Labels tag file revisions, not changesets: the tags are the labels found on them, as CVS has them.
     */
    @Override
    public Set<Tag> getAllTags() throws DbException {
        // Tag names are the string keys of the E_TAG_TO_REVID table, resolved through tagDB; each
        // becomes a Tag with null as its second constructor argument.
        Set<Tag> tags = new HashSet<Tag>();
        for (String tag : DbUtil.getStringKeysFromLongToLong(getInfDb(), CommonSchema.E_TAG_TO_REVID, getStringTables().tagDB)) {
            tags.add(new Tag(tag, null));
        }
        return tags;
    }

    public boolean isFile(Path path) throws DbException {
        // A path counts as a file only when it has a latest revision (-1 is taken as none) and
        // that revision's stored file type equals 1.
        int revid = fileRevDAO.getLatestPathRevid(path);
        return revid != -1 && fileRevDAO.getFileType(revid) == 1;
    }


    public void getTextRevision(RevInfoKey key, OutputStream out, String kopt, String symrev)
            throws IOException, DbException {
        // Delegates to getBinaryRevision, so text arrives as the raw bytes the server returns;
        // getTextEncoding gives the charset to decode them with.
        getBinaryRevision(key, out);
    }

    public void getTextRevision(RevInfoKey key, OutputStream out, String kopt) throws IOException, DbException {
        getTextRevision(key, out, kopt, null);
    }

    public P4Client allocateClient() throws DbException {
        // Every caller must pass the returned client to returnClient, normally in a finally block;
        // a client that is never returned keeps one of the 50 pool slots taken.
        try {
            return (P4Client) clientPool.borrowObject();
        } catch (Exception e) {
            // Any pool failure, including the 20 second wait timeout or the factory failing to
            // create a client, is wrapped with the server name.
            throw new DbException("Unable to allocate an P4 client for " + repositoryInfo.getServer(), e);
        }
    }

    public void returnClient(P4Client client) {
        // Null is ignored, and a failure while returning is only logged, so an exception already
        // leaving the caller's try block is not replaced by it.
        if (client != null) {
            try {
                clientPool.returnObject(client);
            }
            catch (Exception e) {
                Logs.APP_LOG.error("Exception returning client instance", e);
            }
        }
    }

    public void getBinaryRevision(RevInfoKey key, OutputStream out) throws IOException, DbException {
        P4Client client = allocateClient();
        try {
            long changeListId;
            // The revision string of a Perforce key is a changelist number; a non-numeric one such
            // as "abc" cannot name a revision and is reported as NotFoundException, while the
            // finally block still returns the client.
            try {
                changeListId = Long.parseLong(key.getRev());
            } catch (NumberFormatException e) {
                throw new NotFoundException("file/revision not found: " + key);
            }
            String filePath = repositoryInfo.getServerPath(key.getPath(), changeListId);
            // Forwards each byte to out; the visitor copies into it while holding this wrapper's
            // monitor, so copies through it run one at a time.
            final OutputStream outWrapper = new OutputStream() {
                public void write(int b) throws IOException {
                    out.write(b);
                }};

            // visit cannot throw IOException, so a copy failure is wrapped in
            // RuntimeWrappedException; the server's input stream is closed whether or not copying
            // succeeds.
            client.streamContent(filePath, changeListId, null, new P4Visitor.ProcessOutputVisitor() {
                public void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException {
                    try {
                        synchronized (outWrapper) {
                            IOHelper.copyStream(is, outWrapper);
                        }
                    } catch (IOException ioe) {
                        throw new RuntimeWrappedException(ioe);
                    } finally {
                        IOHelper.close(is);
                    }
                }
            });
        } catch (P4ClientException e) {
            // Client failures are logged with the key and rethrown as DbException carrying the
            // client message.
            Logs.APP_LOG.error("Exception loading P4 content for " + key, e);
            throw new DbException("P4 Client exception fetching content: " + e.getMessage(), e);
        } finally {
            returnClient(client);
        }
    }

    public Charset getTextEncoding(RevInfoKey rkey) throws DbException {
        // getFileRevision(RevInfoKey) yields null for a non-numeric revision or an unknown path
        // and changelist pair, which is turned into a DbException here.
        P4RevInfo revInfo = (P4RevInfo) getFileRevision(rkey);
        if (revInfo == null) {
            throw new DbException("Unable to locate revision for " + rkey);
        }
        // For non-unicode files, Charset.forName throws if the repository's configured encoding
        // name is invalid or unsupported.
        Charset result;
        if (revInfo.isUnicode()) {  // should really be q check on the type here (utf,utf+16)
            // then the server should be unicode enabled, otherwise its icky
            if (!repositoryInfo.isUnicode()) {
                // if the server is not unicode enabled, then its UTF-16
                result = Charset.forName("UTF-16");
            } else {
                // server is unicode, file must have unicode translation
                result = Charset.forName("UTF-8");
            }
        } else {
            // just a standard encoding then. just pick it up from the  rep
            result = Charset.forName(repositoryInfo.getEncoding());
        }
        return result;
    }

    public FileRevision getFileRevision(int revid) throws DbException {
        return getFileRevisionDAO().load(revid);
    }

    public FileRevision getFileRevision(RevInfoKey rkey) throws DbException {
        long rev;
        try {
            // For a key with path p and revision "1234", getRevId(p, 1234) gives the internal
            // revid; -1 means p has no revision at that changelist, and like a non-numeric
            // revision it is logged and returned as null.
            rev = Long.parseLong(rkey.getRev());
        } catch (NumberFormatException e) {
            Logs.APP_LOG.debug("Invalid revision: " + rkey);
            return null;
        }
        int revid = fileRevDAO.getRevId(rkey.getPath(), rev);
        if (revid == -1) {
            Logs.APP_LOG.error("Could not determine revid for key " + rkey);
            return null;
        }
        return fileRevDAO.load(revid);
    }

    public P4ChangeSet getChangeSet(String csid) throws DbException {
        return csDAO.load(csid);
    }


    public String getChangeSetId(int revid) throws DbException {
        // The changeset id of a revision is the revision string of its key, that is, its
        // changelist number.
        return getKey(revid).getRev();
    }

    public FileHistory getFileHistory(Path path, boolean physicalOnly) throws DbException {
        // Keys are changelist numbers and values internal revids for each stored revision of the
        // path; each revid is loaded separately, so cost grows with history length. The
        // TreeMultimap orders entries by changelist and, within one changelist, by the revisions'
        // natural order.
        SortedMap<Long, Integer> csids = fileRevDAO.getPathRevisions(path);
        TreeMultimap<Long, FileRevision> history = TreeMultimap.create();
        for (Map.Entry<Long, Integer> entry : csids.entrySet()) {
            Long csid = entry.getKey();
            Integer revid = entry.getValue();
            FileRevision revision = fileRevDAO.load(revid);
            history.put(csid, revision);
        }
        return new P4FileHistory(path, history);
    }

    public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException {
        // Physical-only requests fall back to getFileHistory(path); otherwise
        // SortedMapFileHistory.addFileAncestry gathers the ancestry starting from the key for the
        // path's latest changelist.
        if (physicalOnly) {
            return getFileHistory(path);
        }
        TreeMultimap<Long, FileRevision> ancestry = TreeMultimap.create();
        long latestCsid = fileRevDAO.getLatestPathChange(path);
        RevInfoKey key = new RevInfoKey(path, Long.toString(latestCsid));
        SortedMapFileHistory.addFileAncestry(this, ancestry, key, true, false);
        return new P4FileHistory(path, ancestry);
    }

    private String resolveRevisionForPatch(Path path, String revision) throws DbException {
        try {
            // The patch revision is read as a per-file revision number; an unparsable or unknown
            // number yields null, and a found one becomes the changelist string of its key, so
            // file revision 3 submitted in changelist 1234 gives "1234".
            int revId = fileRevDAO.getRevIdByFileRev(path, Integer.parseInt(revision));
            if (revId == -1) {
                return null;
            }
            RevInfoKey key = fileRevDAO.getKey(revId);
            return key == null ? null : key.getRev();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Map<Path, String> resolveRevisionsForPatch(Map<Path, RevisionIdentifier> patchRevisions)
            throws DbException {
        // Each identifier's id is copied unchanged under the same path; no stored revision is
        // consulted.
        Map<Path, String> revisions = new HashMap<Path, String>();
        for (Map.Entry<Path, RevisionIdentifier> entry : patchRevisions.entrySet()) {
            revisions.put(entry.getKey(), entry.getValue().getId());
        }

        return revisions;
    }

    public Blame getBlameFallback(final RevInfoKey revInfoKey) throws DbException, IOException {
        // The revision is looked up in the path's own history by its changelist string, and both
        // checks run before a client is borrowed, so a missing or non-annotatable revision needs
        // no server call.
        final FileRevision revision = getFileHistory(revInfoKey.getPath()).getRevision(revInfoKey.getRev());
        if (revision == null) throw new PathNotFoundException("File not found", getRepositoryName(), revInfoKey);

        if (!revision.isAnnotatable()) throw new PathNotFoundException("File is not annotatable", getRepositoryName(), revInfoKey);

        P4Client client = allocateClient();
        try {
            long changeListId;
            changeListId = Long.parseLong(revInfoKey.getRev());
            // The file spec pins the path to the requested changelist, so annotation covers the
            // file as it stood at that revision.
            String fileSpec = repositoryInfo.getServerPath(revInfoKey.getPath(), changeListId);

            final List<BlameChunk> chunks = new ArrayList<BlameChunk>();
            // The full ancestry supplies the FileRevision for each annotated changelist; its head
            // revision, firstRev, only provides a date for placeholder revisions.
            final FileHistory history = getFullFileHistory(revInfoKey.getPath());
            final FileRevision firstRev = history.getRevision(history.getHead());

            // locations may be different from overall - do c/f.
            AnnotateCallBack callback = new AnnotateCallBack() {
                private int lineNum = 0;
                private long currentRev = -1;
                private BlameChunk currentChunk = null;

                public void singleLine(long revision, String line) {
                    if (currentRev == revision && currentChunk.getLength() < Blame.MAX_CHUNK_LENGTH) {
                        currentChunk.incLength(1);
                    } else {
                        FileRevision fileRev = history.getRevision(Long.toString(revision));
                        // A changelist absent from the ancestry still needs a FileRevision for its
                        // chunk, so a placeholder carries just the changelist and, when the
                        // history has a head, the head's date.
                        if (fileRev == null) {
                            P4RevInfo placeHolder = new P4RevInfo();
                            placeHolder.setRevision(Long.toString(revision));
                            if (firstRev != null) {
                                placeHolder.setDate(firstRev.getDate());
                            }
                            fileRev = placeHolder;
                        }
                        currentRev = revision;
                        currentChunk = new BlameChunk(fileRev, lineNum, lineNum);
                        chunks.add(currentChunk);
                    }

                    lineNum++;
                }

                public void continueLine(String line) {
                }
            };
            P4RevInfo revInfo = (P4RevInfo) revision;
            // Passes the stored P4 file type and the server unicode flag; the chunks list is
            // complete once getBlame returns and the callback has seen every line.
            client.getBlame(fileSpec, revInfo.getP4FileType(), changeListId, repositoryInfo.isUnicode(), callback);
            return new Blame(chunks, getRepositoryName());
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.error("Exception getting annotation for " + revInfoKey, e);
            // Only the message reaches the IOException; the logged entry keeps the full cause.
            throw new IOException("Exception getting annotation blame: " + e.getMessage());
        } finally {
            returnClient(client);
        }
    }

    public List<String> getSimilarChangeSetIds(String id) throws DbException {
        return Collections.emptyList();
    }

    public List<String> findSimilarPartialChangeSetIds(String partialId) throws DbException {
        return Collections.emptyList();
    }

    public ScmType getRepositoryType() {
        return ScmType.P4;
    }

    public String getImpliedBranch(Path path) {
        return null;    // look up the perforce path info - we could throw in repository branch detector here really
    }

    public long getJobId(String jobName) throws DbException {
        return fileRevDAO.findJobId(jobName);
    }

    public P4Job getJob(String jobName) throws DbException {
        return fileRevDAO.loadJob(jobName);
    }

    public FileRevision getLatestFileRevision(Path path) throws DbException {
        // -1 from the DAO means the path has no stored revision, which is logged at debug level
        // and reported as null rather than an exception.
        int revid = fileRevDAO.getLatestPathRevid(path);
        if (revid == -1) {
            Logs.APP_LOG.debug("No latest path rev for " + path);
            return null;
        }
        return getFileRevision(revid);
    }

    public LongSet getChangesets(long start, long end) throws DbException {
        return fileRevDAO.getChangeSets(start, end);
    }

    public void updateChangeSet(final P4ChangeSet changeSet, final P4ChangeList changeList)
            throws DbException, LicensePolicyException {
        // Job names from the changelist's fixes go into a set, so a job fixed twice is written
        // once.
        List<P4Fix> fixes = changeList.getFixes();
        final Set<String> jobs = new HashSet<String>(fixes.size());
        for (P4Fix fix : fixes) {
            jobs.add(fix.getJobName());
        }

        final CommonRevInfoDAO commonDAO = fileRevDAO.getCommonRevInfoDAO();
        // Author, date and comment are rewritten per revision only where they differ from the
        // stored changeset; the fixed-job set is written for every revision, found by its path and
        // the changelist id. P4ChangeSet.getFixes reads jobs from a single revision, which relies
        // on each revision receiving the same set here.
        changeSet.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision revision) {
                RevInfoKey key = revision.getRevInfoKey();
                if (!changeSet.getAuthor().equals(changeList.getAuthor())) {
                    commonDAO.updateAuthor(key, changeList.getAuthor());
                }
                if (changeSet.getDate() != changeList.getDate()) {
                    commonDAO.updateDate(key, changeList.getDate());
                }
                if (!changeSet.getComment().equals(changeList.getComment())) {
                    commonDAO.updateComment(key, changeList.getComment());
                }

                fileRevDAO.updateFixedJobs(fileRevDAO.getRevId(key.getPath(), changeList.getId()), jobs);
            }
        });
        // These setters must run after the visitor, because the visitor compares against the old
        // values; setting them first would make every comparison equal and skip the per-revision
        // updates.
        changeSet.setAuthor(changeList.getAuthor());
        changeSet.setDate(changeList.getDate());
        changeSet.setComment(changeList.getComment());

        // Persists the refreshed changeset only after its revisions have been updated.
        csDAO.store(changeSet);
    }

    @Override
    public RevInfoKey searchAncestors(RevInfoKey revInfoKey, com.google.common.base.Predicate<RevInfoKey> predicate)
            throws DbException {

        return getFileRevisionDAO().searchAncestors(revInfoKey, predicate, true);
    }
}
