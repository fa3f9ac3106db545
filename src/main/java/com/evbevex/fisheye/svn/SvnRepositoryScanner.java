/*
 * Scans a Subversion repository for the generic RepositoryScanner by reading log entries through a
 * throttled client, turning each revision into stored change sets, indexing the latest content of
 * changed files and reapplying current revision properties to stored change sets. The constructor
 * creates the client and fills in the base path history. start must run before any slurping,
 * content indexing or property updates, because it creates the diff processor, the change-set
 * processor and the DAOs those steps use. lastBlockEnd is the one piece of state kept between
 * getRevList calls, and stop asks both processors to halt.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.BaseFileRevisionDAO;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryScanner;
import com.evbevex.fisheye.rep.RevListCache;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.diff.DiffProcessor;
import com.evbevex.fisheye.svn.diff.MessageInfo;
import com.evbevex.fisheye.svn.diff.SvnDiffException;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.BitSetUtil;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.InfoCallback;
import org.tigris.subversion.javahl.LogMessageCallback;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

public class SvnRepositoryScanner extends RepositoryScanner<SvnCache, SvnLogMessage> {

    /**
     * Created once in the constructor and used for log, info, list and revision-property calls.
     * The diff processor is given a separate client from the same factory.
     */
    private final SvnThrottledClient svnClient;
    /**
     * Null until start runs. stop dereferences it, so stop relies on start having been called
     * first.
     */
    private DiffProcessor diffProcessor;
    /**
     * Set up in start with the same two DAOs held in fileRevDAO and csDAO. It builds change sets
     * during slurping and the initial import.
     */
    private DiffChangeSetProcessor creationProcessor;
    /**
     * Handed to each SvnRepositoryTester during validation, and stays null unless setAccessKey is
     * called first.
     */
    private String accessKey;

    // The batch size used when processing new revisions
    private static final int BATCH_SIZE = 200;
    public static final String MD5_SPECIFIER = "md5:";
    // The end revision of the most recently loaded block
    private long lastBlockEnd = -1;
    /**
     * Both DAOs are taken from the cache in start and stay null before that.
     */
    private SvnRevInfoDAO fileRevDAO;
    private SvnChangeSetDAO csDAO;
    private final SvnClientFactory clientFactory;

    /**
     * The client is created before fillInRepositoryBasePathHistory because that call is passed the
     * client. The commit block size of 400 is the message count at which getRevList stops opening
     * new windows.
     */
    public SvnRepositoryScanner(RepositoryConfig repoConfig,
                                SvnRepositoryInfo repInfo,
                                SvnClientFactory clientFactory,
                                CommonIndexer commonIndexer,
                                LogicalPathMatcher logicalPathMatcher,
                                IndexingContext indexingContext,
                                LinecountCalculator linecountCalculator) {
        super(repoConfig, repInfo, repInfo.isCaseSensitive(), commonIndexer, logicalPathMatcher, indexingContext,
                linecountCalculator);
        this.clientFactory = clientFactory;
        this.svnClient = clientFactory.createClient();

        repInfo.fillInRepositoryBasePathHistory(svnClient);

        // How many SVN revisions to read at once
        setCommitBlockSize(400);
    }

    /**
     * The base start runs first with the cache, and the processors and DAOs are built after it
     * from that same cache and the base class's status, diff text cache and indexer.
     */
    public void start(SvnCache cache) throws DbException, ConfigException {
        super.start(cache);
        SvnRepositoryInfo repInfo = getSvnRepositoryInfo();

        // Gets its own client from the factory rather than sharing svnClient with the scanner.
        this.diffProcessor =
                new DiffProcessor(repInfo, clientFactory.createClient(), getStatus(), getDiffTextCache(), cache);
        this.fileRevDAO = cache.getFileRevisionDAO();
        this.csDAO = cache.getChangeSetDAO();
        creationProcessor = new DiffChangeSetProcessor(repInfo, cache, getStatus(), getDiffTextCache(),
                getRepositoryIndexer(), getFeatures());
        creationProcessor.setFileRevDAO(cache.getFileRevisionDAO());
        creationProcessor.setChangeSetDAO(cache.getChangeSetDAO());
    }

    protected void updateLocalRepoCache() throws ConfigException {
        // Nothing - we don't have a local repo cache for SVN
    }

    protected void slurpCleanup() {
        // Nothing
    }

    private SvnRepositoryInfo getSvnRepositoryInfo() {
        return (SvnRepositoryInfo) getRepositoryInfo();
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    protected BaseFileRevisionDAO getBaseFileRevDao() {
        return fileRevDAO;
    }

    /**
     * Collects log entries keyed by revision number, reading windows of at most 1025 revisions
     * (blockStart through blockStart+1024 inclusive). It stops opening windows once the map holds
     * the commit block size or the end is reached. For example, start 1, end 3000 and block size
     * 400 give a first window of 1..1025. If that window yields 400 or more entries the loop ends
     * there, lastBlockEnd becomes 1025, and a later call ending at 1025 or below returns empty. A
     * whole window is always kept, so the map can exceed the block size.
     */
    protected Long2ObjectMap<SvnLogMessage> getRevList(long startRevision, long endRevision) throws RepositoryClientException {
        final Long2ObjectMap<SvnLogMessage> result = new Long2ObjectOpenHashMap<>();

        // Returns an empty map when the end is 0, lies before the start, or was already covered by
        // an earlier call according to lastBlockEnd.
        if ((endRevision == 0) || ((endRevision <= lastBlockEnd) || (endRevision < startRevision))) {
            // We are done
            return result;
        }

        long blockStart = startRevision;
        long blockEnd;
        do {
            // The last position we'll reach in this iteration of the loop
            if (endRevision > (blockStart + 1024)) {
                blockEnd = blockStart + 1024;
            } else {
                blockEnd = endRevision;
            }

            Revision startRev = new Revision.Number(blockStart);
            Revision endRev = new Revision.Number(blockEnd);

            SvnRepositoryInfo repositoryInfo = getSvnRepositoryInfo();
            // The root is looked up for blockEnd on each window rather than once. The negated
            // isFollowBaseHistory flag and false are passed, whereas slurpRevisionBlock passes
            // true in the same position.
            svnClient.logMessages(repositoryInfo.getRepositoryRoot(blockEnd), startRev, endRev, !repositoryInfo.isFollowBaseHistory(),
                    false,
                    0,
                    new LogMessageCallback() {
                        /**
                         * Called for each item in log output.
                         *
                         * @param changePaths This array contains entries only if the
                         *                    <code>pathsDetail</code> flag was passed in; each entry maps the absolute
                         *                    path of a changed item (in the repository) to a {@link ChangePath}
                         *                    object, which details how it was changed in this revision.
                         * @param revision    The revision which items changed.
                         *                    Entries with revision less than 0 are not to be used.
                         * @param revProps    Map revision properties names to {@link PropertyData}.
                         *                    This map may be <code>null</code>.
                         * @param hasChildren This is <code>true</code> if there are children
                         *                    and the <code>includeChildren</code> option was passed in.
                         */
                        public void singleMessage(ChangePath[] changePaths,
                                                  long revision, Map revProps, boolean hasChildren) {
                            // An entry with null revision properties is logged and left out, so
                            // that revision number has no key in the result.
                            if (revProps == null) {
                                Logs.APP_LOG.warn("Subversion returned null revprops for revision " + revision + ", skipping");
                            } else {
                                SvnLogMessage logMessage = new SvnLogMessage(changePaths, revision, revProps);
                                result.put(revision, logMessage);
                            }
                        }
                    }
            );
            // The next window starts one past the last, so no revision is requested twice. The
            // loop also ends once the last window reached endRevision, even if fewer messages than
            // the block size were found.
            blockStart = blockEnd + 1;
        } while (result.size() < (int) getCommitBlockSize() && blockEnd < endRevision);
        // Remember where we got to
        lastBlockEnd = blockEnd;
        return result;
    }

    /**
     * Finds the file revision ids belonging to change sets in the given range, then maps those ids
     * to the set of physical path ids they touch.
     */
    protected SortedIntSet getPhysicalPaths(long startRevision, long endRevision) throws DbException {
        SortedIntSet revids = fileRevDAO.getRevidsInChangeSetRange(startRevision, endRevision);
        return fileRevDAO.getPhysicalPaths(revids);
    }

    /**
     * Clears, in place, each in-repository path whose container id does not qualify for content
     * indexing. Paths for which isPathInRepo is false are left set. A stop request ends the loop
     * early with the unvisited bits untouched.
     */
    protected void filterPhysicalContentPaths(SortedIntSet physicalPaths) {
        SvnLogicalPathMatcher pathMatcher = getSvnRepositoryInfo().getPathMatcher();
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0 && !getStatus().isStopRequested();
             physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {
            Path physicalPath = fileRevDAO.getPhysicalPath(physicalPathId);
            if (getRepositoryInfo().isPathInRepo(physicalPath)) {
                String containerId = pathMatcher.getContainerId(physicalPath);
                // A "trunk:" container is always kept. A "root:" container is kept only when
                // SVN_INDEX_TRUNK_CONTENT_ONLY is false, and any other container, such as
                // "branches:x", is cleared.
                if ((FishEyeSysProps.SVN_INDEX_TRUNK_CONTENT_ONLY || !containerId.startsWith("root:")) && !containerId.startsWith("trunk:")) {
                    physicalPaths.clear(physicalPathId);
                }
            }
        }
    }

    /**
     * Exports the content of each path's latest revision into one reused temp file and indexes it.
     * Every 200 paths it records the current path id as CONTENT_LASTPATHID, commits, and clears
     * the bits processed so far, so the set keeps only the remaining work. After the loop the
     * property is set to -1, the cache is committed and the whole set is cleared.
     */
    protected void indexUpdatedContent(SortedIntSet physicalPaths) throws DbException, IOException {
        // Create a new file that will be used to export the file content for indexing
        File contentFile = File.createTempFile("content", null, getRepositoryInfo().getRepoTempDir());
        try {
            int pathIndex = 0;
            // Taken before the loop so the progress message can read, for example, "(3 of 57)"
            // while bits are being cleared.
            int count = physicalPaths.cardinality();
            for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0 && !getStatus().isStopRequested();
                 physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {
                pathIndex++;
                Path physicalPath = fileRevDAO.getPhysicalPath(physicalPathId);
                // The id of the latest change set touching the path, its file revision id and its
                // loaded revision info. The load result may be null, which is checked below.
                long csid = fileRevDAO.getLatestPathChange(physicalPath);
                int revid = fileRevDAO.getRevId(physicalPath, csid);
                SvnRevInfo revision = fileRevDAO.load(revid);

                boolean doExport = true;
                // No export happens for missing, binary or oversize, deleted, non-type-1 or
                // svn:special revisions. For all of these the only effect of the loop step is the
                // batch counter.
                if (revision == null || revision.isBinaryOrOversize() || revision.isDead()) {
                    // Either it is outside of the system limits, or it has been deleted so there is no content to export
                    doExport = false;
                } else {
                    // Only index regular files
                    if (revision.getFileType() != 1) {
                        doExport = false;
                    } else
                        // Check properties
                    {
                        // Only index files without the svn:special property
                        if (revision.getProperties().containsKey("svn:special")) {
                            doExport = false;
                        }
                    }
                }

                if (doExport) {
                    getStatus().setMessage("Indexing content: " + physicalPath + " (" + pathIndex + " of " + count + ")");
                    indexFileContent(contentFile, physicalPath, revision);
                }

                // commit only every couple of files, and remember where we got to
                if (pathIndex % BATCH_SIZE == 0) {
                    getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, physicalPathId);
                    getCache().commit();
                    // Remove all files up to this point from the set
                    BitSetUtil.clearSetUpto(physicalPaths, physicalPathId);
                }
            }
        } finally {
            // Runs even when indexing throws, so the reused temp file does not remain in the
            // repository temp directory.
            contentFile.delete();
        }
        // commit this stage, we're done
        getCache().setScanProperty(CommonProperties.CONTENT_LASTPATHID.value, -1);
        getCache().commit();
        // Remove all files from the set
        BitSetUtil.clearSetUpto(physicalPaths, physicalPaths.length() + 1);
    }

    /**
     * Change sets are keyed by the decimal string of the revision number, for example 1234 becomes
     * "1234".
     */
    @Override
    protected SvnChangeSet getChangeSet(long id) throws DbException {
        return csDAO.load(Long.toString(id));
    }

    /**
     * The same 200 used for the commit interval in indexUpdatedContent.
     */
    protected int getBatchSize() {
        return BATCH_SIZE;
    }

    /**
     * The temp file is deleted first so that the exists check below reflects only this export and
     * not a previous path's content. An export that throws RepositoryClientException is logged and
     * handled like one that returns false, so the path is skipped and the loop continues.
     */
    private void indexFileContent(File contentFile, Path physicalPath, SvnRevInfo revision) throws IOException, DbException {
        // extract the file
        contentFile.delete();
        boolean exported = false;
        try {
            exported = getCache().exportContent(physicalPath, contentFile, revision.getSvnRevision());
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.warn("Error exporting content for indexing", e);
        }
        if (!exported) {
            Logs.APP_LOG.warn("Skipping " + physicalPath + " as content is not available");
        }
        else
        if (!contentFile.exists()) {
            // Safety check
            Logs.APP_LOG.error("Not indexing contents of HEAD of " + physicalPath + " because content was not exported");
        } else {
            // The text encoding is looked up per revision-info key, so each file is indexed with
            // its own charset.
            Charset encoding = getCache().getTextEncoding(revision.getRevInfoKey());
            getRepositoryIndexer().indexContent(revision, contentFile, encoding);
        }
    }

    /**
     * Settings are checked before access is pinged, and either step can end validation with a
     * ConfigException.
     */
    protected void validateRepository() throws ConfigException {
        checkRepoSettings();
        validateAccess();
    }

    /**
     * Asks for info on the repository root at HEAD and prefers its last-changed revision. If no
     * info arrives, it lists the root at HEAD and takes the largest last-changed revision among
     * the entries, so entries at 12, 40 and 7 give 40. A result still below 0 becomes a
     * ConfigException rather than a return value.
     */
    protected long getLatestRevision() throws RepositoryClientException, ConfigException {
        SvnRepositoryInfo repInfo = getSvnRepositoryInfo();

        long latestRevision = -1;
        // A one-element array lets the anonymous callback hand its result back. If the callback
        // fires more than once, the last Info2 wins.
        final Info2[] info = new Info2[1];
        svnClient.info2(repInfo.getRepositoryRoot(-1), Revision.HEAD, Revision.HEAD, 0, new InfoCallback() {
            public void singleInfo(Info2 info2) {
                info[0] = info2;
            }
        });
        if (info[0] != null) {
            latestRevision = info[0].getLastChangedRev();
            // A last-changed revision of 0 or less falls back to the info's own revision number.
            if (latestRevision <= 0) {
                latestRevision = info[0].getRev();
            }
        } else {
            DirEntry[] dirEntries = svnClient.list(repInfo.getRepositoryRoot(-1), Revision.HEAD, Revision.HEAD, false);
            if (dirEntries.length != 0) {
                for (DirEntry entry : dirEntries) {
                    if (entry.getLastChangedRevisionNumber() > latestRevision) {
                        latestRevision = entry.getLastChangedRevisionNumber();
                    }
                }
            }
        }

        if (latestRevision < 0) {
            throw new ConfigException("Unable to determine latest revision of the Subversion repository: " +
                    repInfo.getRepositoryDescriptor());
        }
        return latestRevision;
    }

    /**
     * Always false, so no tag processing happens for this repository type.
     */
    protected boolean processTags() throws RepositoryClientException, DbException {
        // Cannot process tags for SVN
        return false;
    }

    /**
     * Forwards to the change-set processor, so it requires start to have run.
     */
    protected void setCreateOnDemand(boolean createOnDemand) {
        creationProcessor.setCreateAsRequired(createOnDemand);
    }

    /**
     * Passes the cached revision map and starting revision straight to the change-set processor.
     */
    protected void createInitialImport(RevListCache<SvnLogMessage> revListCache, long startRevision) throws DbException, LicensePolicyException {
        creationProcessor.createInitialImport(revListCache.getRevisions(), startRevision);
    }

    /**
     * Requests the log from revision 0 to HEAD with a limit argument of 1 and records the revision
     * from the callback. No entry leaves -1, which is logged as a warning. Both -1 and 0 are then
     * replaced by 1, so a log whose first entry is 0 yields 1.
     */
    protected long getFirstRevision() throws RepositoryClientException {
        final long[] firstRev = new long[]{-1};

        SvnRepositoryInfo repositoryInfo = getSvnRepositoryInfo();
        svnClient.logMessages(repositoryInfo.getRepositoryRoot(-1), new Revision.Number(0), Revision.HEAD, !repositoryInfo.isFollowBaseHistory(),
                false,
                1,
                new LogMessageCallback() {
                    /**
                     * Called for each item in log output.
                     *
                     * @param changePaths This array contains entries only if the
                     *                    <code>pathsDetail</code> flag was passed in; each entry maps the absolute
                     *                    path of a changed item (in the repository) to a {@link ChangePath}
                     *                    object, which details how it was changed in this revision.
                     * @param revision    The revision which items changed.
                     *                    Entries with revision less than 0 are not to be used.
                     * @param revProps    Map revision properties names to {@link PropertyData}.
                     *                    This map may be <code>null</code>.
                     * @param hasChildren This is <code>true</code> if there are children
                     *                    and the <code>includeChildren</code> option was passed in.
                     */
                    public void singleMessage(ChangePath[] changePaths,
                                              long revision, Map revProps, boolean hasChildren) {
                        firstRev[0] = revision;
                    }
                }
        );

        if (firstRev[0] < 0) {
            Logs.APP_LOG.warn("Unable to determine initial revision in repository");
        }
        if (firstRev[0] <= 0) {
            // Assume first revision
            firstRev[0] = 1;
        }

        return firstRev[0];
    }

    private void checkRepoSettings() throws ConfigException {
        // A new tester is built on each call with the current client, repository info and access
        // key.
        SvnRepositoryTester tester = new SvnRepositoryTester(svnClient, getSvnRepositoryInfo(), accessKey);
        tester.checkRepoSettings();
    }

    protected void validateAccess() throws ConfigException {
        // Test basic access to the repo
        SvnRepositoryInfo repoInfo = getSvnRepositoryInfo();
        SvnRepositoryTester tester = new SvnRepositoryTester(svnClient, repoInfo, accessKey);
        // Pings the root obtained with the same -1 argument used for the HEAD queries elsewhere,
        // and reports through the scanner's status.
        tester.pingAndValidateAccess(getSvnRepositoryInfo().getRepositoryRoot(-1), getStatus());
    }

    /**
     * Reads every log entry in the range with the detail flag true, then for each message in order
     * gets diff information, attaches fresh revision properties and creates the change set. It
     * returns the last revision whose change set was created, or -1 if none was. A stop request or
     * license limit ends the loop early, so callers can resume after the returned value. A diff
     * failure throws DbException and abandons the rest of the block.
     */
    protected long slurpRevisionBlock(long startRevision, long endRevision) throws DbException, RepositoryClientException {
        long lastProcessed = -1;

        Logs.APP_LOG.info("Slurping from " + startRevision + " to " + endRevision);

        Revision startRev = new Revision.Number(startRevision);
        Revision endRev = new Revision.Number(endRevision);

        Timer timer = new Timer("SVN Slurp on " + getRepositoryInfo().getRepositoryDescriptor());

        // Read messages from Svn
        final List<SvnLogMessage> messageList = new ArrayList<SvnLogMessage>();
        getStatus().setMessage("Reading revisions " + startRevision + " to " + endRevision + ".");

        SvnRepositoryInfo repositoryInfo = getSvnRepositoryInfo();
        svnClient.logMessages(repositoryInfo.getRepositoryRoot(endRevision), startRev, endRev, !repositoryInfo.isFollowBaseHistory(),
                true,
                0,
                new LogMessageCallback() {
                    /**
                     * Called for each item in log output.
                     *
                     * @param changePaths This array contains entries only if the
                     *                    <code>pathsDetail</code> flag was passed in; each entry maps the absolute
                     *                    path of a changed item (in the repository) to a {@link ChangePath}
                     *                    object, which details how it was changed in this revision.
                     * @param revision    The revision which items changed.
                     *                    Entries with revision less than 0 are not to be used.
                     * @param revProps    Map revision properties names to {@link PropertyData}.
                     *                    This map may be <code>null</code>.
                     * @param hasChildren This is <code>true</code> if there are children
                     *                    and the <code>includeChildren</code> option was passed in.
                     */
                    public void singleMessage(ChangePath[] changePaths,
                                              long revision, Map revprops, boolean hasChildren) {
                        // As in getRevList, null revision properties skip the revision, so it is
                        // never passed to the processors.
                        if (revprops == null) {
                            Logs.APP_LOG.warn("Subversion returned null revprops for revision " + revision + ", skipping");
                        } else {
                            messageList.add(new SvnLogMessage(changePaths, revision, revprops));
                        }
                    }

                }
        );
        SvnLogMessage[] messages = messageList.toArray(new SvnLogMessage[messageList.size()]);

        if (messages != null) {
            getStatus().setMessage("Fetching diffs.");
            long numRevs = (endRevision - startRevision);
            // process each message and its diffs
            for (int i = 0; i < messages.length && !getStatus().isStopRequested(); i++) {
                SvnLogMessage message = messages[i];
                Logs.APP_LOG.debug("Processing revision " + message.getRevisionNumber() + " in " + getRepositoryInfo().getRepositoryDescriptor());
                MessageInfo messageInfo = null;
                try {
                    // Both a thrown SvnDiffException and a null result are turned into DbException
                    // naming the revision.
                    messageInfo = diffProcessor.processMessage(message);
                } catch (SvnDiffException e) {
                    throw new DbException("Problem getting diff information for rev" + message.getRevisionNumber(), e);
                }
                if (messageInfo == null) {
                    throw new DbException("Problem getting diff information for rev" + message.getRevisionNumber());
                }

                // load in rev props
                messageInfo.setRevProps(
                        svnClient.revProperties(getSvnRepositoryInfo().getRepositoryRoot(message.getRevisionNumber()), message.getRevision()));

                getStatus().setMessage("Processing revision " + message.getRevisionNumber());
                try {
                    // lastProcessed advances only after createChangeSet returns. A revision
                    // refused by the license check is therefore not reported as processed.
                    creationProcessor.createChangeSet(message, messageInfo);
                    // Track the last processed revision
                    lastProcessed = message.getRevisionNumber();
                    // The license flag is cleared after every successful revision, so it stays set
                    // only when the most recent attempt was refused.
                    clearLicensePolicyReached();
                } catch (LicensePolicyException e) {
                    // License limit reached; stop processing this block
                    setLicensePolicyReached(e);
                    break;
                }
            }
        }
        timer.end();
        return lastProcessed;
    }

    /**
     * Delegates to the file revision DAO for change set ids in the range.
     */
    protected LongSet getChangesets(long start, long end) throws DbException {
        return fileRevDAO.getChangeSets(start, end);
    }

    /**
     * For each change set id the cache reports in the range, it fetches current revision
     * properties from the server and applies any differences. It then reindexes the range and
     * commits. It returns null on success. Once the id set has been read, any exception rolls the
     * cache back, but the exception still propagates.
     */
    @Override
    public String updateChangesets(long start, long end) throws DbException, RepositoryClientException, LicensePolicyException {
        String resultMessage = null;
        boolean rollbackRequired = false;
        try {
            LongSet changesets = getCache().getChangesets(start, end);
            // Set only after the id lookup, so a failure while reading the ids does not trigger a
            // rollback.
            rollbackRequired = true;

            long first = -1;
            long last = -1;

            for (LongIterator i = changesets.iterator(); i.hasNext();) {
                long csid = i.nextLong();
                // Tracks the smallest and largest ids seen, since the set's iteration order is not
                // relied on. For ids 17, 5 and 9 this gives first 5 and last 17.
                if (first == -1 || first > csid) {
                    first = csid;
                }
                if (last == -1 || last < csid) {
                    last = csid;
                }
                Logs.APP_LOG.debug("Updating revision:" + csid);
                SvnChangeSet changeSet = getCache().getChangeSet(Long.toString(csid));
                PropertyData[] revProps = svnClient.revProperties(getSvnRepositoryInfo().getRepositoryRoot(csid), new Revision.Number(csid));
                updateChangeSet(getCache(), changeSet, revProps);
            }
            // reindexChangesets runs even for an empty set, with both bounds at -1. Metadata is
            // reindexed only when at least one id was seen.
            reindexChangesets(first, last);
            if (first != -1 && last != -1) {
                reindexMetadata(first, last);
            }
            getCache().commit();
            rollbackRequired = false;
        } finally {
            if (rollbackRequired) {
                resultMessage = "Some updates were rolled back due to error";
                getCache().rollback();
            }
        }
        return resultMessage;
    }

    /**
     * Properties with a null value are ignored. svn:log, svn:author and svn:date change the change
     * set and every file revision in it only when the new value differs from the stored one. Any
     * other property is written to the cache every time. The change set is stored at the end
     * whether or not anything changed.
     */
    private void updateChangeSet(SvnCache cache, SvnChangeSet changeSet, PropertyData[] revProps) throws DbException, LicensePolicyException {
        Set<String> revPropSet = new HashSet<String>();
        for (PropertyData revProp : revProps) {
            String name = revProp.getName();
            String value = revProp.getValue();
            if (value != null) {
                if (name.equals("svn:log")) {
                    if (!value.equals(changeSet.getComment())) {
                        Logs.APP_LOG.debug("Updating svn:log for " + changeSet.getId());
                        changeSet.setComment(value);
                        updateRevisionComment(cache, changeSet, value);
                    }
                } else if (name.equals("svn:author")) {
                    if (!value.equals(changeSet.getAuthor())) {
                        Logs.APP_LOG.debug("Updating svn:author for " + changeSet.getId());
                        changeSet.setAuthor(value);
                        updateRevisionAuthor(cache, changeSet, value);
                    }
                } else if (name.equals("svn:date")) {
                    try {
                        // The date is parsed as ISO 8601 in UTC into epoch milliseconds. An
                        // unparseable value is logged and skipped while the remaining properties
                        // are still applied.
                        long newDate = ISO8601DateHelper.parseAsUTC(value).getTime();
                        if (newDate != changeSet.getDate()) {
                            Logs.APP_LOG.debug("Updating svn:date for " + changeSet.getId());
                            changeSet.setDate(newDate);
                            updateRevisionDate(cache, changeSet, newDate);
                        }
                    } catch (ISO8601DateHelper.InvalidDateException e) {
                        Logs.APP_LOG.error("Unable to update date value: " + value, e);
                    }
                } else {
                    Logs.APP_LOG.debug("Updating " + name + " revprop for " + changeSet.getId());
                    updateRevisionProperty(cache, changeSet, name, value);
                    revPropSet.add(name);
                }
            }
        }
        // Persist the updated change set
        csDAO.store(changeSet);
    }

    /**
     * Parses the decimal string id back to a long, so a non-numeric id would throw
     * NumberFormatException.
     */
    private void updateRevisionProperty(SvnCache cache, SvnChangeSet changeSet, String name, String value) throws DbException {
        long csid = Long.parseLong(changeSet.getId());
        cache.updateRevisionProperty(csid, name, value);
    }

    /**
     * Visits every file revision of the change set and writes the new comment under its
     * revision-info key, keeping per-file copies in line with the change set.
     */
    private void updateRevisionComment(final SvnCache cache, SvnChangeSet changeSet, final String value) throws DbException {
        changeSet.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision revision) {
                cache.updateRevisionComment(revision.getRevInfoKey(), value);
            }
        });
    }

    /**
     * Visits each file revision of the change set to push the new author under its revision-info
     * key.
     */
    private void updateRevisionAuthor(final SvnCache cache, SvnChangeSet changeSet, final String value) throws DbException {
        changeSet.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision revision) {
                cache.updateRevisionAuthor(revision.getRevInfoKey(), value);
            }
        });
    }

    /**
     * Visits each file revision of the change set to push the new date in epoch milliseconds under
     * its revision-info key.
     */
    private void updateRevisionDate(final SvnCache cache, SvnChangeSet changeSet, final long date) throws DbException {
        changeSet.visitRevisions(new Visitor<FileRevision>() {
            public void visit(FileRevision revision) {
                cache.updateRevisionDate(revision.getRevInfoKey(), date);
            }
        });
    }

    /**
     * Only requests a stop from the two processors and does not wait for them. Both are created in
     * start, so this must not be called earlier.
     */
    public void stop() {
        diffProcessor.requestStop();
        creationProcessor.requestStop();
    }
}
