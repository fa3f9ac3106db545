/*
 * Scans a Perforce server changelist by changelist and records file revisions, changesets, branch
 * records, jobs, labels and indexed HEAD content in the repository cache. start must run before
 * any processing, because it binds the cache, the two DAOs and the ancestry processor that every
 * later step uses, while the client and the branch-spec cache are created lazily on first use.
 * slurpRevisionBlock fetches a block of changelists; for each one processFileRevisions turns
 * in-repository change paths into revisions through processAction, which sends each Perforce
 * action to an add, edit, delete, copy or integrate handler that links ancestors and derives line
 * counts, and processChangeSet then stores the changeset and its branches. Added text files get
 * their real line counts afterwards by printing their content, first through one combined print
 * and then one file at a time. indexUpdatedContent batches HEAD revisions for content indexing
 * under the same combined-then-single scheme.
 */
package com.evbevex.fisheye.perforce;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.db.BaseFileRevisionDAO;
import com.atlassian.utils.process.Watchdog;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.P4ChangeList;
import com.evbevex.fisheye.perforce.client.P4ChangePath;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.perforce.client.P4FileSpec;
import com.evbevex.fisheye.perforce.client.P4Fix;
import com.evbevex.fisheye.perforce.client.P4InputDemuxer;
import com.evbevex.fisheye.perforce.client.P4Job;
import com.evbevex.fisheye.perforce.client.P4Label;
import com.evbevex.fisheye.perforce.client.P4Visitor;
import com.evbevex.fisheye.perforce.db.P4ChangeSetDAO;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangesetProcessor;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryScanner;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.RevListCache;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.util.LineCountingInputStream;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.BitSetUtil;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * The repository updater that scans Perforce.
 */
public class P4Scanner extends RepositoryScanner<P4Cache, P4ChangeList> {
    /** DAO for the file revisions of this repository */
    protected P4RevInfoDAO fileRevDao;

    /** Lazily allocated Perforce client */
    protected P4Client client;

    /**
     * Cache passed to start; the client is allocated from it and the scan properties, commits and
     * rollbacks go through it.
     */
    private P4Cache cache;
    /**
     * Branch-spec cache, built on first use by getRepoBranchCache and kept for the life of the
     * scanner.
     */
    private P4RepoBranches repoBranches = null;
    /**
     * Changeset DAO bound in start; used to store new changesets and to load them by id.
     */
    private P4ChangeSetDAO csDAO;

    /**
     * Value returned by getBatchSize.
     */
    private static final int BATCH_SIZE = 400;

    /**
     * Maximum number of added files whose line counts are fetched in one batch.
     */
    private static final int ADDEDFILE_BATCHSIZE = 2000;

    /**
     * The same repository info handed to the superclass, kept with its Perforce type so
     * testConnection, isMultiPrintEnabled, isUnicode and isSkipLabels can be called without a
     * cast.
     */
    private final P4RepositoryInfo p4RepInfo;
    /**
     * Computes changeset ancestry; processChangeSet runs it on each changeset before the changeset
     * is stored.
     */
    private ChangesetProcessor ancestryProcessor;

    /**
     * The commit block size of 200 also bounds getRevList, which stops widening its fetch once it
     * holds at least that many changelists.
     */
    public P4Scanner(P4RepositoryEngine engine) {
        super(engine, engine.getRepositoryInfo());
        this.p4RepInfo = engine.getRepositoryInfo();
        setCommitBlockSize(200);
    }

    /**
     * Must be called before any scanning method, since fileRevDao, csDAO, cache and
     * ancestryProcessor stay null until it runs.
     */
    public void start(P4Cache cache) throws DbException, ConfigException {
        super.start(cache);
        this.cache = cache;
        fileRevDao = cache.getFileRevisionDAO();
        csDAO = cache.getChangeSetDAO();

        // Bound to the same cache, so the ancestry it computes reads the revisions this scanner
        // has already inserted.
        ancestryProcessor = new P4ChangeSetAncestryProcessor(cache);
    }

    /**
     * Passes this scanner to the branch cache, which relies on the DAO being bound, so the first
     * call must come after start.
     */
    private P4RepoBranches getRepoBranchCache() {
        if (repoBranches == null) {
            repoBranches = new P4RepoBranches(fileRevDao, this);            
        }
        return repoBranches;
    }

    /**
     * Allocates at most one client per scanner; later calls return the same instance until the
     * field is cleared.
     */
    public P4Client getClient() {
        if (client == null) {
            client = cache.allocateClient();
        }
        return client;
    }

    /**
     * Collects changelists from startRevision onward in windows of up to 8192 ids, shrinking the
     * window fourfold on each client failure and doubling it again after each success. For
     * startRevision 1 and endRevision 20000 the first window is 1 to 8192. The loop ends when the
     * window reaches zero, when the result holds at least the commit block size, or when the
     * window has reached endRevision, so the result may cover only part of the range.
     */
    protected Long2ObjectMap<P4ChangeList> getRevList(long startRevision, long endRevision)
            throws RepositoryClientException {
        Long2ObjectMap<P4ChangeList> result = null;

        // Next id still to fetch; it only moves forward after a successful fetch.
        long blockStart = startRevision;
        long blockLookAhead = 8192;
        long blockEnd;
        do {
            // Caps the window at endRevision; with blockStart 19000 and endRevision 20000 the
            // window fits, so blockEnd becomes 20000.
            if (endRevision > blockStart + blockLookAhead) {
                blockEnd = blockStart + blockLookAhead - 1;
            } else {
                blockEnd = endRevision;
            }
            try {
                boolean storeDiffs = getFeatures().isStoreDiffs();

                // The window size is passed along with both bounds; this call passes false and no
                // diff text cache, unlike the fetch in slurpRevisionBlock.
                Long2ObjectMap<P4ChangeList> revs = getClient().getChangeLists(blockStart, blockLookAhead, blockEnd, false, storeDiffs, null);
                // The first successful fetch becomes the result map; later windows are merged into
                // it, later ids replacing equal keys.
                if (result == null) {
                    result = revs;
                } else {
                    result.putAll(revs);
                }
                // Advances past the fetched window so the next pass starts right after it.
                blockStart = blockEnd + 1;
                // allow window to grow again
                if (blockLookAhead < 8192) {
                    // Doubles back toward 8192 after success, for example 512 to 1024, but never
                    // past 8192.
                    blockLookAhead = blockLookAhead << 1;
                }
            } catch (P4ClientException e) {
                // smaller block size required.
                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get revlist due to:" + e.getMessage());
                // Divides the window by four: 8192, 2048, 512, 128, 32, 8, 2 and then 0 after
                // seven failures in a row.
                blockLookAhead = blockLookAhead >> 2;
                // Setting blockEnd to blockStart keeps the loop's blockEnd check from ending the
                // retry unless blockStart already equals endRevision.
                blockEnd = blockStart;
            }
        } while (blockLookAhead != 0 && (result == null || result.size() < getCommitBlockSize()) && blockEnd < endRevision);
        // Only a window shrunk to zero raises the exception; other exits return whatever was
        // collected, which is null if no fetch succeeded.
        if (blockLookAhead == 0) {
            throw new P4ClientException("Unable to get P4 changelists");
        }
        return result;
    }

    /**
     * Validation is only a connection test against the configured server.
     */
    protected void validateRepository() throws ConfigException {
        p4RepInfo.testConnection();
    }


    /**
     * Returns the id of the last changelist fully processed, or -1 when none was. Uses the client
     * field directly rather than getClient, so the client must already have been allocated by an
     * earlier getClient call.
     */
    protected long slurpRevisionBlock(long startRevision, long endRevision) throws RepositoryClientException, DbException {

        Timer timer = new Timer("Slurping from " + startRevision + " to " + endRevision);

        // Stays -1 when the block is empty or the first changelist is stopped or rejected.
        long lastProcessed = -1;

        // Branch mappings are refreshed first so that createFileRevision resolves each path's
        // branch against the current branch specs.
        if (!FishEyeSysProps.P4_BRANCH_SPEC_DISABLE) {
            // update the repo branches before we process the changesets.
            getRepoBranchCache().updateBranchMappings();
        }

        // The fetched map is sorted by id, so changelists are processed in ascending order and
        // lastProcessed only grows.
        Long2ObjectSortedMap<P4ChangeList> changeLists = client.getChangeLists(startRevision, 0, endRevision, true, getFeatures().isStoreDiffs(), getDiffTextCache());
        // Jobs for every fetched changelist are fetched before processing, including changelists a
        // later stop or license break leaves unprocessed.
        Map<String, P4Job> jobInfo = getJobInfo(changeLists);

        if (changeLists.size() != 0) {
            long firstFetched = changeLists.firstLongKey();
            long lastFetched = changeLists.lastLongKey();
            getStatus().setMessage("Processing changelists " + firstFetched + " to " + lastFetched);

            for (P4ChangeList changeList : changeLists.values()) {
                // A stop request leaves the remaining changelists for a later scan; lastProcessed
                // marks where to resume.
                if (getStatus().isStopRequested())
                    break;
                try {
                    processChangeList(changeList, false);
                    lastProcessed = changeList.getId();
                    // Each success clears a previously recorded license-policy state.
                    clearLicensePolicyReached();
                } catch (LicensePolicyException e) {
                    // A license-policy refusal is recorded and ends the block; the failing
                    // changelist is not counted as processed.
                    setLicensePolicyReached(e);
                    break;
                }
            }
        }

        // The diff text cache is emptied after the block, whether the loop ran to the end or broke
        // early.
        getDiffTextCache().clear();

        // only update if we have something to update
        if (!jobInfo.isEmpty() && !getStatus().isStopRequested()) {
            // Jobs are written after a license-policy break as well; only a stop request skips
            // them.
            for (Map.Entry<String, P4Job> entry : jobInfo.entrySet()) {
                fileRevDao.updateJob(entry.getValue());
            }
        }

        timer.end();

        return lastProcessed; // return the last change list processed.
    }


    /**
     * Creates the new revision, returns the allocated revID.
     *
     * @param revInfo   info for new Rev
     * @param ancestor  ancestor link
     * @return allocated revID.
     * @throws DbException
     */
    private int insertNewRevision(P4RevInfo revInfo, AncestorLink ancestor) throws DbException, LicensePolicyException {
        // create parent dirs.
        createParentDir(revInfo.getPath().getParent());

        // create a new rev and link it to it's ancestor
        int revid = fileRevDao.insertNew(revInfo, ancestor, getFeatures().isStoreDiffs());

        // Add in the full text, if this is enabled.
        if (getFeatures().isStoreDiffs()) {
            // Diff text is indexed under the newly allocated revid, so this must follow insertNew.
            getRepositoryIndexer().indexDiffText(revInfo, revid, getDiffTextCache(),
                    fileRevDao.getCommonRevInfoDAO());
        }
        // Callers mostly ignore the revid; processCopy only logs it.
        return revid;
    }


    /**
     * Copies the changelist's author, date and comment and the path's diff data into a new
     * revision; the caller decides the action-specific flags and line count afterwards.
     */
    private P4RevInfo createFileRevision(P4ChangeList changeList, P4ChangePath changePath) {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Creating revision for " +
                changePath.getFileSpec() + "@" + changeList.getId());

        P4RevInfo revision = new P4RevInfo();
        revision.setP4ChangeSetId(changeList.getId());
        revision.setAuthor(changeList.getAuthor());
        revision.setDate(changeList.getDate());
        revision.setComment(changeList.getComment());
        // The depot path is mapped to a repository path as of this changelist, so revisions are
        // keyed by the local path.
        revision.setPath(getRepositoryInfo().getLocalPath(changePath.getPath(), changeList.getId()));
        // Every revision starts as trunk-like; the branch comes from the branch-spec cache below.
        revision.setTrunkLike(true);
        revision.setHunks(changePath.getHunks());
        revision.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revision.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());
        revision.setLinesAdded(changePath.getNumAdded());
        revision.setLinesRemoved(changePath.getNumRemoved());
        // Only the exact Perforce file type "unicode" sets the unicode flag; "utf16" does not.
        revision.setUnicode(changePath.getFileType().equals("unicode"));
        revision.setBinary(changePath.isBinary());
        // File type 1 is the only type indexUpdatedContent indexes, and every revision created
        // here gets it.
        revision.setFileType(1);
        revision.setFileRev(changePath.getFileRev());
        revision.setFileSize(changePath.getFileSize());
        revision.setP4FileType(changePath.getFileType());

        // The branch name returned here is also collected by processFileRevisions for the
        // changeset's branch list.
        revision.addBranch(getRepoBranchCache().getChangePathBranch(changePath));

        // Each fix in the changelist adds its job name to every revision of that changelist, so a
        // changelist with two fixes and three files marks both jobs on all three revisions.
        for (P4Fix fix : changeList.getFixes()) {
            revision.addFixedJob(fix.getJobName());
        }
        return revision;
    }

    /**
     * Order matters: file revisions are inserted first because processChangeSet decides whether to
     * store the changeset by asking the DAO for revisions already recorded under this changelist
     * id.
     */
    private void processChangeList(P4ChangeList changeList, final boolean importMode) throws DbException, P4ClientException, LicensePolicyException {
        Timer timer = new Timer("Processing changelist " + changeList.getId());
        getStatus().setMessage("Processing changelist " + changeList.getId());
        // as we process each change path we are going to collect up branch info here.
        Set<String> branches = new HashSet<String>();
        // Fills branches with the branch of every path that passed the repository filter.
        processFileRevisions(changeList, importMode, branches);
        // A changelist with no in-repository paths inserts no revisions and so stores no
        // changeset.
        processChangeSet(changeList, branches);
        timer.end();
    }

    /* This method calculates if there are any local fisheye revisions for the change list.
    */
    protected boolean shouldProcessChangeSet(P4ChangeList changeList) throws DbException {
        // Revisions are looked up by the changelist id as a string, the same key form
        // updateLineCount uses.
        IntList revids = fileRevDao.getChangeSetRevids(Long.toString(changeList.getId()));
        // Both null and empty results mean the changelist touched nothing in this repository.
        return revids != null && !revids.isEmpty();
    }


    /**
     * Stores a changeset only when this changelist produced local revisions, then records one
     * branch entry per collected branch name.
     */
    private void processChangeSet(P4ChangeList changeList, Set<String> branches) throws DbException, LicensePolicyException {
        // only store the changeset if it has file revisions in this repository
        if (shouldProcessChangeSet(changeList))  {
            // Record the change set
            P4ChangeSet changeset = new P4ChangeSet(changeList.getId(), csDAO, fileRevDao);
            changeset.setAuthor(changeList.getAuthor());
            changeset.setComment(changeList.getComment());
            changeset.setDate(changeList.getDate());
            // The set is copied into a list so the changeset gets an ordered collection; the order
            // follows the HashSet and is not sorted.
            List<String> csBranches = new ArrayList<String>(branches.size());
            csBranches.addAll(branches);
            changeset.setBranches(csBranches);

            // calculate the ancestry.
            ancestryProcessor.process(changeset);

            // store
            csDAO.store(changeset);

            // Branch records are written after the changeset is stored, each pointing at this
            // changeset's id.
            for (String branchName : branches) {
                // Null and empty branch names are skipped, so paths without a resolved branch
                // produce no branch record.
                if (StringUtils.isNotEmpty(branchName)) {
                    // The third argument is null for every branch created here.
                    Branch branch = new Branch(branchName, changeset.getId(), null);
                    getCache().storeBranch(branch);
                }
            }

        } else if (Logs.APP_LOG.isDebugEnabled()) {
            // The message is built only when debug logging is on, since String.format runs on
            // every ignored changelist.
            Logs.APP_LOG.debug(String.format("[%s]: Ignoring changeset %d; it does not contain any file revisions in the watched area",
                    getRepositoryInfo().getName(),
                    changeList.getId()));
        }

    }

    /**
     * Inserts a revision for each in-repository path and then fixes the line counts of added text
     * files, which needs the rows to exist because updateLineCount updates them by key.
     */
    private void processFileRevisions(P4ChangeList changeList, boolean importMode, Set<String> branches) throws DbException, P4ClientException, LicensePolicyException {

        Map<P4FileSpec, P4ChangePath> addedFiles = new HashMap<P4FileSpec, P4ChangePath>();

        for (P4ChangePath changePath : changeList.getChangePaths()) {
            // In import mode the synthetic changelist's paths are checked against the repository's
            // configured start revision instead of the synthetic id.
            long changeListId = importMode ? getRepositoryInfo().getStartRev() : changeList.getId();
            // Paths outside the repository at this changelist are skipped entirely, with no
            // revision and no branch entry.
            if (getRepositoryInfo().isPathInRepo(changePath.getPath(), changeListId)) {
                // first create a local file revision.
                P4RevInfo revInfo = createFileRevision(changeList, changePath);
                processAction(changeList, changePath, revInfo, addedFiles);
                branches.add(revInfo.getBranch());
            }
        }
        // Drains addedFiles in batches of at most 2000; with 4500 added files the batches are
        // 2000, 2000 and then the last 500 through the else branch.
        do {
            // this is designed to batch added files up to prevent possible memory issues
            // with really massive changesets
            if (addedFiles.size() >= ADDEDFILE_BATCHSIZE) {
                // Each batch is moved out of addedFiles, so the loop ends once the map is empty;
                // which files share a batch follows the HashMap order.
                Map<P4FileSpec, P4ChangePath> batch = new HashMap<P4FileSpec, P4ChangePath>();
                int count = 0;
                Iterator<Map.Entry<P4FileSpec, P4ChangePath>> i = addedFiles.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<P4FileSpec,P4ChangePath> entry = i.next();
                    batch.put(entry.getKey(), entry.getValue());
                    i.remove();
                    // The count check sits after the copy, so exactly 2000 entries move per full
                    // batch.
                    if (++count >= ADDEDFILE_BATCHSIZE) {
                        break;
                    }
                }
                // With exactly 2000 files this first branch empties the map and the loop ends
                // after one pass.
                updateAddedFileLineCounts(changeList.getId(), batch);
            } else {
                // With no added files this call returns at once, so an empty changelist still
                // passes through the do-while once safely.
                updateAddedFileLineCounts(changeList.getId(), addedFiles);
                addedFiles.clear();
            }
        } while (!addedFiles.isEmpty());
    }

    /**
     * Update added file line counts using p4 print
     * @param csid changelist id
     * @param addedFiles added or moved files
     */
    private void updateAddedFileLineCounts(long csid, final Map<P4FileSpec, P4ChangePath> addedFiles) throws P4ClientException {
        // Nothing to print when the changelist added no text files.
        if (addedFiles.isEmpty()) {
            return;
        }
        // Records files counted from the combined print; a file reported twice is moved to
        // duplicateFiles.
        final Set<P4FileSpec> processedFiles = new HashSet<P4FileSpec>();
        final Set<P4FileSpec> duplicateFiles = new HashSet<P4FileSpec>();
        // Files sent through the combined print; entries left here after it ran are the ones it
        // did not count.
        Map<P4FileSpec, P4ChangePath> multiStreamFiles = new HashMap<P4FileSpec, P4ChangePath>();
        Map<P4FileSpec,P4ChangePath> nonStreamFiles = new HashMap<P4FileSpec, P4ChangePath>();

        // unicode and utf16 files are kept out of the multiple file stream
        for (Map.Entry<P4FileSpec,P4ChangePath> entry : addedFiles.entrySet()) {
            // The type compared here is the raw Perforce file type string of the change path.
            String fileType = entry.getValue().getFileType();
            // Files typed "unicode" or "utf16" never go through the combined stream and are always
            // printed one at a time below.
            if (fileType.equals("unicode") || fileType.equals("utf16")) {
                nonStreamFiles.put(entry.getKey(),entry.getValue());
                continue;
            }
            multiStreamFiles.put(entry.getKey(),entry.getValue());
        }

        // The combined stream splits the printed output into files and reports each file's line
        // count to the visitor.
        final P4MultiLineCountStream output = new P4MultiLineCountStream(multiStreamFiles, getDiffTextCache(), csid,
                new P4MultiLineCountStream.CountVisitor() {
                    public void visit(P4FileSpec file, int count) {
                        // A file seen twice in the combined output keeps only its first count, and
                        // is later handed back for single printing.
                        if (processedFiles.contains(file)) {
                            duplicateFiles.add(file);
                        } else {
                            processedFiles.add(file);
                            try {
                                // Updates the database row at once from inside the stream
                                // callback, using the change path of the added file.
                                updateLineCount(file, count,csid, addedFiles.get(file));
                            } catch (DbException e) {
                                // A database failure for one file is logged and the stream
                                // continues with the next file.
                                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to update line count for : " + file);
                            }
                        }
                    }
                });


        // When combined printing is off, multiStreamFiles keeps every non-unicode file, so all of
        // them fall through to single printing.
        if (p4RepInfo.isMultiPrintEnabled()) {
            try {
                // All non-unicode files are printed in one client call and copied into the
                // counting stream.
                getClient().streamMultipleContent(multiStreamFiles.keySet(), new P4Visitor.ProcessOutputVisitor() {
                    public void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException {
                        try {
                            IOHelper.copyStream(is, output);
                            IOHelper.close(is);
                        } catch (IOException e) {
                            throw new RuntimeWrappedException(e);
                        }
                    }
                });
            } catch (P4ClientException e) {
                // do nothing - there is a fallback
                Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Multiple streaming failed", e);
            } finally {
                // The counting stream is closed even when the print fails, so partial output is
                // flushed.
                IOHelper.close(output);
            }
            // Ends the diff text entry that the combined stream was filling.
            getDiffTextCache().finishFileRevision();
            // Duplicated files are taken out of the processed set so they stay in multiStreamFiles
            // for another pass.
            processedFiles.removeAll(duplicateFiles);
            // What remains are files never counted or counted twice, for example 5 sent, 3 counted
            // once and 1 twice leaves 2.
            multiStreamFiles.keySet().removeAll(processedFiles);
        }

        // Chooses the files for single printing.
        Map<P4FileSpec, P4ChangePath> files;
        if (!multiStreamFiles.isEmpty()) {
            // If any combined file is left, the whole addedFiles map is printed singly, including
            // files already counted and the unicode ones.
            files = new HashMap<P4FileSpec,P4ChangePath>(addedFiles);
        } else {
            // Otherwise only the unicode and utf16 files still need counting.
            files = new HashMap<P4FileSpec, P4ChangePath>(nonStreamFiles);
        }

        if (!files.isEmpty()) {
            for (Map.Entry<P4FileSpec, P4ChangePath> entry : files.entrySet()) {
                final P4FileSpec file = entry.getKey();
                final P4ChangePath changePath = entry.getValue();

                try {
                    // Prints one file; a failure for it is logged below and the loop moves on to
                    // the next file.
                    getClient().streamContent(file, null, new P4Visitor.ProcessOutputVisitor() {
                        public void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException {
                            // Bytes are counted by default; BOM mode is used only for "unicode"
                            // files when the repository itself is not marked unicode.
                            LineCountingInputStream.CharMode charMode = LineCountingInputStream.CharMode.BYTES;
                            if (!p4RepInfo.isUnicode()) {
                                String fileType = changePath.getFileType();
                                if (fileType.equals("unicode")) {
                                    charMode = LineCountingInputStream.CharMode.BOM;
                                }
                            }

                            // Opens a diff text entry for this added file before the counting
                            // stream feeds content into the cache.
                            getDiffTextCache().startFileRevision(true, changePath);

                            // The counting stream also passes the content to the diff text cache
                            // while it counts.
                            LineCountingInputStream lcis = new LineCountingInputStream(is, charMode, getDiffTextCache());
                            try {
                                lcis.readFully();  // process whole stream
                                lcis.close();
                                // The count is written only after the whole stream is read, so the
                                // stored value covers the full file.
                                if (files.containsKey(file)) {
                                    updateLineCount(file, lcis.getLineCount(), csid, files.get(file));
                                }
                            } catch (Exception e) {
                                throw new RuntimeWrappedException(e);
                            }
                            getDiffTextCache().finishFileRevision();
                        }
                    });

                } catch (RuntimeWrappedException e) {
                    // A failed print leaves the provisional line count that processAdd stored.
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get content for " + file, e);
                } catch (P4ClientException e) {
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get content for " + file, e);
                }
            }
        }
    }

    /**
     * Overwrites the stored counts of an already inserted added revision, keyed by repository path
     * and changelist id.
     */
    private void updateLineCount(P4FileSpec p4FileSpec, int lineCount, long csid, P4ChangePath p4ChangePath) throws DbException {
        // The path is mapped at the changelist id, matching the mapping createFileRevision used
        // when the row was inserted.
        Path repoPath = getRepositoryInfo().getLocalPath(p4FileSpec.getPath(), csid);
        RevInfoKey key = new RevInfoKey(repoPath, Long.toString(csid));
        // The printed count is passed as two of the values and zero as the third.
        fileRevDao.updateLineCount(key, lineCount, lineCount, 0);
        fileRevDao.getCommonRevInfoDAO().updateTmpDiffAddedFile(key, p4ChangePath.getTmpDiffAddedFile());
        // With diffs stored, an added file gets a single hunk built from its line count.
        if (getFeatures().isStoreDiffs()) {
            Hunk hunk = new Hunk(0,0,0,lineCount);
            fileRevDao.addHunk(key, hunk);
        }
    }

    /**
     * Collect up any job info that occurred in this change list range
     *
     * @param changeLists the change lists
     * @return a map of job info keyed by the job name.
     * @throws P4ClientException on error
     */
    private Map<String, P4Job> getJobInfo(Long2ObjectMap<P4ChangeList> changeLists) throws P4ClientException {
        // Fetches each job once per block: a job fixed in several changelists is requested from
        // the server only the first time its name appears.
        Map<String, P4Job> jobs = new HashMap<String, P4Job>();
        for (P4ChangeList changeList : changeLists.values()) {
            for (P4Fix p4Fix : changeList.getFixes()) {
                String jobName = p4Fix.getJobName();
                if (!jobs.containsKey(jobName)) {
                    jobs.put(jobName, getClient().getJob(jobName));
                }
            }
        }
        return jobs;
    }


    /**
     * Dispatches on the Perforce action; "move/add" is handled as an add, "move/delete" as a
     * delete and "import" as an integrate.
     */
    private void processAction(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        // A path with no action is logged and skipped, although its branch was still collected by
        // the caller.
        if (changePath.getAction() == null) {
            Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] No action on " + changePath + " in change list: " + changeList);
            return;
        }
        try {
            String action = changePath.getAction();
            if (action.equals("add")) {
                processAdd(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("edit")) {
                processEdit(changeList, changePath, revInfo);
            } else if (action.equals("delete")) {
                processDelete(changeList, changePath, revInfo);
            } else if (action.equals("branch")) {
                processBranch(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("import")) {
                processImport(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("integrate")) {
                processIntegrate(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("purge")) {
                processPurge(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("move/add")) {
                processAdd(changeList, changePath, revInfo, addedFiles);
            } else if (action.equals("move/delete")) {
                processDelete(changeList, changePath, revInfo);
            } else {
                // An unknown action inserts no revision and does not stop the changelist.
                Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unknown action: " + changePath.getAction());
            }
        } catch (DbException e) {
            // Database failures are logged with the path and changelist and then rethrown
            // unchanged.
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error processing path " + changePath + " in change list " + changeList);
            throw e;
        }
    }

    /**
     * A purge becomes an edit when the path already has a revision in the cache, otherwise an add,
     * with the purged flag set either way.
     */
    private void processPurge(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        revInfo.setPurged(true);
        if (getCache().getLatestFileRevision(revInfo.getPath()) != null) {
            processEdit(changeList, changePath, revInfo);
        } else {
            processAdd(changeList, changePath, revInfo, addedFiles);
        }
    }

    /**
     * Exposes the branch specs, building the branch cache on first use.
     */
    protected Map<String, P4BranchSpec> getBranchSpecs() {
        return getRepoBranchCache().getBranchSpecs();
    }

    /**
     * Marks the revision as added, links a move ancestor when the source revision is known, and
     * queues text files for line counting.
     */
    private void processAdd(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing add in " + changeList.getId() + " for " + changePath);
        revInfo.setAdded(true);
        AncestorLink ancestor = null;

        // Check if this is being added from a move as well
        if (changePath.getSourceFileSpec() != null && changePath.getAction().equals("move/add")) {
            P4FileSpec sourceFileSpec = changePath.getSourceFileSpec();
            Path sourcePath = getRepositoryInfo().getLocalPath(sourceFileSpec.getPath(), changeList.getId());
            // The source revision is found by its depot file revision mapped at this changelist;
            // -1 means it is not recorded locally.
            int previousRevid = fileRevDao.getRevIdByFileRev(sourcePath, sourceFileSpec.getFileRev());
            // An unknown source leaves the add without ancestor and without the move flag.
            if (previousRevid != -1) {
                revInfo.setMove(true);
                ancestor = new AncestorLink(AncestorLink.Type.MOVE, new int[]{previousRevid});
            }
        }
        // Binary files are not printed for counting, so they keep the count set below.
        if (!revInfo.isBinary()) {
            addedFiles.put(changePath.getFileSpec(), changePath);
        }

        // A provisional count from the diff: 10 added and 0 removed gives 10; for text files
        // updateLineCount later replaces it with the printed count.
        revInfo.setLineCount(revInfo.getLinesAdded() - revInfo.getLinesRemoved());
        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());
        insertNewRevision(revInfo, ancestor);
    }

    /**
     * An import follows the same rules as an integrate.
     */
    private void processImport(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        processIntegrate(changeList, changePath, revInfo, addedFiles);
    }

    /**
     * Chooses among add, edit and copy by where the branch source lives.
     */
    private void processBranch(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing branch in " + changeList.getId() + " for " + changePath);
        // A branch with no recorded source is stored as a plain add.
        if (changePath.getSourceFileSpec() == null) {
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] No source path for branch to " + changePath + " in " + changeList.getId());
            processAdd(changeList, changePath, revInfo, addedFiles);
        } else {
            String sourcePath = changePath.getSourceFileSpec().getPath();
            // A source outside the repository means the content enters from elsewhere: file
            // revision 1 becomes an add, a later revision an edit of the existing file.
            if (!getRepositoryInfo().isPathInRepo(sourcePath, changeList.getId())) {
                // If the source is not part of this repo and this is the first revision
                // we have to treat it as a regular add as it's effectively an import into this repo
                if (changePath.getFileRev() == 1) {
                    processAdd(changeList, changePath, revInfo, addedFiles);
                } else {
                    processEdit(changeList, changePath, revInfo);
                }
            } else {
                // A source inside the repository gets a copy, move or branch-point ancestor in
                // processCopy.
                processCopy(changeList, changePath, revInfo, addedFiles);
            }
        }
    }

    /**
     * Links the destination to its source revision and derives counts from the source's line count
     * and the destination's last revision.
     */
    private void processCopy(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing copy in " + changeList.getId() + " for " + changePath);
        String sourcePath = changePath.getSourceFileSpec().getPath();
        // The source is looked up within the same changelist so a delete of it there can mark the
        // copy as a move.
        P4ChangePath sourceChangePath = changeList.getChangePath(sourcePath);
        Path sourceRepoPath = getRepositoryInfo().getLocalPath(sourcePath, changeList.getId());
        // The source revision is found by the depot file revision given in the source spec.
        int sourceRevId = fileRevDao.getRevIdByFileRev(sourceRepoPath, changePath.getSourceFileSpec().getFileRev());
        // When the source is not recorded, the copy degrades to an add or an edit without a copy
        // ancestor.
        if (sourceRevId == -1) {
            // the source revision isn't known here: if the destination has a live revision
            // process it as an edit, otherwise process it as an add

            Path destPath = getRepositoryInfo().getLocalPath(changePath.getPath(), changeList.getId());
            // A destination with no revision or a deleted latest revision gets an add; a live one
            // gets an edit.
            int latestRevId = fileRevDao.getLatestPathRevid(destPath);
            if (latestRevId == -1 || fileRevDao.isDeleted(latestRevId)) {
                processAdd(changeList, changePath, revInfo, addedFiles);
            } else {
                processEdit(changeList, changePath, revInfo);
            }
        } else {
            // The source's branch decides between a copy within a branch and a branch point.
            String sourceBranch = fileRevDao.getBranch(sourceRevId);

            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] copy branch is " + sourceBranch);

            AncestorLink.Type ancestorType;

            // Source deleted in the same changelist means the file moved, whatever the branches.
            if (sourceChangePath != null && sourceChangePath.getAction().equals("delete")) {
                revInfo.setMove(true);
                ancestorType = AncestorLink.Type.MOVE;
            } else {
                revInfo.setCopy(true);
                // Same branch name gives a copy, different names a branch point.
                if (sourceBranch.equals(revInfo.getBranch())) {
                    ancestorType = AncestorLink.Type.COPY;
                } else {
                    ancestorType = AncestorLink.Type.BRANCHPOINT;
                }
            }

            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] ancestorType is " + ancestorType);

            // The new revision's content equals the source's, so its line count is the source's
            // line count.
            int sourceLineCount = fileRevDao.getLineCount(sourceRevId);
            // The destination's most recent changelist, or -1 when the path has none.
            long lastCsid = fileRevDao.getLatestPathChange(revInfo.getPath());
            int currentLineCount;
            // A previous live revision supplies the count to subtract; a deleted one or none
            // counts as zero and marks the revision as added.
            if (lastCsid != -1) {
                int lastRevid = fileRevDao.getRevId(revInfo.getPath(), lastCsid);
                if (fileRevDao.isDeleted(lastRevid)) {
                    // the last revision of this path is a deleted one,
                    // so treat as an add and generate an addition hunk.
                    revInfo.setAdded(true);
                    currentLineCount = 0;
                } else {
                    currentLineCount = fileRevDao.getLineCount(lastRevid);
                }
            } else {
                revInfo.setAdded(true);
                currentLineCount = 0;
            }

            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] last change for path " + lastCsid);
            // Example: source 120 lines and destination last revision 100 lines gives a line count
            // of 120 and 20 lines added; a new or previously deleted destination gives 120 added.
            revInfo.setLineCount(sourceLineCount);
            // set lines added to the total number of line, src-current deleted
            revInfo.setLinesAdded(sourceLineCount - currentLineCount);
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] src line count " + sourceLineCount);
            // Only revisions marked as added get an addition hunk here.
            if (revInfo.isAdded()) {
                revInfo.createAdditionHunk();
            }
            // The ancestor always points at the single source revision.
            AncestorLink ancestor = new AncestorLink(ancestorType, new int[]{sourceRevId});
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] inserting new revision for " + changePath);
            int newRevid = insertNewRevision(revInfo, ancestor);
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] inserted new revision for " + changePath + ", rev id = " + newRevid);
        }
    }

    /**
     * Stores a dead revision with zero lines, linked to the file's previous revision when it is
     * known.
     */
    private void processDelete(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo) throws DbException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing delete in " + changeList.getId() + " for " + changePath);
        // The previous revision is the depot file revision before this one; deleting #3 looks up
        // #2.
        int previousRevid = fileRevDao.getRevIdByFileRev(revInfo.getPath(), revInfo.getFileRev() - 1);
        // A deleted file has no lines.
        revInfo.setLineCount(0);

        revInfo.setDead(true);

        // Only "move/delete" with a source spec sets the move flag.
        if (changePath.getSourceFileSpec() != null && changePath.getAction().equals("move/delete")) {
            revInfo.setMove(true);
        }

        AncestorLink ancestor = null;
        // An unknown previous revision leaves the delete without ancestor, removed lines or
        // deleted hunk.
        if (previousRevid == -1) {
            // the previous revision is not known here, so the delete has no ancestor.
            Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing a delete with no previous revision at " + changeList.getId() + " for " + changePath);
        } else {
            // A direct ancestor to the previous revision, whose full line count is recorded as
            // removed.
            ancestor = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{previousRevid});
            int oldLineCount = fileRevDao.getLineCount(previousRevid);
            revInfo.setLinesRemoved(oldLineCount);
            revInfo.createDeletedHunk();
        }
        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());

        // Inserted with the dead flag so later edits and copies see the path as deleted.
        insertNewRevision(revInfo, ancestor);

    }

    /**
     * Add/Copy/Edit
     *
     * @param changeList change list
     * @param changePath the change path that is an integration
     * @param revInfo revision
     * @param addedFiles addedFiles for later line counting
     * @throws DbException
     * @throws P4ClientException
     */
    private void processIntegrate(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException, LicensePolicyException {
        // File revision 1 depends on whether the source is in the repository; later revisions
        // follow the integration action.
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing integrate in " + changeList.getId() + " for " + changePath);

        // The first revision cannot be an edit, so it is either a copy from a source in this
        // repository or an add.
        if (changePath.getFileRev() == 1) {
            // If this is the first revision and it has an integration source
            // in this repository then we want a copy.
            P4FileSpec sourceFileSpec = changePath.getSourceFileSpec();
            if (sourceFileSpec != null && getRepositoryInfo().isPathInRepo(sourceFileSpec.getPath(), changeList.getId())) {
                processCopy(changeList, changePath, revInfo, addedFiles);
            } else {
                processAdd(changeList, changePath, revInfo, addedFiles);
            }
        } else {
            // A null integration action and "merge" both fall through to an edit.
            String integrationAction = changePath.getIntegrationAction();
            if (integrationAction != null && !integrationAction.equals("merge")) {
                if (integrationAction.equals("copy")) {
                    String sourcePath = changePath.getSourceFileSpec().getPath();
                    // A copy from outside the repository changes an existing file, so it is stored
                    // as an edit; from inside it gets a copy ancestor.
                    if (!getRepositoryInfo().isPathInRepo(sourcePath, changeList.getId())) {
                        processEdit(changeList, changePath, revInfo);
                    } else {
                        processCopy(changeList, changePath, revInfo, addedFiles);
                    }
                } else if (integrationAction.equals("edit")) {
                    processEdit(changeList, changePath, revInfo);
                } else if (integrationAction.equals("branch")) {
                    // A branch integration goes through processBranch and its checks on the
                    // source.
                    processBranch(changeList, changePath, revInfo, addedFiles);
                } else if (integrationAction.equals("delete")) {
                    processDelete(changeList, changePath, revInfo);
                } else {
                    // An unknown integration action is logged and inserts no revision.
                    Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unknown integration action: " + integrationAction);
                }
            } else {
                // Merges and integrations without an action are stored as edits of the previous
                // revision.
                processEdit(changeList, changePath, revInfo);
            }
        }
    }

    /**
     * Derives the new line count from the previous revision plus the diff's added and removed
     * lines.
     */
    private void processEdit(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo) throws DbException, P4ClientException, LicensePolicyException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing edit in " + changeList.getId() + " for " + changePath);

        // find out the previous line count
        int previousRevid = fileRevDao.getRevIdByFileRev(revInfo.getPath(), revInfo.getFileRev() - 1);

        // Stays null when there is no usable previous revision, so the edit has no ancestor link.
        AncestorLink ancestor = null;
        int oldLineCount = 0;
        // A deleted or unknown previous revision counts as zero lines and gives no ancestor.
        if (previousRevid != -1 && !fileRevDao.isDeleted(previousRevid)) {
            ancestor = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{previousRevid});
            oldLineCount = fileRevDao.getLineCount(previousRevid);
        }

        // Example: 50 previous lines, 7 added and 3 removed gives 54; after a delete the same diff
        // gives 4.
        revInfo.setLineCount(oldLineCount + revInfo.getLinesAdded() - revInfo.getLinesRemoved());

        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());
        // Every path through here is flagged as a modification, including purges, branches and
        // copies routed to it.
        revInfo.setModify(true);

        insertNewRevision(revInfo, ancestor);
    }

    /**
     * Changelist numbering is scanned from 1.
     */
    protected long getFirstRevision() throws RepositoryClientException {
        return 1L;
    }

    /**
     * The newest changelist id comes from the server through the lazily allocated client.
     */
    protected long getLatestRevision() throws RepositoryClientException, ConfigException {
        return getClient().getLatestRevision();
    }

    /**
     * Process all labels updated since the last scan.
     *
     * @return whether any tags changed or not.
     * @throws RepositoryClientException
     * @throws DbException
     */
    protected boolean processTags() throws RepositoryClientException, DbException {
        // One-element arrays let the anonymous visitors change the flag and counter.
        final boolean[] changed = new boolean[] {false};

        P4RepositoryInfo repoInfo = (P4RepositoryInfo) getRepositoryInfo();
        // The whole label pass is skipped when the repository is set to skip labels, and false is
        // returned.
        if (!repoInfo.isSkipLabels()) {
            getStatus().setMessage("Processing labels");
            try {
                final int[] count = new int[] {0};
                // Visits every label covering the included paths; any failure inside a label is
                // wrapped and ends the visit.
                getClient().visitLabels(getRepositoryInfo().getIncludedPaths(), new P4Visitor.LabelVisitor() {
                    public void visit(P4Label label) {
                        count[0]++;
                        try {
                            String tag = label.getName();
                            // Labels whose names contain "#" are logged and left alone.
                            if (tag.indexOf("#") != -1) {
                                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Skipping label with # character: " + tag);
                                return;
                            }
                            // A stored update time of -1 means the label was never recorded.
                            long accessTime = fileRevDao.getTagUpdateTime(tag);
                            // A label is rebuilt only when new or accessed after its stored time;
                            // unchanged labels cost one lookup.
                            if (accessTime == -1 || label.getAccessTime() > accessTime) {
                                changed[0] = true;
                                // The old tag is removed first so files no longer in the label
                                // lose it.
                                fileRevDao.removeTag(tag);
                                // Every file in the label is tagged again by mapping its depot
                                // path and file revision to a local revision.
                                getClient().visitLabelFiles(tag, new P4Visitor.FileVisitor() {
                                    public void visit(P4FileSpec fileSpec) {
                                        // The path is mapped with -1 in place of a changelist id.
                                        Path path = getRepositoryInfo().getLocalPath(fileSpec.getPath(), -1);
                                        int revid = fileRevDao.getRevIdByFileRev(path, fileSpec.getFileRev());
                                        fileRevDao.addTag(revid,tag);
                                    }
                                });
                                // The label is fetched again after re-tagging, and its access time
                                // is stored for the next comparison.
                                label = getClient().getLabel(label.getName());
                                fileRevDao.setTagUpdateTime(label.getName(),label.getAccessTime());
                            }
                        } catch (Exception e) {
                            // Every failure is logged and wrapped so it can leave the visitor.
                            Logs.APP_LOG.warn("Problem visiting label", e);
                            throw new RuntimeWrappedException(e);
                        }
                    }
                });
                getStatus().setMessage("Processed " + count[0] + " labels");
            } catch (RuntimeWrappedException e) {
                // Client and database failures are unwrapped and rethrown with their own types;
                // anything else becomes a DbException.
                if (e.getCause() instanceof RepositoryClientException) {
                    throw (RepositoryClientException) e.getCause();
                } else if (e.getCause() instanceof DbException) {
                    throw (DbException) e.getCause();
                }
                throw new DbException(e);
            }
        }
        // True when at least one label was rebuilt.
        return changed[0];
    }

    /**
     * Does nothing for this scanner.
     */
    protected void setCreateOnDemand(boolean createOnDemand) {
    }

    /**
     * Builds one synthetic changelist holding the repository state just before the first
     * changelist at or after startRevision, and processes it in import mode.
     */
    protected void createInitialImport(RevListCache<P4ChangeList> revListCache, long startRevision) throws DbException, LicensePolicyException {
        getStatus().setMessage("Importing initial repository state");
        final P4RepositoryInfo repoInfo = (P4RepositoryInfo) getRepositoryInfo();

        try {
            boolean storeDiffs = getFeatures().isStoreDiffs();

            // Get the changelist at the start rev so we can create an initial import change list.
            Long2ObjectSortedMap<P4ChangeList> changes = getClient().getChangeLists(startRevision, 1L, startRevision, true, storeDiffs, getDiffTextCache());
            // The changelist at startRevision may not exist, for example when that id was never
            // submitted.
            P4ChangeList baseList = changes.get(startRevision);
            // Lists changelists up to the latest one and picks the first id at or after
            // startRevision.
            if (baseList == null) {
                // if no changelist is available, then try and get the next available one,
                // although we must query it again in change list mode.
                changes = getClient().getChangeLists(startRevision, 0L, getLatestRevision(), false, storeDiffs, getDiffTextCache());
                // The key set is copied into a TreeSet so tailSet can find the first id at or
                // after startRevision.
                SortedSet<Long> revs = new TreeSet<Long>(changes.keySet()); // create a sorted set of changelist ids.
                // An empty tail means there is nothing to import from and no synthetic changelist
                // is made.
                SortedSet<Long> tail = revs.tailSet(startRevision);
                if (!tail.isEmpty()) {
                    long first = tail.first();
                    // requery the changelist of this latest rev in change list mode..
                    changes = getClient().getChangeLists(first, 1L, first, true, storeDiffs, getDiffTextCache());
                    // The chosen changelist is fetched again on its own, the same way the first
                    // lookup was made.
                    baseList = changes.get(first);
                }
            }
            // Example: startRevision 500, no changelist 500 and the next one 503 gives a synthetic
            // changelist 502 with the files as of 502.
            if (baseList != null) {
                // The synthetic id sits one below the base changelist, so the base changelist
                // itself is processed normally afterwards.
                final P4ChangeList changeList = new P4ChangeList(baseList.getId() - 1);
                // Every file under the base path at the synthetic id is listed, and those in the
                // repository just before startRevision become change paths.
                getClient().visitRevisionFiles(repoInfo.getBasePath(), changeList.getId(), new P4Visitor.FileVisitor() {
                    public void visit(P4FileSpec fileSpec) throws RuntimeWrappedException {
                        P4ChangePath changePath = new P4ChangePath(fileSpec);
                        if (repoInfo.isPathInRepo(changePath.getPath(), startRevision - 1)) {
                            changeList.addChangePath(changePath);
                        }
                    }
                });
                // The synthetic changelist borrows the base changelist's client and is dated one
                // unit earlier, so it sorts before it.
                changeList.setClient(baseList.getClient());
                changeList.setUser("no_author");
                changeList.setDate(baseList.getDate() - 1);
                changeList.addComment("Created by FishEye for initial repository import");

                // attach this bogus changelist.
                Long2ObjectSortedMap<P4ChangeList> changeLists = new Long2ObjectAVLTreeMap<P4ChangeList>();
                // Wrapped in a one-entry map because addChangeFileInfo works on a map of
                // changelists.
                changeLists.put(changeList.getId(), changeList);

                // Fills in per-file information for the synthetic change paths before they are
                // processed.
                getClient().addChangeFileInfo(changeLists, true);
                // Import mode makes processFileRevisions check paths against the configured start
                // revision.
                processChangeList(changeList, true);
            }
        } catch (P4ClientException e) {
            // Client, repository-client and configuration failures all leave as DbException.
            throw new DbException(e);
        } catch (RepositoryClientException e) {
            throw new DbException(e);
        } catch (ConfigException e) {
            throw new DbException(e);
        }
    }

    /**
     * No access check for this scanner.
     */
    protected void validateAccess() throws ConfigException {}

    /**
     * The file revision DAO serves as the base DAO.
     */
    protected BaseFileRevisionDAO getBaseFileRevDao() {
        return fileRevDao;
    }

    /**
     * Paths touched by revisions whose changesets fall between startRevision and endRevision.
     */
    protected SortedIntSet getPhysicalPaths(long startRevision, long endRevision) throws DbException {
        SortedIntSet revids = fileRevDao.getRevidsInChangeSetRange(startRevision, endRevision);
        return fileRevDao.getPaths(revids);
    }

    /**
     * Nothing is filtered out.
     */
    protected void filterPhysicalContentPaths(SortedIntSet physicalPaths) {
    }

    /**
     * Indexes the HEAD revision of each given path in blocks bounded by the client's print limits,
     * saving progress after each block so a resumed scan can continue after the last indexed path.
     */
    protected void indexUpdatedContent(SortedIntSet physicalPaths) throws DbException, IOException {
        int pathIndex = 0;
        int count = physicalPaths.cardinality();

        // Maps each file spec to its size for the combined print, alongside the revision for each
        // spec.
        Object2LongOpenHashMap map = new Object2LongOpenHashMap();
        int contentBlockSize = 0;
        Map<P4FileSpec, P4RevInfo> revInfoMap = new HashMap<P4FileSpec, P4RevInfo>();
        // Walks the set bits in ascending path id order and stops early on a stop request.
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0 && !getStatus().isStopRequested(); physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {
            pathIndex++;

            // Only the latest revision of each path is considered for indexing.
            Path path = fileRevDao.getPath(physicalPathId);
            long csid = fileRevDao.getLatestPathChange(path);
            int revid = fileRevDao.getRevId(path, csid);
            P4RevInfo revision = fileRevDao.load(revid);
            // Binary and deleted HEAD revisions are skipped.
            if (revision != null && !revision.isBinary() && !revision.isDead() ) {
                // Only file type 1 is indexed, which every revision from createFileRevision has.
                if (revision.getFileType() != 1) {
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] " +
                              "Not indexing contents of HEAD of " + path + " as this is not a file");
                } else if (getRepositoryInfo().isOfIndexableSize(path, revision.getFileSize(), revision.getDisplayRevision())) {
                    // Progress shows the position among all paths in the set, counting skipped
                    // ones.
                    getStatus().setMessage("Indexing content: " + path + " (" + pathIndex + " of " + count + ")");
                    // The server path is rebuilt from the repository path at the HEAD changelist.
                    String serverPath = getRepositoryInfo().getServerPath(revision.getPath(), csid);
                    P4FileSpec fileSpec = new P4FileSpec(serverPath, revision.getFileRev());
                    // The size is used by the demuxer to split the combined print output.
                    map.put(fileSpec, revision.getFileSize());
                    contentBlockSize += revision.getFileSize();
                    revInfoMap.put(fileSpec, revision);
                    // A block is flushed when it reaches the client's file count or byte limit,
                    // whichever comes first.
                    if (map.size() >= getClient().getMaxPrint() || contentBlockSize >= getClient().getMaxPrintBytes()) {
                        indexContentBlock(map, revInfoMap);
                        map.clear();
                        contentBlockSize = 0;
                        revInfoMap.clear();
                        // Records the last path id whose block was indexed, then commits so the
                        // record survives a restart.
                        getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, physicalPathId);
                        getCache().commit();
                        // Clears the bits up to this path id so they are not visited again.
                        BitSetUtil.clearSetUpto(physicalPaths, physicalPathId);
                    }
                }
            } else {
                Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] " +
                          "Not indexing contents of HEAD of " + path + " as file is binary or deleted");
            }
        }
        // The last partial block is indexed even after a stop request.
        indexContentBlock(map, revInfoMap);
        // On a stop the progress marker keeps the last flushed path id and the set keeps its
        // remaining bits.
        if (getStatus().isStopRequested()) {
            return;
        }
        // A marker of -1 records that the whole set was indexed.
        getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1L);
        getCache().commit();
        // Clears every remaining bit once the whole set has been handled.
        BitSetUtil.clearSetUpto(physicalPaths, physicalPaths.length()+1);
    }

    /**
     * Changesets are stored under the changelist id as a string.
     */
    protected P4ChangeSet getChangeSet(long id) throws DbException {
        return csDAO.load(Long.toString(id));
    }

    /**
     * Returns the fixed batch size of 400.
     */
    protected int getBatchSize() {
        return BATCH_SIZE;
    }

    /**
     * Indexes a block through one combined print when enabled, then indexes one by one every file
     * the combined print did not index exactly once; entries are removed from the caller's
     * revInfoMap.
     */
    private void indexContentBlock(final Object2LongMap<P4FileSpec> contentMap, final Map<P4FileSpec, P4RevInfo> revInfoMap) {
        final Set<P4FileSpec> processedFiles = new HashSet<P4FileSpec>();
        final Set<P4FileSpec> duplicateFiles = new HashSet<P4FileSpec>();
        try {
            // The visitor turns each file of the combined output into an indexing call.
            P4Visitor.ProcessOutputVisitor visitor = new P4Visitor.ProcessOutputVisitor() {
                public void visit(Watchdog watchdog, InputStream is, String encoding) throws RuntimeWrappedException {
                    try {
                        // The demuxer uses the file sizes in contentMap to split the output stream
                        // into per-file streams.
                        P4InputDemuxer demuxer = new P4InputDemuxer(watchdog, is, contentMap, new P4InputDemuxer.Callback() {
                            public void processFile(P4FileSpec file, InputStream is) {
                                // Only a file's first appearance is indexed; repeats are recorded
                                // as duplicates.
                                if (processedFiles.contains(file)) {
                                    duplicateFiles.add(file);
                                } else {
                                    try {
                                        processedFiles.add(file);
                                        // Decoded with the cache's text encoding, like the
                                        // one-by-one path.
                                        P4RevInfo revInfo = revInfoMap.get(file);
                                        // The text encoding is taken from the cache for this
                                        // revision, as the one-by-one path does.
                                        Charset charset = getCache().getTextEncoding(revInfo.getRevInfoKey());
                                        Reader in = new BufferedReader(new InputStreamReader(is, charset));
                                        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Indexing streamed content of " + revInfo.getRevInfoKey());
                                        // Indexing reads directly from the demuxed stream.
                                        getRepositoryIndexer().indexContent(revInfo, in);
                                    } catch (Exception e) {
                                        // A failure for one file is logged and the remaining files
                                        // in the stream are still indexed.
                                        Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error indexing " + file, e);
                                    }
                                }
                            }
                        });
                        demuxer.process();
                    } catch (P4ClientException e) {
                        throw new RuntimeWrappedException(e);
                    } catch (IOException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            };
            // Without combined printing every file in the block goes to the one-by-one path.
            if (p4RepInfo.isMultiPrintEnabled()) {
                getClient().streamMultipleContent(contentMap.keySet(), visitor);
                // Duplicated files stay in the map and are indexed again singly.
                processedFiles.removeAll(duplicateFiles);
                // Example: 10 files, 8 indexed once and 1 twice leaves 2 for the one-by-one path.
                revInfoMap.keySet().removeAll(processedFiles);
            }
            // Files the combined print missed are exported and indexed singly.
            if (!revInfoMap.isEmpty()) {
                indexContentFileByFile(revInfoMap);
            }
        } catch (P4ClientException e) {
            // A client failure in the combined print is logged, and the files it did not index
            // are indexed one by one.
            Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Problem streaming content for indexing", e);
            // The same bookkeeping runs after a client failure, so files already indexed before it
            // are not repeated.
            processedFiles.removeAll(duplicateFiles);
            revInfoMap.keySet().removeAll(processedFiles);
            if (!revInfoMap.isEmpty()) {
                indexContentFileByFile(revInfoMap);
            }
        }
    }

    /**
     * Exports each revision to a temporary file, indexes it and deletes the file, logging per-file
     * failures and moving on.
     */
    private void indexContentFileByFile(Map<P4FileSpec, P4RevInfo> revInfoMap) {
        for (Map.Entry<P4FileSpec, P4RevInfo> entry : revInfoMap.entrySet()) {
            File contentFile = null;
            P4RevInfo revision = entry.getValue();
            try {
                // make the file in the temp directory of the repo being scanned.
                contentFile = File.createTempFile("fisheye", null, getRepositoryInfo().getRepoTempDir());
                // Stays false when the export throws, so the file is reported as unavailable.
                boolean exported = false;
                try {
                    // The changelist id is taken from the revision key's revision string, which
                    // createFileRevision keys by changelist id.
                    long csid = Long.parseLong(revision.getRevInfoKey().getRev());
                    String repoPath = getRepositoryInfo().getServerPath(revision.getPath(), csid);
                    // Exported at the revision's changelist id.
                    exported = getClient().exportContent(repoPath, contentFile, revision.getP4ChangeSetId());
                }
                catch (RepositoryClientException e) {
                    Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error exporting content for indexing", e);
                }
                // A failed export skips the file with a warning.
                if (!exported) {
                    Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Skipping " + revision.getPath() +
                        " as content is not available");
                } else if (!contentFile.exists()){
                    // An export reported as done but leaving no file is logged as an error and not
                    // indexed.
                    Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Not indexing contents of " + revision.getPath() +
                            " because content was not exported");
                } else {
                    // Same encoding lookup as the combined path.
                    Charset encoding = getCache().getTextEncoding(revision.getRevInfoKey());
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Indexing content of " + revision.getRevInfoKey());
                    getRepositoryIndexer().indexContent(revision, contentFile, encoding);
                }
            } catch (Throwable e) {
                // Any error for one file is logged and the next file is tried.
                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error indexing content for " + revision);
            }
            finally {
                // The temporary file is removed whatever happened.
                IOHelper.deleteFile(contentFile);
            }
        }
    }

    /**
     * Goes through getClient, so a client is allocated if none exists yet, and then cancelled.
     */
    public void stop() {
        getClient().cancel();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Remote change set synchronization methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    protected LongSet getChangesets(long start, long end) throws DbException {
        // Changeset ids recorded in the file revision DAO between start and end.
        return fileRevDao.getChangeSets(start, end);
    }

    /**
     * Refreshes every stored changeset in the range from the server and reindexes their metadata
     * in one transaction; returns null on success, and on an exception rolls the cache back before
     * the exception leaves.
     */
    protected String updateChangesets(long start, long end) throws DbException, RepositoryClientException, LicensePolicyException {
        String resultMessage = null;
        boolean rollbackRequired = false;
        try {
            // The changeset ids are read from the cache for the given range.
            LongSet changesets = getCache().getChangesets(start,end);
            // first and last become the lowest and highest ids seen, since the set's iteration
            // order is not relied on.
            long first = -1;
            long last = -1;

            // roll back if anything below fails
            rollbackRequired = true;

            // Update the changesets
            for (LongIterator i=changesets.iterator(); i.hasNext();) {
                // Example: ids 7, 3 and 9 give first 3 and last 9, so metadata for 3 through 9 is
                // reindexed.
                long csid = i.nextLong();
                if (first==-1 || first>csid) {
                    first = csid;
                }

                if (last==-1 || last<csid) {
                    last = csid;
                }
                Logs.APP_LOG.debug("Updating revision:"+csid);
                // Each changeset is loaded by its id as a string and updated from its changelist
                // on the server.
                P4ChangeSet changeSet = getCache().getChangeSet(Long.toString(csid));
                updateChangeSet(getCache(),changeSet);
            }

            // Now reindex metadata
            if (first!=-1 && last!=-1) {
                 // reindex the range of modified revisions
                 reindexMetadata(first,last);
            }


            // An empty range skips the reindex but still commits.
            getCache().commit();
            // Cleared only after a successful commit, so any earlier exception triggers the
            // rollback.
            rollbackRequired=false;
        }
        finally {
            // Runs only when the work above threw before the commit finished.
            if (rollbackRequired) {
                resultMessage = "Some updates were rolledback due to error";
                getCache().rollback();
            }
        }
        return resultMessage;
    }

    /**
     * Fetches the current changelist from the server and lets the cache rewrite the stored
     * changeset from it.
     */
    private void updateChangeSet(P4Cache cache, P4ChangeSet changeSet) throws P4ClientException, DbException, LicensePolicyException {
        P4ChangeList changeList = getClient().getChangeList(changeSet.getLongId());
        cache.updateChangeSet(changeSet,changeList);
    }

    /**
     * Nothing to update locally for this scanner.
     */
    protected void updateLocalRepoCache() throws ConfigException {
    }

    /**
     * No cleanup after slurping.
     */
    protected void slurpCleanup() {
    }
}
