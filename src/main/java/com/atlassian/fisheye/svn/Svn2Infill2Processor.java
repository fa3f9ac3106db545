package com.atlassian.fisheye.svn;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.pipeline.ChangeSetEntry;
import com.atlassian.fisheye.pipeline.ChangeSetPipeline;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.DbTask;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSetIndexingState;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.LineCountState;
import com.evbevex.fisheye.svn.SvnAction;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnMimeUtils;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO.SvnRevisionSummary;
import com.evbevex.fisheye.svn.diff.ChangeInfo;
import com.evbevex.fisheye.svn.diff.DiffListener;
import com.evbevex.fisheye.svn.diff.SvnDiffParser;
import com.evbevex.fisheye.svn.diff.SvnDiffParsingException;
import com.evbevex.fisheye.svn.util.SvnPropertyUtil;
import com.evbevex.fisheye.svn.util.SvnURLDecoder;
import com.evbevex.fisheye.util.CustomFileNameMap;
import com.evbevex.fisheye.util.LineCountingInputStream;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.subversion.javahl.DiffSummary;
import org.apache.subversion.javahl.DiffSummary.DiffKind;
import org.apache.subversion.javahl.callback.DiffSummaryCallback;
import org.apache.subversion.javahl.callback.InfoCallback;
import org.apache.subversion.javahl.callback.ProplistCallback;
import org.apache.subversion.javahl.types.ChangePath.Action;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Info;
import org.apache.subversion.javahl.types.NodeKind;
import org.apache.subversion.javahl.types.Revision;

/**
 * Fills in the file revision details of changesets that are already indexed: svn info, diff
 * summaries, properties, copies, deletions and line counts. Progress is kept in the LAST_INFILL
 * scan property, and infilled changesets are handed to the changeset pipeline as id ranges.
 */
public class Svn2Infill2Processor
{
    private final Svn2RepositoryEngine engine;
    private final SvnRepositoryInfo repositoryInfo;

    /**
     * The repository info is read from the engine once, here, and reused for every changeset.
     */
    public Svn2Infill2Processor(Svn2RepositoryEngine engine)
    {
        this.engine = engine;
        repositoryInfo = engine.getRepositoryInfo();
    }

    /**
     * Works through changesets in batches of up to 1000 until none remain or timeLimitMillis
     * passes. timeLimitMillis is an absolute System.currentTimeMillis value, not a duration. Each
     * batch runs under one database write lock. The limit is only checked after a changeset
     * finishes, so at least one changeset of a non-empty batch is attempted even after the
     * deadline.
     */
    public void process(final long timeLimitMillis) throws RepositoryClientException, LicensePolicyException, IOException
    {
        final Svn2Cache cache = engine.getInternalRevisionCache();
        final SvnChangeSetDAO changeSetDAO = cache.getChangeSetDAO();

        long startRevision;

        // Resume just after the last infilled changeset; a repository with no infill progress
        // starts at the configured start revision. If the property exists but holds no value, the
        // default 0 makes this start at 1.
        if (cache.hasScanProperty(CommonProperties.LAST_INFILL.value))
        {
            startRevision = cache.getScanProperty(CommonProperties.LAST_INFILL.value, 0L) + 1L;
        }
        else
        {
            startRevision = repositoryInfo.getStartRev();
        }

        final ChangeSetPipeline pipeline = engine.getIndexingContext().getChangeSetPipeline();
        // These are changed from inside the anonymous DbTask, hence the atomic holders. They live
        // outside the loop so that one pipeline entry can span several batches. A start of -1
        // means no range is pending.
        final AtomicLong pipelineEntryStart = new AtomicLong(-1);
        final AtomicLong pipelineEntryEnd = new AtomicLong(-1);
        final AtomicLong pipelineTimestamp = new AtomicLong(-1);
        final AtomicInteger pipelineEntryCount = new AtomicInteger(0);

        do {
            // Fetches up to 1000 changeset ids from startRevision upwards. An empty result ends
            // the loop, because lastCsProcessed stays -1 and startRevision becomes 0.
            final Collection<Long> changesetIds = changeSetDAO.getSvnChangeSetIdsWithLimit(startRevision, 1000, false);
            // Stays -1 unless a changeset of this batch is infilled; changesets that cannot be
            // found do not move it.
            final AtomicLong lastCsProcessed = new AtomicLong(-1);
            try
            {
                if (!changesetIds.isEmpty())
                {
                    cache.withDbWriteLock(40, new DbTask<Void>()
                    {
                        public Void perform(_ItemSpace itemSpace)
                        {
                            try
                            {

                                for (long csid : changesetIds)
                                {
                                    // If this throws, LAST_INFILL is not written for this batch,
                                    // so the next run starts again from the same revision.
                                    engine.getStatus().throwOnStopRequested();
                                    engine.getStatus().setMessage("Expanding paths of changeset " + csid);
                                    SvnChangeSet changeset = (SvnChangeSet) changeSetDAO.getChangeSet(Long.toString(csid));
                                    // A changeset that cannot be loaded is logged and skipped
                                    // without advancing lastCsProcessed.
                                    if (changeset == null)
                                    {
                                        //For some reason we can't find this changeset
                                        Logs.APP_LOG.warn("Unable to find changeset " + csid + " for infill processing");
                                        continue;
                                    }
                                    Logs.APP_LOG.debug("Adding CSID for innfilling: " + csid);
                                    Svn2MessageContext context = Svn2Utils.recreateMessageContext(engine, changeset);
                                    // All database writes for this changeset go through the item
                                    // space of the write lock held by this task.
                                    context.setDb(itemSpace);

                                    infillChangeSet(context);
                                    // The state becomes INFILLED only after infillChangeSet
                                    // returns, so a changeset that fails part way keeps its
                                    // previous state.
                                    changeSetDAO.setIndexingState(Long.toString(csid), ChangeSetIndexingState.INFILLED);
                                    lastCsProcessed.set(csid);
                                    long currentStart = pipelineEntryStart.get();
                                    // The pending range widens to cover every infilled id, from
                                    // the lowest start to the highest end. submitPipelineEntries
                                    // resets only the start. The end keeps its last value and only
                                    // moves when a higher id arrives.
                                    if (currentStart == -1 || csid < currentStart)
                                    {
                                        pipelineEntryStart.set(csid);
                                    }

                                    if (csid > pipelineEntryEnd.get())
                                        pipelineEntryEnd.set(csid);

                                    // The entry carries the date of the most recently infilled
                                    // changeset, not the earliest one in the range.
                                    pipelineTimestamp.set(changeset.getDate());

                                    // Once getPipelineBatchSize() changesets have accumulated, the
                                    // range is submitted and counting restarts. For example, with
                                    // a batch size of 50, the 50th infilled changeset sends one
                                    // entry covering all 50, and the 51st opens a new range.
                                    if (pipelineEntryCount.incrementAndGet() >= engine.getPipelineBatchSize())
                                    {
                                        Logs.APP_LOG.debug("Submitting CSIDs: " + pipelineEntryStart.get() + " to " + pipelineEntryEnd.get());

                                        submitPipelineEntries(pipeline, pipelineEntryStart, pipelineEntryEnd, pipelineTimestamp);
                                        pipelineEntryCount.set(0);
                                    }

                                    // Breaking here leaves the rest of the batch uninfilled.
                                    // LAST_INFILL then points at this changeset, so the next call
                                    // resumes right after it.
                                    if (System.currentTimeMillis() > timeLimitMillis)
                                    {
                                        break;
                                    }
                                }

                                // Progress is recorded only when something was infilled, and it is
                                // written under the same write lock as the changesets themselves.
                                if (lastCsProcessed.get() != -1)
                                {
                                    cache.setScanProperty(CommonProperties.LAST_INFILL.value, lastCsProcessed.get());
                                }

                                return null;
                            } catch (RepositoryClientException e)
                            {
                                throw new RuntimeWrappedException(e);
                            } catch (LicensePolicyException e)
                            {
                                throw new RuntimeWrappedException(e);
                            } catch (IOException e)
                            {
                                throw new RuntimeWrappedException(e);
                            }
                        }
                    });
                }
            }
            catch (RuntimeWrappedException e)
            {
                // Restores the original checked exception so callers see the declared types; any
                // other cause is rethrown unchecked.
                e.rethrowCause(RepositoryClientException.class);
                e.rethrowCause(LicensePolicyException.class);
                e.rethrowCause(IOException.class);
                e.rethrowAsRuntime();
            }
            finally
            {
                // The status message is cleared whether the batch succeeded or failed.
                engine.getStatus().setMessage("");
            }
            // Continue after the last infilled id. When nothing was infilled this gives 0, which
            // ends the loop.
            startRevision = lastCsProcessed.get() + 1;
        } while (startRevision > 0 && System.currentTimeMillis() < timeLimitMillis);

        // Flushes the remaining range, which holds fewer than getPipelineBatchSize() changesets.
        // This includes any range left when the time limit cut processing short.
        if (pipelineEntryStart.get() != -1)
        {
            submitPipelineEntries(pipeline, pipelineEntryStart, pipelineEntryEnd, pipelineTimestamp);
        }
    }

    /**
     * Puts one ChangeSetEntry covering start..end into the pipeline and marks the range empty by
     * setting the start to -1. Neither the end nor the caller's counter is reset here.
     */
    private void submitPipelineEntries(ChangeSetPipeline pipeline, AtomicLong pipelineEntryStart, AtomicLong pipelineEntryEnd, AtomicLong pipelineTimestamp)
    {
        String start = Long.toString(pipelineEntryStart.get());
        String end = Long.toString(pipelineEntryEnd.get());
        Logs.APP_LOG.debug("Adding " + start + " - " + end + " to pipeline");

        pipeline.put(new ChangeSetEntry(engine.getName(), pipelineTimestamp.get(), start, end));
        pipelineEntryStart.set(-1);
    }

    /**
     * InfillChangeSet will obtain the svn info and diff data and update the Db appropriately.
     *
     * @param context context
     * @throws RepositoryClientException if there is an error during processing
     * @throws LicensePolicyException    if the license is breached
     * @throws IOException               if there is an io error
     */
    private void infillChangeSet(final Svn2MessageContext context) throws RepositoryClientException, LicensePolicyException, IOException
    {
        final SvnRevInfoDAO fileRevisionDAO = context.getEngine().getInternalRevisionCache().getFileRevisionDAO();

        SvnThrottledClient client = engine.getClientPool().allocateClient();
        try
        {
            // Info is gathered before the diff summary because both summary variants attach these
            // SvnPathInfo entries to the diff paths. The map is cleared straight after, because
            // later steps read the info through the summary.
            Map<Path, SvnPathInfo> infoMap = getInfo(context, client);
            Svn2ChangesetDiffSummary changesetDiffSummary = getDiffSummary(context, client, infoMap);
            //Free infoMap memory
            infoMap.clear();

            // Property changes are read before any revision is written. The property visitor,
            // processDiffPaths (for a removed svn:mime-type) and processChanges all use them.
            final Svn2PropertyChanges propertyChanges = getPropertyChanges(context, client, changesetDiffSummary.getPropertyChanges());
            final Map<Path, Map<String, String>> propertyChangeMap = propertyChanges.getPathProperties();

            //Directories whose existing records are not typed as directories need their file type updated
            Set<Path> dirsToUpdate = getDirsNeedingTypeUpdate(context, changesetDiffSummary);
            for (Path dir : dirsToUpdate)
            {
                context.updateFiletypeAsDir(dir);
            }

            // Carry over the binary and oversize flags of the previous revision of each path
            for (Path path : changesetDiffSummary.getAllPaths())
            {
                context.getStatus().throwOnStopRequested();
                // This runs before processDiffPaths, so the summary already holds the previous
                // revision's flags when the diff method for each path is chosen.
                SvnRevisionSummary previousRev = getPreviousRevision(context, fileRevisionDAO, path);
                if (previousRev != null)
                {
                    changesetDiffSummary.setParentBinaryOversize(path, previousRev.isOversize(), previousRev.isBinary());
                }
            }

            // Dead revisions of this changeset are collected during the single pass over its
            // revisions, then handled by processDeletedPaths.
            final List<Path> deletedPaths = new ArrayList<Path>();
            Visitor<SvnRevisionSummary> deletedPathVisitor = new Visitor<SvnRevisionSummary>()
            {
                public void visit(SvnRevisionSummary revision)
                {
                    deletedPaths.add(revision.getPath());
                }
            };

            Visitor<SvnRevisionSummary> propertyVisitor = new Visitor<SvnRevisionSummary>()
            {
                public void visit(SvnRevisionSummary revision)
                {
                    // Revisions whose properties did not change inherit those of the previous
                    // revision of the path. Added revisions without changed properties keep an
                    // empty map.
                    Map<String, String> properties = Collections.emptyMap();
                    Path path = revision.getPath();
                    if (propertyChanges.isPathPropertiesChanged(path))
                    {
                        properties = propertyChangeMap.get(path);
                    }
                    else if (!revision.isAdded())
                    {
                        SvnRevisionSummary previousRev = getPreviousRevision(context, fileRevisionDAO, path);
                        if (previousRev != null)
                        {
                            properties = previousRev.getProperties();
                        }
                    }
                    int revid = revision.getRevID();
                    fileRevisionDAO.storeSvnProperties(revid, properties);
                    // properties can be null when it came from a previous revision's summary. The
                    // binary flag is rewritten only when svn:mime-type is present; otherwise the
                    // stored flag stays.
                    if (properties != null && properties.containsKey("svn:mime-type"))
                    {
                        String mimeType = properties.get("svn:mime-type");
                        fileRevisionDAO.updateBinary(revid, SvnMimeUtils.isBinaryMimeType(context.getFileNameMap(), mimeType));
                    }
                }
            };

            visitAllRevisions(context, deletedPathVisitor, propertyVisitor);

            // Process copied paths
            if (changesetDiffSummary.hasCopiedPaths())
            {
                processCopiedPaths(context, changesetDiffSummary);
            }

            // Process deleted paths
            processDeletedPaths(context, deletedPaths, changesetDiffSummary);

            // The listener collects one ChangeInfo per path, from parsed diffs and from exported
            // new content; processChanges later reads them.
            DiffListener listener = new DiffListener(context.getDiffTextCache(), repositoryInfo.getPathMatcher());

            processDiffPaths(context, client, changesetDiffSummary, propertyChanges, listener);

            // Process changes
            if (changesetDiffSummary.hasDiffPaths())
            {
                processChanges(context, changesetDiffSummary, listener.getChangeInfos(), propertyChanges);
            }
        }
        finally
        {
            // The pooled client is returned even when infilling throws.
            context.getClientPool().returnClient(client);
        }
    }

    /**
     * Retrieves the diff summary of the changeset
     *
     * @param context  context
     * @param client   svn client
     * @param infoMap  info map
     * @return change set diff summary
     * @throws RepositoryClientException thrown if there are svn errors
     */
    private Svn2ChangesetDiffSummary getDiffSummary(Svn2MessageContext context, SvnThrottledClient client, Map<Path, SvnPathInfo> infoMap) throws RepositoryClientException
    {
        // Try to figure out if this is a branch
        SvnChangePath rootChange = context.getMostSpecificChange(Path.ROOT);
        Svn2ChangesetDiffSummary changesetDiffSummary;
        // If the root has some diff paths and it is an add - it may be a branch
        if (rootChange != null && SvnAction.isAddAction(rootChange.getAction()))
        {
            changesetDiffSummary = summarizeRootDiff(context, infoMap);
        }
        else
        {
            changesetDiffSummary = summarizeDiff(context, client, infoMap);
        }
        return changesetDiffSummary;
    }

    /**
     * Gives a summary of differences between the current version and the base version.
     *
     * @param context  context
     * @param client   default client
     * @param infoMap  info map
     * @return summary of changes
     * @throws RepositoryClientException When there are errors communicating with the repository
     */
    private Svn2ChangesetDiffSummary summarizeDiff(final Svn2MessageContext context, SvnThrottledClient client, final Map<Path, SvnPathInfo> infoMap) throws RepositoryClientException
    {
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        // Diffs the previous revision against this one over the whole repository root, using this
        // revision as peg. For example, revision 120 compares 119 with 120.
        Revision startRev = new Revision.Number(context.getRevision() - 1);
        Revision endRev = new Revision.Number(context.getRevision());

        String repositoryRoot = context.getRepositoryRoot();
        final Svn2ChangesetDiffSummary changesetDiffSummary = new Svn2ChangesetDiffSummary(context);
        client.diffSummarize(repositoryRoot, endRev, startRev, endRev, Depth.infinity, null, false, new DiffSummaryCallback()
        {
            public void onSummary(DiffSummary diffSummary)
            {
                context.getStatus().throwOnStopRequested();

                Path diffPath = new Path(diffSummary.getPath());
                SvnChangePath controllingChange = context.getMostSpecificChange(diffPath);
                // Paths with no controlling change are logged at debug level and dropped.
                if (controllingChange == null)
                {
                    Logs.APP_LOG.debug("Unable to find controlling change for : " + diffPath);
                    return;
                }

                // If the path isn't in the repository ignore the path
                if (!repositoryInfo.isPathInRepo(diffPath))
                {
                    // Excluded paths only set a flag on the summary; they are not recorded as diff
                    // paths.
                    changesetDiffSummary.setHasExcludedPaths(true);
                    return;
                }

                // If the path is a tag that was created from the same logical location as the source that it was copied from, an add is reported in the changeset, but no revisions have actually been made to it
                // In other words if it is a tag copied from the same source, do not report it as a modification.
                if (pathMatcher.isTag(diffPath) && controllingChange.getCopySrcPath() != null)
                {
                    Path controllingPath = repositoryInfo.getLocalPath(controllingChange.getPath(), context.getRevision());
                    Path controllingSrc = repositoryInfo.getLocalPath(controllingChange.getCopySrcPath(), controllingChange.getCopySrcRevision());
                    Path logicalDestPath = pathMatcher.getLogicalPath(controllingPath);
                    Path logicalSrcPath = pathMatcher.getLogicalPath(controllingSrc);
                    // If both the dest path and the copy source is in the same logical path AND the dest path is not the same as the added tag path then the tag won't have revisions caused from the change
                    if (logicalDestPath != null && logicalDestPath.equals(logicalSrcPath) && !controllingPath.equals(diffPath))
                    {
                        //Nothing to do here
                        return;
                    }
                }

                // If the diff summary says props are changed - add that Path to the property change list
                if (diffSummary.propsChanged())
                {
                    changesetDiffSummary.addPropertyChanged(diffPath, diffSummary.getDiffKind());
                }
                // If the diff is an add, add the Path to the property change list when it is the controlling path or not a copy from within the repository
                else if (diffSummary.getDiffKind().equals(DiffKind.added))
                {
                    Path controllingPath = repositoryInfo.getLocalPath(controllingChange.getPath(), context.getRevision());
                    boolean isInRepoCopy = false;
                    // Only look up the copy source if the change has one
                    if (controllingChange.getCopySrcPath() != null)
                    {
                        // The copy source counts as in-repo only when it lies inside the
                        // configured repository at this revision. Copies from outside are treated
                        // like plain adds.
                        isInRepoCopy = repositoryInfo.isPathInRepo(controllingChange.getCopySrcPath(), context.getRevision());
                    }
                    // The copy root itself always has its properties read. Copied children have
                    // theirs read only when the copy came from outside the repository; in-repo
                    // copies take properties from the source revision in processCopiedPath.
                    if (controllingPath.equals(diffPath) || !isInRepoCopy)
                    {
                        changesetDiffSummary.addPropertyChanged(diffPath, diffSummary.getDiffKind());
                    }
                }

                // Look up the path's info and add it to changesetDiffSummary
                SvnPathInfo info = infoMap.get(diffPath);
                changesetDiffSummary.addDiffPath(diffPath, controllingChange, diffSummary.getDiffKind(), diffSummary.getNodeKind(), info);
            }
        });
        return changesetDiffSummary;
    }

    /**
     * When a branch is added it does not diff from the current revision to the previous, but from the original
     * location in the parent to the current change. The paths and their kinds are therefore taken from the
     * svn info that was gathered for the added paths.
     *
     * @param context  context
     * @param infoMap  info map
     * @return summary of changes
     * @throws RepositoryClientException if a client error occurs
     */
    private Svn2ChangesetDiffSummary summarizeRootDiff(final Svn2MessageContext context, Map<Path, SvnPathInfo> infoMap) throws RepositoryClientException
    {
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        final Svn2ChangesetDiffSummary changesetDiffSummary = new Svn2ChangesetDiffSummary(context);

        // Only paths present in infoMap are summarized here, i.e. the paths getInfo returned for
        // non-copy adds and modifications.
        for (Map.Entry<Path, SvnPathInfo> entry : infoMap.entrySet())
        {
            Path path = entry.getKey();
            SvnChangePath changePath = context.getMostSpecificChange(path);
            SvnPathInfo info = entry.getValue();

            if (changePath == null)
            {
                Logs.APP_LOG.warn("Unable to find Change for : " + path + " - probable configuration error in svn root/path");
                continue;
            }

            // The diff kind comes from the change action and the node kind from the svn info.
            changesetDiffSummary.addDiffPath(path, changePath, Svn2Utils.getDiffKindFromAction(changePath.getAction()), info.getKind(), info);

            // Paths that are not tags go into the property change list
            if (!pathMatcher.isTag(path))
            {
                changesetDiffSummary.addPropertyChanged(path, DiffKind.added);
            }
        }
        return changesetDiffSummary;
    }

    /**
     * getInfo gets the info for the changed paths. Non-copy adds are looked up recursively, modifications
     * only for the path itself.
     *
     * @param context for the current operation
     * @param client  svn client for service calls
     * @return a map of paths to SvnPathInfo objects
     * @throws RepositoryClientException if there is an error reading Svn info
     */
    private Map<Path, SvnPathInfo> getInfo(final Svn2MessageContext context, SvnThrottledClient client) throws RepositoryClientException
    {
        final Map<Path, SvnPathInfo> infoMap = new HashMap<Path, SvnPathInfo>();
        // Copied adds, deletions and any other actions get no info here.
        for (SvnChangePath changePath : context.getChangePaths())
        {
            Action action = changePath.getAction();
            boolean isCopy = changePath.getCopySrcPath() != null;
            final Path localPath = repositoryInfo.getLocalPath(changePath.getPath(), context.getRevision());
            String pathURL = repositoryInfo.getPathURL(localPath, context.getRevision());
            Revision rev = new Revision.Number(context.getRevision());
            if (SvnAction.isAddAction(action) && !isCopy)
            {
                // Change paths that are part of another add are covered by that add
                if (context.isPartOfAdd(changePath))
                    continue;

                // Recursively find info on everything below the added path
                client.info(pathURL, rev, rev, Depth.infinity, new InfoCallback()
                {

                    public void singleInfo(Info info)
                    {
                        Path path = repositoryInfo.pathFromInfo(info, context.getRevision());
                        // Info entries above the configured root path are ignored.
                        if (!path.isAbove())
                        {
                            infoMap.put(path, SvnPathInfo.fromInfo(info));
                        }
                    }
                });
            }
            else if (action == Action.modify)
            {
                // Not interested in children of modified paths
                client.info(pathURL, rev, rev, Depth.empty, new InfoCallback()
                {
                    public void singleInfo(Info info)
                    {
                        Path path = repositoryInfo.pathFromInfo(info, context.getRevision());
                        // Unlike the add branch, this result is stored without the isAbove check.
                        infoMap.put(path, SvnPathInfo.fromInfo(info));
                    }
                });
            }
        }
        return infoMap;
    }

    /**
     * Process Copied paths.
     *
     * @param context context
     * @throws LicensePolicyException thrown if there is an error because the infinity license is breached
     * @throws RepositoryClientException if any client errors occur
     */
    private void processCopiedPaths(final Svn2MessageContext context, Svn2ChangesetDiffSummary changesetDiffSummary) throws LicensePolicyException, RepositoryClientException
    {
        final Svn2Cache cache = context.getEngine().getInternalRevisionCache();
        for (final Path copiedPath : changesetDiffSummary.getCopiedPaths())
        {
            context.getStatus().throwOnStopRequested();

            // If the path isn't part of the repository continue
            if (!repositoryInfo.isPathInRepo(copiedPath))
            {
                continue;
            }

            SvnChangePath controllingChangePath = changesetDiffSummary.getControllingChange(copiedPath);
            processCopiedPath(context, cache, controllingChangePath, copiedPath, changesetDiffSummary.isDir(copiedPath));
        }
    }

    /**
     * This will insert a file revision representing the same path in the same root, but with the source revision and path.
     *
     * @param context  current messgeContext
     * @param cache  repository cache
     * @param controllingChangePath  change that controls this work
     * @param diffPath   file that is being copied
     * @param isDir      is the file a directory
     * @throws LicensePolicyException if the license is breached
     * @throws RepositoryClientException if there is an svn error
     */
    private void processCopiedPath(Svn2MessageContext context, Svn2Cache cache, SvnChangePath controllingChangePath, Path diffPath, boolean isDir) throws LicensePolicyException, RepositoryClientException
    {
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        long srcRevision = controllingChangePath.getCopySrcRevision();

        Path srcRootPath = repositoryInfo.getLocalPath(controllingChangePath.getCopySrcPath(), srcRevision);
        Path destRootPath = repositoryInfo.getLocalPath(controllingChangePath.getPath(), context.getRevision());
        // Maps the copied path onto its source. For example, copying /trunk to /branches/b1 at
        // source revision 100 turns /branches/b1/src/A.java into relative path src/A.java and
        // source /trunk/src/A.java at revision 100.
        Path relativePath = diffPath.getRelativePath(destRootPath);
        Path srcPath = new Path(srcRootPath, relativePath);

        SvnRevInfoDAO fileRevisionDAO = cache.getFileRevisionDAO();

        boolean isCopy = false;
        boolean isMove = false;

        // Check to see if the src path is part of this repo
        boolean srcInRepo = repositoryInfo.isPathInRepo(srcPath);
        // A source outside the repository leaves both isCopy and isMove false; the path is still
        // recorded as an added revision.
        if (srcInRepo)
        {
            // Check to see if it is a move
            if (context.isPathMoved(controllingChangePath.getCopySrcPath()))
            {
                isMove = true;
            }
            else
            {
                isCopy = true;
            }
        }

        // A path inside a tag is only skipped when the srcPath has no revision at
        // the source revision and it comes from the same logical location.
        boolean isTag = pathMatcher.isTag(diffPath) && !pathMatcher.isTagRoot(diffPath);
        if (isTag)
        {
            // -1 means the source path has no revision at exactly srcRevision.
            int srcPathRevId = fileRevisionDAO.getPureRevId(srcPath, srcRevision);
            if (srcPathRevId != -1)
            {
                // The source path has a revision, so record the copy
                isTag = false;
            }
            else
            {
                Path destLogicalPath = pathMatcher.getLogicalPath(diffPath);
                Path srcLogicalPath = pathMatcher.getLogicalPath(srcPath);
                if (!destLogicalPath.equals(srcLogicalPath))
                {
                    isTag = false;
                }
            }
        }

        // Record the copied revision unless it was skipped as a tag
        if (!isTag)
        {
            // This is looked up first so that a revision already stored for this path and
            // changeset is updated rather than duplicated. That keeps a rerun from adding a second
            // row.
            int copiedRevId = fileRevisionDAO.getPureRevId(diffPath, context.getRevision());
            SvnRevInfo revision = context.createFileRevision(diffPath);
            revision.setAdded(true);
            revision.setCopy(isCopy);
            revision.setMove(isMove);
            revision.setCopySourcePath(srcPath);
            revision.setCopySourceRevision(srcRevision);
            // File type 2 marks a directory and 1 a file, as in processChanges.
            revision.setFileType(isDir ? 2 : 1);
            long srcCsid;
            SvnRevisionSummary svnRevisionSummary = null;

            if (srcInRepo)
            {
                // Latest change of the source path up to the copy source revision, or -1 when it
                // has none.
                srcCsid = fileRevisionDAO.getLatestPathChangeUpto(srcPath, srcRevision, false);

                if (srcCsid != -1)
                {
                    svnRevisionSummary = fileRevisionDAO.loadSummary(fileRevisionDAO.getRevId(srcPath, srcCsid));
                }

                if (svnRevisionSummary != null)
                {
                    // The copy inherits the source's properties and full line count, and every
                    // line counts as added. For example, a 200-line source gives lineCount 200 and
                    // linesAdded 200.
                    revision.setStringProperties(svnRevisionSummary.getProperties(), context.getFileNameMap());
                    revision.setLineCount(svnRevisionSummary.getLineCount());
                    revision.setLinesAdded(svnRevisionSummary.getLineCount());
                }
            }


            if (copiedRevId == -1)
            {
                context.insertFileRevision(revision);
            }
            else
            {
                context.updateRevision(copiedRevId, revision);
            }
        }

        // A tag root copied from inside the repository tags the revisions it copies
        if (srcInRepo && pathMatcher.isTagRoot(diffPath))
        {
            tagCopiedTree(context, fileRevisionDAO, pathMatcher.getTag(diffPath), diffPath, srcPath, srcRevision);
        }
    }

    /**
     * Tags the live revisions under srcRoot at srcRevision, recording each at its place under the
     * tag root, and tags the changeset they stand at (the nearest stored one at or before
     * srcRevision).
     */
    private void tagCopiedTree(final Svn2MessageContext context, final SvnRevInfoDAO fileRevisionDAO, final String tag, final Path tagRoot,
                               final Path srcRoot, long srcRevision)
    {
        fileRevisionDAO.visitDirectoryTree(srcRoot, srcRevision, new CommonRevInfoDAO.DirectoryTreeVisitor()
        {
            public void visit(long pathId, long csid) throws DbException
            {
                Path path = fileRevisionDAO.getPath(pathId);
                fileRevisionDAO.addTag(fileRevisionDAO.getRevId(path, csid), tag);
                fileRevisionDAO.storeTagRevision(tag, new Path(tagRoot, path.getRelativePath(srcRoot)), context.getRevision(), path, csid);
            }
        });
        SvnChangeSetDAO changeSetDAO = context.getEngine().getInternalRevisionCache().getChangeSetDAO();
        long csid = srcRevision;
        while (csid > 0 && !changeSetDAO.exists(Long.toString(csid)))
        {
            csid--;
        }
        if (csid > 0)
        {
            changeSetDAO.addTag(new Tag(tag, Long.toString(csid)));
        }
    }

    /**
     * Marks every path removed by this changeset as dead. A deleted directory is expanded through
     * its tree as it stood in the previous revision, so each path below it gets its own dead
     * revision.
     */
    private void processDeletedPaths(final Svn2MessageContext context, final List<Path> deletedPaths, Svn2ChangesetDiffSummary diffSummary) throws LicensePolicyException
    {
        Timer timer = new Timer("Processing deleted paths for " + context.getRevision());
        final Svn2Cache cache = context.getEngine().getInternalRevisionCache();
        final SvnRevInfoDAO fileRevisionDAO = cache.getFileRevisionDAO();

        final Set<Path> deletedInSummary = new HashSet<Path>();
        // A working copy of the summary's deleted paths. Entries are removed as the tree walk
        // reaches them, so no path is processed twice.
        Iterables.addAll(deletedInSummary, diffSummary.getDeletedPaths());
        try
        {
            //Attempt to remove the any deleted paths
            for (Path deletedPath : deletedPaths)
            {
                context.getStatus().throwOnStopRequested();
                //Note this visitor removes any paths that were visited from deletedInSummary
                fileRevisionDAO.visitDirectoryTree(deletedPath, context.getRevision() - 1L, new CommonRevInfoDAO.DirectoryTreeVisitor()
                {
                    public void visit(long pathId, long changesetid) throws DbException
                    {
                        Path deletedPath = fileRevisionDAO.getPath(pathId);
                        try
                        {
                            deletedInSummary.remove(deletedPath);
                            processDeletedPath(context, cache, deletedPath, changesetid);
                        }
                        catch (LicensePolicyException e)
                        {
                            throw new RuntimeWrappedException(e);
                        }
                    }
                });
            }

            //Process the deleted paths from the summary that were not visited above
            for (Path path : deletedInSummary)
            {
                context.getStatus().throwOnStopRequested();
                long csid = fileRevisionDAO.getLatestPathChangeUpto(path, context.getRevision() - 1, true);
                processDeletedPath(context, cache, path, csid);
            }
        }
        catch (RuntimeWrappedException e)
        {
            e.rethrowCause(LicensePolicyException.class);
            e.rethrowAsRuntime();
        }
        finally
        {
            timer.end();
        }
    }

    /**
     * Records a dead revision for deletedPath. Oversize, binary and file type are copied from the
     * revision at parentCsid when one exists.
     */
    private void processDeletedPath(Svn2MessageContext context, Svn2Cache cache, Path deletedPath, long parentCsid) throws LicensePolicyException
    {
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        final SvnRevInfoDAO fileRevisionDAO = cache.getFileRevisionDAO();

        // Logging deleted tags as tag removals
        if (pathMatcher.isTag(deletedPath))
        {
            Path logicalPath = pathMatcher.getLogicalPath(deletedPath);
            String tag = pathMatcher.getTag(deletedPath);
            fileRevisionDAO.addTagRemoval(deletedPath, logicalPath, tag, context.getRevision());
        }

        // Don't add a deleted marker for paths inside a tag
        if (!pathMatcher.isTagRoot(deletedPath) && pathMatcher.isTag(deletedPath))
        {
            return;
        }

        // Copy a few properties from the parentRev - primarily nature of the path (binary, oversize, type) - to the
        // deleted revision
        SvnRevisionSummary parentRevision = null;
        int parentRevId = fileRevisionDAO.getRevId(deletedPath, parentCsid);

        if (parentRevId == -1)
        {
            // No parent revision found - log it and carry on without the parent's properties
            Logs.APP_LOG.info("Unable to find " + deletedPath + "@" + parentCsid + " for deletion at " + context.getRevision());
        }
        else
        {
            parentRevision = fileRevisionDAO.loadSummary(parentRevId);
        }
        // If a revision already exists for this changeset, it is updated in place instead of being
        // inserted again.
        int deletedRevId = fileRevisionDAO.getPureRevId(deletedPath, context.getRevision());

        if (deletedRevId == -1)
        {
            SvnRevInfo revision = context.createFileRevision(deletedPath);
            revision.setDead(true);
            if (parentRevision != null)
            {
                revision.setOversize(parentRevision.isOversize());
                revision.setBinary(parentRevision.isBinary());
                revision.setFileType(parentRevision.getFileType());
            }
            context.insertFileRevision(revision);
        }
        else
        {
            fileRevisionDAO.updateDead(deletedRevId, true);
            if (parentRevision != null)
            {
                fileRevisionDAO.updateOversize(deletedRevId, parentRevision.isOversize());
                fileRevisionDAO.updateBinary(deletedRevId, parentRevision.isBinary());
                fileRevisionDAO.updateFileType(deletedRevId, parentRevision.getFileType());
            }
        }
    }

    /**
     * Changed properties can be either paths or directories. If doing a directory property retrieval it is necessary
     * to recursively obtain properties of all the directory children.
     *
     * @param context               context
     * @param client                svn client
     * @param propertyChangePaths   list of paths that have had properties modified or have modified children
     * @return a details of the path to properties mapping as well as a map of properties to be removed
     * @throws RepositoryClientException if there is an error reading properties from the repository
     */
    private Svn2PropertyChanges getPropertyChanges(Svn2MessageContext context, SvnThrottledClient client, final Map<Path, DiffKind> propertyChangePaths) throws RepositoryClientException
    {
        final Revision rev = new Revision.Number(context.getRevision());

        final Map<Path, Map<String, String>> pathProperties = new HashMap<Path, Map<String, String>>();
        final Map<Path, Set<String>> removedProperties = new HashMap<Path, Set<String>>();
        final Set<Path> addedRoots = new HashSet<Path>();
        for (Map.Entry<Path, DiffKind> entry : propertyChangePaths.entrySet())
        {
            context.getStatus().throwOnStopRequested();
            // Don't add properties that have already been added via a parent
            Path path = entry.getKey();
            // A path is skipped when its properties were already read. That covers paths stored
            // directly and paths inside the recursive read of an added root that equals or
            // contains them. Every added path climbs to its highest added ancestor, so meeting a
            // child before its parent yields the same root, and the parent is then skipped.
            boolean isAlreadyAdded = false;
            if (!pathProperties.containsKey(path))
            {
                for (Path addedRoot : addedRoots)
                {
                    if (addedRoot.equals(path) || addedRoot.isAncestor(path))
                    {
                        isAlreadyAdded = true;
                        break;
                    }
                }
            }
            else
            {
                isAlreadyAdded = true;
            }

            if (isAlreadyAdded)
                continue;

            DiffKind diffKind = entry.getValue();
            String pathURL = repositoryInfo.getPathURL(path, context.getRevision());
            // Added paths get their properties recursively from the highest added ancestor;
            // other paths get only their own properties.
            if (diffKind.equals(DiffKind.added))
            {
                /**
                 * Find the highest parent in the "changed" set where *all* the parents are also added
                 * in the changed set and get the properties recursively from that parent.
                 */
                Path basePath = getAddedEntryProperties(context, client, propertyChangePaths, path, pathProperties);
                // Remembering the root lets later paths below it skip the repository call.
                addedRoots.add(basePath);
            }
            else
            {
                //Retrieve properties from SVN
                Map<String, String> currentProperties = getPathPropertiesFromSvn(context, client, repositoryInfo.getDefaultCharset(), rev, path,
                        pathURL);
                // An empty current property set is not stored in pathProperties; removed keys are
                // still worked out below.
                if (!currentProperties.isEmpty())
                {
                    pathProperties.put(path, currentProperties);
                }

                if (!diffKind.equals(DiffKind.added))
                {
                    Map<String, String> oldProperties = getPathProperties(context, path);
                    if (oldProperties != null)
                    {
                        // Removed keys are the old keys minus the current ones. For example, old
                        // {svn:mime-type, svn:eol-style} and current {svn:eol-style} give
                        // {svn:mime-type}. Only a non-empty remainder is recorded.
                        oldProperties.keySet().removeAll(currentProperties.keySet());

                        if (!oldProperties.isEmpty())
                        {
                            removedProperties.put(path, oldProperties.keySet());
                        }
                    }

                }
            }
        }

        return new Svn2PropertyChanges(pathProperties, removedProperties);
    }

    /**
     * Climbs from path while each parent is also an added entry of propertyChangePaths. It then
     * reads the properties of that ancestor's whole subtree in one recursive call and returns the
     * ancestor. For example, with /a, /a/b and /a/b/c added and / modified, starting at /a/b/c
     * returns /a.
     */
    private Path getAddedEntryProperties(final Svn2MessageContext context,
                                         SvnThrottledClient client,
                                         Map<Path, DiffKind> propertyChangePaths,
                                         Path path,
                                         final Map<Path, Map<String, String>> pathProperties) throws RepositoryClientException
    {
        Path base = path;
        while (!base.isRoot())
        {
            Path parent = base.getParent();
            if (!propertyChangePaths.containsKey(parent))
            {
                //We need to break out of the loop here
                break;
            }
            else
            {
                DiffKind parentDiffKind = propertyChangePaths.get(parent);
                if (parentDiffKind == null || !parentDiffKind.equals(DiffKind.added))
                {
                    //If the parent of this path was not added, stop walking up
                    break;
                }
            }
            base = parent;
        }
        final Path basePath = base;
        final String baseURL = repositoryInfo.getPathURL(basePath, context.getRevision());
        Revision rev = new Revision.Number(context.getRevision());
        final Charset propCharset = repositoryInfo.getDefaultCharset();

        client.properties(baseURL, rev, rev, Depth.infinity, null, new ProplistCallback()
        {
            public void singlePath(String path, Map<String, byte[]> properties)
            {
                // Only URLs containing baseURL are kept. Whatever follows baseURL's length becomes
                // the path relative to basePath.
                if (path.indexOf(baseURL) != -1)
                {
                    String relativePath = path.substring(baseURL.length());
                    Path propPath = new Path(basePath, relativePath);
                    // Names and values are interned so that equal strings are shared across the
                    // many paths of a large added tree. Values are decoded with the repository's
                    // default charset.
                    Map<String, String> props = new HashMap<String, String>();
                    for (Map.Entry<String, byte[]> entry : properties.entrySet())
                    {
                        //Intern the property names and values
                        props.put(entry.getKey().intern(), new String(entry.getValue(), propCharset).intern());
                    }
                    pathProperties.put(propPath, props);
                }
            }
        });
        return basePath;
    }

    /**
     * Reads the non-recursive properties of one path. Results for any other path are logged and
     * ignored, so the map is empty when nothing matched.
     */
    private Map<String, String> getPathPropertiesFromSvn(final Svn2MessageContext context, SvnThrottledClient client, final Charset propCharset, Revision rev, final Path path, final String pathURL) throws RepositoryClientException
    {
        final Map<String, String> props = new HashMap<String, String>();
        client.properties(pathURL, rev, rev, Depth.empty, null, new ProplistCallback()
        {
            public void singlePath(String propsPathURL, Map properties)
            {
                boolean pathsEqual = pathURL.equals(propsPathURL);
                //If the URLs differ, compare the decoded local paths instead
                if(!pathsEqual)
                {
                    String repositoryRoot = repositoryInfo.getRepositoryRoot(context.getRevision());
                    //Drop a trailing '/' from the repository root when the returned URL has none
                    if(!propsPathURL.endsWith("/") && repositoryRoot.endsWith("/"))
                    {
                        // With the slash trimmed, the remainder keeps its leading '/'. A URL
                        // naming the root itself without a trailing slash also stays within range
                        // for the substring below.
                        repositoryRoot = repositoryRoot.substring(0,  repositoryRoot.length() - 1);
                    }
                    Path pathFromRoot = new Path(propsPathURL.substring(repositoryRoot.length()));
                    Path repoBase = new Path(repositoryInfo.getRepositoryBase(context.getRevision()));
                    Path localPath = pathFromRoot.getRelativePath(repoBase);
                    // URLs outside the repository base return without storing or logging anything.
                    if(localPath.isAbove())
                    {
                        return;
                    }
                    localPath = new Path(SvnURLDecoder.decode(localPath.getPath()));
                    pathsEqual = localPath.equals(path);
                }

                if (pathsEqual)
                {
                    for (Object key : properties.keySet())
                    {
                        Object value = properties.get(key);
                        // Values may arrive as String or byte[]; values of any other type are
                        // dropped.
                        if (value instanceof String)
                        {
                            props.put((String) key, (String) value);
                        }
                        else if (value instanceof byte[])
                        {
                            byte[] bytes = (byte[]) value;
                            //Decode with the repository's default charset
                            props.put((String) key, new String(bytes, propCharset));
                        }
                    }
                }
                else
                {
                    Logs.APP_LOG.error("Unexpected path received " + propsPathURL + " when getting properties for " + pathURL);
                }
            }
        });
        return props;
    }

    /**
     * Retrieves the path properties stored for the previous revision of the path.
     *
     * @param context  context
     * @param path     the path to check
     * @return the properties of the previous revision, or null if there is none
     * @throws RepositoryClientException if there are errors communicating with the repository
     */
    private Map<String, String> getPathProperties(Svn2MessageContext context, Path path) throws RepositoryClientException
    {
        SvnRevInfoDAO fileRevisionDAO = engine.getInternalRevisionCache().getFileRevisionDAO();
        SvnRevisionSummary previousRev = getPreviousRevision(context, fileRevisionDAO, path);
        if (previousRev != null)
        {
            return previousRev.getProperties();
        }
        return null;
    }

    /**
     * Gets the paths diffs from the repository if they are a modification. If they are an add it manually gets
     * the content and counts the lines.
     *
     * @param context                 context
     * @param client                  the svn client from which to check changes
     * @param changesetDiffSummary    an object containing information about changesets
     * @param propertyChanges         current property changes in svn
     * @param listener                the diff listener
     * @throws RepositoryClientException thrown if there is an error communicating with the repository
     * @throws IOException               thrown if there is an error performing IO operations
     * @throws DbException               thrown if there is a problem updating the Database
     */
    private void processDiffPaths(final Svn2MessageContext context, SvnThrottledClient client,
                                  Svn2ChangesetDiffSummary changesetDiffSummary,
                                  Svn2PropertyChanges propertyChanges,
                                  DiffListener listener)
            throws RepositoryClientException, IOException, DbException
    {
        Timer timer = new Timer("Processing diff paths for " + context.getRevision());
        SvnRepositoryInfo repositoryInfo = context.getRepositoryInfo();

        // Obtain diff for modifications
        File diffFile = null;
        try
        {
            // Generate a temporary file to store the diffs
            diffFile = File.createTempFile("FESVNW_", "", repositoryInfo.getRepoTempDir());

            // Set the start and end revisions
            Revision startRev = new Revision.Number(context.getRevision() - 1);
            Revision rev = new Revision.Number(context.getRevision());

            SvnChangeSetDAO changesetDAO = context.getEngine().getInternalRevisionCache().getChangeSetDAO();
            // -1 when no earlier changeset exists. There is then nothing to take a combined diff
            // against, so each path is diffed on its own.
            long previousCsid = changesetDAO.getPreviousCsid(context.getRevision());
            // If all the paths in the changeset have a known parent path, we can do a combined diff, otherwise
            // perform single file diffs.
            if (changesetDiffSummary.canDoCombinedDiff() && previousCsid != -1)
            {
                timer.mark("Processing combined diff");
                Path commonRoot = getCommonRoot(repositoryInfo, context.getRevision(), changesetDiffSummary.getDiffControllingChanges());
                // Climbs until no change of this changeset controls the root, or the root is
                // reached. The combined diff is therefore taken at a path that does not lie under
                // any changed path of this changeset.
                while (context.getMostSpecificChange(commonRoot) != null && !commonRoot.isRoot())
                {
                    commonRoot = commonRoot.getParent();
                }

                // The temp file is removed before each diff so the parser reads only that diff's
                // output.
                IOHelper.deleteFile(diffFile);
                String diffURL = repositoryInfo.getPathURL(commonRoot, context.getRevision());
                client.diff(diffURL, rev, startRev, rev, null, diffFile.getAbsolutePath(), Depth.infinity, null, true, false, false, false);

                // false: paths in the combined diff are relative to commonRoot itself.
                processDiff(context, diffFile, commonRoot, false, listener);
                //Add an empty change info for diff paths the combined diff did not cover
                Map<Path, ChangeInfo> changeInfos = listener.getChangeInfos();
                for (Path path : changesetDiffSummary.getDiffPaths())
                {
                    context.getStatus().throwOnStopRequested();
                    // Diff paths with no entry in the combined output get an empty ChangeInfo
                    // marked as generated.
                    if (!changeInfos.containsKey(path))
                    {
                        ChangeInfo changeInfo = new ChangeInfo();
                        changeInfo.setDiffGenerated(true);
                        changeInfos.put(path, changeInfo);
                    }
                }
                timer.mark("Combined diff done");
            }
            else
            {
                timer.mark("Processing file by file diff");
                // Loop through each diff path that is a file
                for (Path diffPath : changesetDiffSummary.getDiffPaths())
                {
                    context.getStatus().throwOnStopRequested();
                    // For directories we do not do diffs - just store the property changes
                    if (changesetDiffSummary.isDir(diffPath))
                    {
                        continue;
                    }

                    DiffKind diffKind = changesetDiffSummary.getDiffKind(diffPath);
                    SvnPathInfo info = changesetDiffSummary.getInfo(diffPath);

                    //Fetch the info if it is not known yet
                    if (info == null)
                    {
                        info = getSingleInfo(context, client, diffPath);
                        changesetDiffSummary.setInfo(diffPath, info);
                    }

                    // For an oversize diff, the whole file is exported instead. If the file itself
                    // is oversize, only the flag is recorded.
                    if (changesetDiffSummary.isDiffOversize(diffPath))
                    {
                        // Only add a new file diff if the file itself is not oversize
                        if (!changesetDiffSummary.isOversize(diffPath))
                        {
                            addNewFileChangeInfo(context, client, diffPath, listener, info);
                        }
                        else
                        {
                            ChangeInfo changeInfo = new ChangeInfo();
                            changeInfo.setOversize(changesetDiffSummary.isOversize(diffPath));
                            listener.getChangeInfos().put(diffPath, changeInfo);
                        }
                    }
                    // If the file is an add, take its content as the added content
                    else if (diffKind.equals(DiffKind.added))
                    {
                        // Only for the controlling path of the add
                        if (changesetDiffSummary.isControllingPath(diffPath))
                        {
                            //Export the file to determine its content
                            addNewFileChangeInfo(context, client, diffPath, listener, info);
                        }

                    }
                    else
                    {
                        // A per-file diff at Depth.empty, parsed relative to the path's parent
                        // (directPath true).
                        IOHelper.deleteFile(diffFile);
                        String diffURL = repositoryInfo.getPathURL(diffPath, context.getRevision());
                        client.diff(diffURL, rev, startRev, rev, null, diffFile.getAbsolutePath(), Depth.empty, null, true, false, false, false);
                        processDiff(context, diffFile, diffPath, true, listener);
                    }
                }
                timer.mark("File by File diff done - processing adds");
            }
            /*
            * If the svn:mime-type property has been removed from any paths we need to look at the contents and
            * determine if it needs storing because it is binary.
            */
            for (Map.Entry<Path, Set<String>> entry : propertyChanges.getRemovedProperties().entrySet())
            {
                context.getStatus().throwOnStopRequested();
                if (entry.getValue().contains("svn:mime-type"))
                {
                    Path path = entry.getKey();
                    // The info may be null here. Non-binary content is then not exported, and the
                    // path gets no ChangeInfo.
                    addNewFileChangeInfo(context, client, path, listener, changesetDiffSummary.getInfo(path));
                }
            }
        }
        finally
        {
            IOHelper.deleteFile(diffFile);
            timer.end();
        }
    }

    /**
     * Non-recursive info for one path at this revision; the last Info delivered wins. If none
     * arrives, fromInfo receives null.
     */
    private SvnPathInfo getSingleInfo(Svn2MessageContext context, SvnThrottledClient client, Path path) throws RepositoryClientException
    {
        Revision rev = new Revision.Number(context.getRevision());
        String pathURL = repositoryInfo.getPathURL(path, context.getRevision());
        final AtomicReference<Info> infoRef = new AtomicReference<Info>();

        client.info(pathURL, rev, rev, Depth.empty, new InfoCallback()
        {
            public void singleInfo(Info info)
            {
                infoRef.set(info);
            }
        });
        return SvnPathInfo.fromInfo(infoRef.get());
    }

    /**
     * Parses a unified diff file into ChangeInfos on the listener. The file is read with the
     * repository's default charset in mixed line-ending mode. directPath means the diff covered a
     * single path, whose headers are relative to its parent; otherwise they are relative to
     * diffRootPath.
     */
    private void processDiff(Svn2MessageContext context, File diffFile, Path diffRootPath, boolean directPath, DiffListener listener) throws DbException, IOException
    {
        SvnRepositoryInfo repositoryInfo = context.getRepositoryInfo();

        SvnDiffParser diffParser = new SvnDiffParser(repositoryInfo.getLocale(), context.getStatus());
        FileInputStream fis = null;
        ReaderLineReader reader = null;
        try
        {
            fis = new FileInputStream(diffFile);
            InputStreamReader isr = new InputStreamReader(fis, repositoryInfo.getDefaultCharset());
            reader = new ReaderLineReader(LineReader.Mode.MODE_MIXED, new BufferedReader(isr));
            // A diff of a single path is relative to the path's parent
            if (directPath)
            {
                diffParser.setContextPath(diffRootPath.getParent());
            }
            else
            {
                diffParser.setContextPath(diffRootPath);
            }
            diffParser.setContext(diffFile, context.getRevision());

            // Parse the diffs & store changes in the listener
            diffParser.process(reader, listener);
        }
        catch (SvnDiffParsingException e)
        {
            // Parse failures surface as DbException, one of this method's declared types.
            throw new DbException(e);
        }
        finally
        {
            IOHelper.close(fis);
            IOHelper.close(reader);
        }
    }

    /*
    * When an add is carried out either in a copied node or at an ancestor - we should obtain
    * diff information by looking at the contents of the node
    */

    private void addNewFileChangeInfo(final Svn2MessageContext context, SvnThrottledClient client, Path path, DiffListener listener, SvnPathInfo info)
            throws RepositoryClientException, IOException
    {
        DiffTextCache diffTextCache = context.getDiffTextCache();
        SvnRepositoryInfo repositoryInfo = context.getRepositoryInfo();
        // Create a temporary file to store the file content.
        File exportDir = new File(repositoryInfo.getRepoTempDir(), "export");
        // The export directory is created up front because createTempFile below needs it to exist
        // when the cache is disabled.
        exportDir.mkdirs();
        final String url = repositoryInfo.getPathURL(path, context.getRevision());

        File contentFile = null;
        FileInputStream fis = null;
        LineCountingInputStream lcis = null;
        try
        {
            if (diffTextCache.isEnabled())
            {
                // ask the diff text cache to allocate one for us
                contentFile = diffTextCache.getNewTempFile();
            }
            else
            {
                // else just make one in our own temp area
                contentFile = File.createTempFile("FESVNN_", "", exportDir);
            }

            Revision rev = new Revision.Number(context.getRevision());

            // Setup a new change info object with the new content file
            ChangeInfo changeInfo = new ChangeInfo();
            // The ChangeInfo points at the content file even when nothing is exported into it, as
            // for binary or oversize paths.
            changeInfo.setTmpDiffAddedFile(contentFile);
            changeInfo.setFileDiff(true);
            changeInfo.setDiffGenerated(false);

            // Ascertain if a file should be treated as a binary file based on its svn:mime-type
            // property and its file name
            final AtomicReference<String> mimeType = new AtomicReference<String>(null);
            final AtomicBoolean hasSvnSpecialProperty = new AtomicBoolean(false);
            client.properties(url, rev, rev, Depth.empty, null, new ProplistCallback()
            {
                public void singlePath(String path, Map<String, byte[]> properties)
                {
                    // Because of the else, svn:special is only noted when the path has no
                    // svn:mime-type.
                    if (properties.containsKey("svn:mime-type"))
                    {
                        mimeType.set(SvnPropertyUtil.getStringValue(properties.get("svn:mime-type")));
                    }
                    // If the path has the svn:special property, the repository will give us the contents of the symbolic
                    // link, but we know that we shouldn't display this as the file for which to display source
                    // code. So remove line counts and contents
                    else if (properties.containsKey("svn:special"))
                    {
                        hasSvnSpecialProperty.set(true);
                    }
                }
            });

            CustomFileNameMap fileNameMap = context.getFileNameMap();
            // mimeType is null when the path has no svn:mime-type; the file name can still mark
            // the path binary.
            boolean binary = SvnMimeUtils.isBinaryMimeType(fileNameMap, mimeType.get()) || fileNameMap.isBinaryType(path.getName(), true);
            changeInfo.setBinary(binary);
            //Binary content is neither exported nor checked for size here
            if (!binary)
            {
                if (info == null || info.getKind() != NodeKind.file)
                {
                    Logs.APP_LOG.error("Not exporting content for " + url + " in rev " + context.getRevision() + " as it is a directory.");
                    return;
                }
                else if (info.getReposSize() > repositoryInfo.getMaxIndexableSize())
                {
                    changeInfo.setOversize(true);
                }
                else
                {
                    // Content is exported with LF line endings, so line counting sees a single
                    // line-ending style.
                    client.doExport(url, contentFile.getAbsolutePath(), rev, rev, true, true, Depth.empty, "LF");
                    /**
                     * If the path has the svn:special property, the exported content is the target of a
                     * symbolic link and is not counted as lines of the file.
                     */
                    if (contentFile.exists() && !hasSvnSpecialProperty.get())
                    {
                        fis = new FileInputStream(contentFile);
                        lcis = new LineCountingInputStream(new BufferedInputStream(fis));
                        lcis.readFully();
                        // Every line of the file counts as added. For example, a 42-line file
                        // gives 42 added lines and one add hunk starting at line 1 and spanning 42
                        // lines.
                        changeInfo.incAdded(lcis.getLineCount());
                        changeInfo.setFileDiff(true);
                        changeInfo.addHunk(Hunk.createUnifiedAddHunk(1, 1, lcis.getLineCount()));
                    }
                }
            }
            // Binary and oversize results are registered too, with no hunks.
            listener.getChangeInfos().put(path, changeInfo);
        }
        finally
        {
            IOHelper.close(fis);
            IOHelper.close(lcis);

            // let go off reference to the contents file that we used - the DiffListener or others may own it now
            if (!diffTextCache.isEnabled())
            {
                IOHelper.deleteFile(contentFile);
            }
        }
    }


    /**
     * Folds the local paths of all changes with Path.getCommonRoot; returns null when changes is
     * empty.
     */
    private Path getCommonRoot(SvnRepositoryInfo repositoryInfo, long revision, Iterable<SvnChangePath> changes)
    {
        Path commonRoot = null;
        for (SvnChangePath change : changes)
        {
            Path path = repositoryInfo.getLocalPath(change.getPath(), revision);
            if (commonRoot == null)
            {
                commonRoot = path;
            }
            else
            {
                commonRoot = path.getCommonRoot(commonRoot);
            }
        }
        return commonRoot;
    }

    /**
     * Returns the directories of the summary whose stored revision for this changeset exists but
     * is not typed as a directory. Directories with no stored revision are left out.
     */
    private Set<Path> getDirsNeedingTypeUpdate(Svn2MessageContext context, Svn2ChangesetDiffSummary changesetDiffSummary)
    {
        Set<Path> dirs = new HashSet<Path>();
        Svn2Cache cache = context.getEngine().getInternalRevisionCache();
        for (Path dir : changesetDiffSummary.getDirPaths())
        {
            if (!dirs.contains(dir))
            {
                FileRevision revision = cache.getFileRevision(new RevInfoKey(dir, Long.toString(context.getRevision())));
                if (revision != null && !revision.isDir())
                {
                    dirs.add(dir);
                }
            }
        }

        return dirs;
    }

    /**
     * Loads the summary of every file revision in this changeset once. Dead revisions go to
     * deletedPathVisitor, and revisions with null or empty properties go to propertyVisitor; a
     * revision can go to both. The predicate is used only for these side effects and always
     * answers false.
     */
    private void visitAllRevisions(final Svn2MessageContext context,
                                   final Visitor<SvnRevisionSummary> deletedPathVisitor,
                                   final Visitor<SvnRevisionSummary> propertyVisitor) throws LicensePolicyException, RepositoryClientException
    {
        final Svn2Cache cache = context.getEngine().getInternalRevisionCache();
        final SvnRevInfoDAO fileRevisionDAO = cache.getFileRevisionDAO();

        cache.getCommonRevInfoDAO().searchChangeSetRevids(Long.toString(context.getRevision()), new Predicate<Integer>()
        {
            public boolean apply(Integer revid)
            {
                SvnRevisionSummary revisionSummary = fileRevisionDAO.loadSummary(revid);
                // Collect the dead revisions
                if (revisionSummary.isDead())
                {
                    deletedPathVisitor.visit(revisionSummary);
                }
                // Fill in properties for revisions that have none yet
                if (revisionSummary.getProperties() == null || revisionSummary.getProperties().isEmpty())
                {
                    propertyVisitor.visit(revisionSummary);
                }
                return false;
            }
        });
    }

    /**
     * Returns the latest change of path strictly before this revision, or null when there is none.
     */
    private SvnRevisionSummary getPreviousRevision(Svn2MessageContext context, SvnRevInfoDAO fileRevisionDAO, Path path)
    {
        long previousCsid = fileRevisionDAO.getLatestPathChangeUpto(path, context.getRevision() - 1L, false);
        if (previousCsid == -1)
        {
            return null;
        }
        return fileRevisionDAO.loadSummary(fileRevisionDAO.getRevId(path, previousCsid));
    }

    /**
     * Processes all the individual path changes and sets the property information and updates the changeinformation of the revisions
     *
     * @param context                 context
     * @param changesetDiffSummary    a changeset diff summary
     * @param changeInfos             the change infos that were generated
     * @param propertyChanges         the current property changes that have been reported by svn
     * @throws LicensePolicyException if the license is breached
     */
    private void processChanges(Svn2MessageContext context, Svn2ChangesetDiffSummary changesetDiffSummary, Map<Path, ChangeInfo> changeInfos, Svn2PropertyChanges propertyChanges)
            throws LicensePolicyException
    {
        final Svn2Cache cache = context.getEngine().getInternalRevisionCache();
        final SvnRevInfoDAO fileRevisionDAO = cache.getFileRevisionDAO();
        RepositoryStatus status = context.getStatus();

        Timer timer = new Timer("Processing diffs for " + context.getRevision());
        try
        {
            int count = 0;
            for (Path path : changesetDiffSummary.getDiffPaths())
            {
                context.getStatus().throwOnStopRequested();
                // Paths outside the configured repository are not stored.
                if (!repositoryInfo.isPathInRepo(path))
                {
                    continue;
                }

                // The status message is refreshed on every 128th path (the 1st, 129th, 257th and
                // so on) to limit updates.
                if (count++ % 128 == 0)
                {
                    status.setMessage("Processing change " + path);
                }
                ChangeInfo changeInfo = changeInfos.get(path);
                DiffKind diffKind = changesetDiffSummary.getDiffKind(path);
                // Create the revision if none exists yet for this path
                int revId = fileRevisionDAO.getPureRevId(path, context.getRevision());
                if (revId == -1)
                {
                    SvnRevInfo revision = context.createFileRevision(path);
                    if (changesetDiffSummary.isDir(path))
                    {
                        revision.setFileType(2);
                    }

                    Map<String, String> properties = propertyChanges.getPathProperties().get(path);
                    if (properties != null)
                    {
                        revision.setStringProperties(properties, context.getFileNameMap());
                    }

                    if (diffKind.equals(DiffKind.added))
                    {
                        revision.setAdded(true);
                    }
                    else if (diffKind.equals(DiffKind.deleted))
                    {
                        revision.setDead(true);
                    }
                    else
                    {
                        // Only added and deleted kinds are expected to lack a revision here. Any
                        // other kind is logged, and the revision is still inserted without the
                        // added or dead flag.
                        Logs.APP_LOG.error("Unexpected Diff Kind : " + path + "@" + context.getRevision());
                    }

                    revId = context.insertFileRevision(revision);
                }

                if (changeInfo != null)
                {
                    fileRevisionDAO.setHunks(revId, changeInfo.getHunks());

                    // For an add the whole content was counted, so the line count is the number of added lines;
                    // otherwise the diff is applied to the previous revision's count.
                    int total;
                    LineCountState newState;
                    // For example, an add of 42 lines stores total 42 with state FULL. A
                    // modification of +5/-3 of a 10-line file stores total 12, added 5 and
                    // removed 3; with no previous revision only the diff is known (state DIFF).
                    SvnRevisionSummary previousRev = diffKind.equals(DiffKind.added) ? null : getPreviousRevision(context, fileRevisionDAO, path);
                    if (diffKind.equals(DiffKind.added))
                    {
                        total = changeInfo.getNumAdded();
                        newState = LineCountState.FULL;
                    }
                    else if (previousRev != null)
                    {
                        total = previousRev.getLineCount() + changeInfo.getNumAdded() - changeInfo.getNumRemoved();
                        newState = LineCountState.FULL;
                    }
                    else
                    {
                        total = 0;
                        newState = LineCountState.DIFF;
                    }
                    fileRevisionDAO.updateOversize(revId, changeInfo.isOversize());
                    fileRevisionDAO.updateLineCount(revId, total, changeInfo.getNumAdded(), changeInfo.getNumRemoved(), newState);
                    fileRevisionDAO.updateDiffValid(revId, changeInfo.isDiffGenerated());
                    fileRevisionDAO.updateDiffFiles(revId, changeInfo.getTmpDiffAddedFile(), changeInfo.getTmpDiffRemovedFile());
                }
                else
                {
                    // Without a ChangeInfo, the revision stays as stored; no line, hunk or diff
                    // data is updated.
                    Logs.APP_LOG.debug("No change info for " + path + "@" + context.getRevision());
                }
            }
            status.setMessage("");
        }
        finally
        {
            timer.end();
        }
    }
}
