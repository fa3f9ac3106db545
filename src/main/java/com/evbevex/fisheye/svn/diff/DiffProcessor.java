package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.LineReader;
import com.evbevex.fisheye.io.ReaderLineReader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.svn.SvnAction;
import com.evbevex.fisheye.svn.SvnCache;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnMimeUtils;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.util.ChangePathUtil;
import com.evbevex.fisheye.util.CustomFileNameMap;
import com.evbevex.fisheye.util.LineCountingInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

/**
 * Turns one SvnLogMessage into a MessageInfo with a ChangeInfo per changed path. The listener,
 * parser and status fields are shared between calls, so calls must not overlap.
 */
public class DiffProcessor {
    // ---------------- instance fields ----------------
    private final RepositoryStatus statusReporter;
    private final SvnRepositoryInfo repositoryInfo;
    private final SvnThrottledClient client;
    private SvnDiffParser diffParser;
    private DiffListener listener;
    private String savedStatus;
    private String ourStatus;
    private File exportDir;
    private final DiffTextCache diffTextCache;
    private SvnCache revisionCache;
    private CustomFileNameMap mimeMap;

    public DiffProcessor(SvnRepositoryInfo repInfo, SvnThrottledClient client, RepositoryStatus status,
                         DiffTextCache diffTextCache, SvnCache cache) {
        this.repositoryInfo = repInfo;
        this.client = client;
        this.statusReporter = status;
        this.diffTextCache = diffTextCache;
        // One listener serves every message, hence its reset at the start of getRequiredInfo and
        // after each merge.
        this.listener = new DiffListener(diffTextCache, repositoryInfo.getPathMatcher());
        this.revisionCache = cache;
        this.diffParser = new SvnDiffParser(repInfo.getLocale());
        this.exportDir = new File(repInfo.getRepoTempDir(), "export");
        // The export directory is created up front; addNewFileChangeInfo writes content files
        // there when the diff cache is disabled.
        this.exportDir.mkdirs();
        this.mimeMap = repositoryInfo.getSvnConfig().getRootConfig().getRawMimeMap();
    }


    private void doDiff(String path, long startRev, long endRev, File diffFile,
                        boolean recurse) throws RepositoryClientException {
        Revision startRevision = new Revision.Number(startRev);
        Revision endRevision = new Revision.Number(endRev);
        // The end revision is passed ahead of the start revision as well as after it, so the URL
        // is resolved as it exists in endRev. For rev 42 this compares 41 with 42.
        client.diff(path, endRevision, startRevision, endRevision, diffFile.getAbsolutePath(),
                recurse, true, true, false);
    }

    private void setStatusMessage(String message) {
        // Resetting first means savedStatus records the message from before any of ours, not our
        // own previous message.
        resetStatusMessage();
        savedStatus = statusReporter.getMessage();
        ourStatus = message;
        statusReporter.setMessage(message);
    }

    private void resetStatusMessage() {
        if (ourStatus != null) {
              // only restore the saved message if nobody else changed the status since we set it
              String current = statusReporter.getMessage();
              // Restores only if the status still shows our message, so a message set meanwhile by
              // other code is not overwritten.
              if (current.equals(ourStatus)) {
                  statusReporter.setMessage(savedStatus);
              }
            ourStatus = null;
        }
    }

    /**
     * Process all paths corresponding to diff root paths - do in one large chunk.
     * <p/>
     * If any diff fails the call can be retried with a list of first level path components.
     *
     * @param diffRootSet   set of Paths to diff
     * @param requiredPaths a list of paths for which full changeinfo is required
     */
    private void processPathSet(MessageInfo messageInfo, Set<Path> diffRootSet, List<ChangePath> requiredPaths)
            throws RepositoryClientException, SvnDiffParsingException, IOException {
        if (statusReporter.isStopRequested()) {
            return;
        }
        long rev = messageInfo.getRevisionNumber();
        for (Path diffRootPath : diffRootSet) {
            setStatusMessage("Fetching combined diff for " + diffRootPath +
                    " in revision " + rev + " in " + repositoryInfo.getRepositoryDescriptor());
            ReaderLineReader reader = null;
            File diffFile = null;
            boolean retainDiff = false;
            try {
                diffFile = File.createTempFile("FESVNW_", "", repositoryInfo.getRepoTempDir());
                // For revision 1 this is 0.
                long startRev = rev - 1;
                messageInfo.getChangePath(diffRootPath);
                doDiff(repositoryInfo.getPathURL(diffRootPath, rev), startRev, rev, diffFile, true);
                FileInputStream fis = new FileInputStream(diffFile);
                InputStreamReader isr = new InputStreamReader(fis, repositoryInfo.getDefaultCharset());
                reader = new ReaderLineReader(LineReader.Mode.MODE_MIXED, new BufferedReader(isr));
                // Both contexts must be set before process so the parser resolves paths against
                // this root and revision.
                diffParser.setContextPath(diffRootPath);
                diffParser.setContext(diffFile, rev);
                diffParser.process(reader, listener);
            }
            catch (SvnDiffParsingException e) {
                Logs.APP_LOG.error("Unable to parse diff - retaining " + diffFile.getAbsolutePath());
                // The diff file is kept only when debug logging is on; otherwise the finally block
                // deletes it despite the message.
                retainDiff = Logs.APP_LOG.isDebugEnabled();
                throw e;
            }
            finally {
                IOHelper.close(reader);
                if (!retainDiff && diffFile != null) {
                    diffFile.delete();
                }
            }
            // drop the required paths that the diff has already produced change info for
            Iterator<ChangePath> i = requiredPaths.iterator();
            while (i.hasNext()) {
                ChangePath changePath = i.next();
                Path path = messageInfo.getLocalPath(changePath);
                if (listener.getChangeInfos().containsKey(path)) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Ensure that all added files with no explicit CI (ie no diff generated for them) has their isFileDiff property
     * correctly set
     *
     * @param excludedPaths
     */
    private void confirmNodeTypes(SvnLogMessage message, MessageInfo messageInfo, Set<ChangePath> excludedPaths) {
        Map<Path, ChangeInfo> changeInfos = messageInfo.getChangeInfos();
        ChangePath[] changePaths = message.getChangedPaths();
        if (changePaths != null) {

            // Only paths without a copy source and present in the repository at this revision are
            // considered.
            for (ChangePath changePath : changePaths) {
                // skip paths copied with history
                if (changePath.getCopySrcPath() == null && repositoryInfo.isPathInRepo(changePath.getPath(), message.getRevisionNumber())) {
                    Path physicalPath = messageInfo.getLocalPath(changePath);
                    ChangeInfo changeInfo = changeInfos.get(physicalPath);
                    // A change info already marked as a file diff is left alone.
                    if (changeInfo == null || !changeInfo.isFileDiff()) {

                        if (!SvnAction.isDeleteAction(changePath.getAction())) {
                            try {
                                if (changeInfo == null) {
                                    changeInfo = new ChangeInfo();
                                    // Excluded paths are marked as having no generated diff, so
                                    // they are not treated as diffed.
                                    if (excludedPaths.contains(changePath)) {
                                        changeInfo.setDiffGenerated(false);
                                    }
                                    ChangeInfo oldCi = changeInfos.put(physicalPath, changeInfo);
                                    if (oldCi != null && diffTextCache != null && !oldCi.equals(changeInfo)) {
                                        // new change info - delete cache files from old one, if they exist
                                        diffTextCache.deleteFile(oldCi.getTmpDiffAddedFile());
                                        diffTextCache.deleteFile(oldCi.getTmpDiffRemovedFile());
                                    }
                                }
                              // node kind 3 is unknown: ask for the path info instead; 1 is a file
                              if (changePath.getNodeKind() == 3) {
                                  Info2 info = messageInfo.getInfo(client, physicalPath);
                                  if (info != null) {
                                      changeInfo.setFileDiff(info.getKind() == 1);
                                  }
                              } else {
                                  changeInfo.setFileDiff(changePath.getNodeKind() == 1);
                              }
                            } catch (RepositoryClientException e) {
                                // path info unavailable - leave the change info as it is
                            }

                        }
                    }
                }
            }
        }

    }

    /**
     * Called when for any reason the combined diff could not be performed - do a number of single diffs instead.
     */
    private void processChangePaths(MessageInfo messageInfo, ChangesetPaths changesetPaths) throws RepositoryClientException, IOException, SvnDiffParsingException {
        // Nothing to diff; the caller's list stays empty.
        if (changesetPaths.combinedPaths.isEmpty()) {
            return;
        }
        File diffFile = null;
        try {
            // A single temp file is reused for every path and removed in the finally block,
            // including after a stop.
            diffFile = File.createTempFile("FESVNS_", "", repositoryInfo.getRepoTempDir());
            int count = 0;
            for (ChangePath changePath : changesetPaths.combinedPaths) {
                count++;
                // Checked per path. A stop returns early and leaves the remaining paths untouched.
                if (statusReporter.isStopRequested()) {
                    return;
                }
                setStatusMessage("Fetching info " + count + " of " + changesetPaths.combinedPaths.size()
                        + " for revision " + messageInfo.getRevisionNumber()
                        + "(" + changePath.getPath() + ")");
                processChangePath(messageInfo, changesetPaths.copiedFiles, diffFile, changePath, changesetPaths);
            }

        }
        finally {
            if (diffFile != null && diffFile.exists()) {
                diffFile.delete();
            }
        }
    }

    private void processChangePath(MessageInfo messageInfo, List<ChangePath> copiedPaths, File diffFile, ChangePath changePath, ChangesetPaths changesetPaths) throws RepositoryClientException, IOException, SvnDiffParsingException {

        Path physicalPath = messageInfo.getLocalPath(changePath);
        String url = repositoryInfo.getPathURL(physicalPath, messageInfo.getRevisionNumber());
        Revision.Number revNumber = new Revision.Number(messageInfo.getRevisionNumber());
        int nodeKind = changePath.getNodeKind();
        // 3 = unknown node kind, 1 = file
        if (nodeKind == 3) {
            Info2 info = messageInfo.getInfo(client, physicalPath);
            if (info != null) {
                nodeKind = info.getKind();
            }
        }
        // Files that were neither added nor copied get a real diff. Added or copied files have no
        // usable previous content, so their whole content is counted as added lines.
        if (nodeKind == 1) {
            if (!SvnAction.isAddAction(changePath.getAction()) && !copiedPaths.contains(changePath)) {
                processChangePathDiff(messageInfo, diffFile, physicalPath, url, changePath, changesetPaths);
            } else {
                addNewFileChangeInfo(messageInfo, physicalPath, changePath, changesetPaths);
            }
        } else {
          // Directories, and nodes whose kind stays unknown, only get their properties recorded.
          PropertyData[] props = client.properties(url, revNumber, revNumber);
          ChangeInfo changeInfo = new ChangeInfo();
          messageInfo.setChangeInfo(physicalPath, changeInfo, diffTextCache);
          setPropertyInfo(props, changeInfo);
        }
    }

    private void processChangePathDiff(MessageInfo messageInfo, File diffFile, Path physicalPath, String url, ChangePath changePath, ChangesetPaths changesetPaths) throws RepositoryClientException, SvnDiffParsingException, IOException {
        ReaderLineReader reader = null;
        try {
            boolean previousOk;
            try {
                // Only used as a probe for the path existing in the previous revision. Its failure
                // sends the path to the new-file handling instead of a diff.
                messageInfo.getInfo(client, physicalPath, messageInfo.getRevisionNumber() - 1);
                previousOk = true;
            }
            catch (RepositoryClientException e) {
                // going to assume it was just because it didn't exist in a previous revision
                previousOk = false;
            }
            if (previousOk) {
                ChangeInfo changeInfo = messageInfo.getChangeInfo(physicalPath);
                if (changeInfo == null) {
                    changeInfo = new ChangeInfo();
                    messageInfo.setChangeInfo(physicalPath, changeInfo, diffTextCache);
                }
                // The oversize and binary flags are recorded even when they then suppress the
                // diff.
                changeInfo.setOversize(changesetPaths.oversized.contains(changePath));
                changeInfo.setOversizeParent(changesetPaths.oversizedParent.contains(changePath));
                boolean binary = isBinary(changeInfo);
                changeInfo.setBinary(binary);

                // only generate diffs for paths in the index.
                if (!changeInfo.isBinary() && !(changeInfo.isOversize() || changeInfo.isParentOversize())) {
                    long rev = messageInfo.getRevisionNumber();
                    doDiff(url, rev - 1, rev, diffFile, false);
                    FileInputStream fis = new FileInputStream(diffFile);
                    InputStreamReader isr = new InputStreamReader(fis, repositoryInfo.getDefaultCharset());
                    reader = new ReaderLineReader(LineReader.Mode.MODE_MIXED, new BufferedReader(isr));
                    diffParser.setContext(diffFile, messageInfo.getRevisionNumber());
                    diffParser.setContextPath(physicalPath.getParent()); // must set base to load resources - render will set to actual path/
                    diffParser.process(reader, listener);
                    // The reader is closed before the delete so the shared diffFile can be removed
                    // and rewritten for the next path. If an exception occurs, the finally block
                    // closes it instead.
                    reader.close();
                    reader = null;
                    diffFile.delete();
                }
            } else {
                addNewFileChangeInfo(messageInfo, physicalPath, changePath, changesetPaths);
            }
        }
        finally {
            IOHelper.close(reader);
        }
    }

    private boolean isBinary(ChangeInfo changeInfo) {
      String mimeType = (String) changeInfo.getUpdatedProperties().get("svn:mime-type");
      return SvnMimeUtils.isBinaryMimeType(mimeMap, mimeType);
    }

    public MessageInfo processMessage(SvnLogMessage message) throws SvnDiffException {
        try {
            Logs.APP_LOG.debug("Processing message " + message.getRevisionNumber() + " in " + repositoryInfo.getRepositoryDescriptor());
            MessageInfo messageInfo = new MessageInfo(repositoryInfo, message);
            ChangesetPaths changesetPaths = new ChangesetPaths(message.getChangedPaths());
            if (!changesetPaths.isEmpty()) {
                // Must run before getRequiredInfo: the excluded and oversized sets it fills decide
                // whether a combined diff is tried and which change infos get oversize flags.
                getExcludedPaths(messageInfo, changesetPaths);
                examinePaths(messageInfo, changesetPaths);
                // Nothing needs a diff when no path was classified as a diff or copied file, so
                // the client is not contacted.
                if (changesetPaths.diffsRequired.size() + changesetPaths.copiedFiles.size() > 0) {
                    getRequiredInfo(messageInfo, changesetPaths);
                }

                if (!statusReporter.isStopRequested()) {
                    confirmNodeTypes(message, messageInfo, changesetPaths.excludedDiffs);
                }
            }

            resetStatusMessage();
            statusReporter.setEngineError("");
            return messageInfo;
        }
        catch (Exception e) {
            // Passed through unchanged so it is not wrapped a second time. Every other exception
            // is wrapped with the revision number.
            if (e instanceof SvnDiffException) {
                throw (SvnDiffException) e;
            }
            throw new SvnDiffException(message.getRevisionNumber(), e);
        }
    }

    private void getRequiredInfo(MessageInfo messageInfo, ChangesetPaths changesetPaths)
            throws RepositoryClientException, SvnDiffParsingException, IOException, SvnDiffException {

        // The listener is shared across revisions, so entries from an earlier message must not
        // leak into this one.
        listener.reset();
        listener.setChangeSetId(messageInfo.getRevisionNumber());
        // A fresh list: the entries are removed as change info is obtained for them.
        changesetPaths.combinedPaths = new ArrayList<ChangePath>(changesetPaths.diffsRequired);
        changesetPaths.combinedPaths.addAll(changesetPaths.copiedFiles);
        if (changesetPaths.combinedPaths.size() == 0) {
            return;
        }

        boolean isRootAdded = isRootAdded(messageInfo, changesetPaths.changePaths);
        boolean combinedDiffAtempted = false;
        // A recursive diff cannot skip excluded or oversized paths, and an added root has no
        // previous revision, so any of these forces per-path diffs instead.
        if (!isRootAdded && changesetPaths.excludedDiffs.isEmpty() && changesetPaths.oversized.isEmpty() && changesetPaths.oversizedParent.isEmpty()) {
            // make one complete diff for all required files
            combinedDiffAtempted = true;
            // doCombinedDiffs already retries once with first-level paths; only a failure of that
            // retry lands here. The paths still listed then go through single diffs.
            try {
                doCombinedDiffs(messageInfo, changesetPaths);
            }
            catch (RepositoryClientException e) {
                // fall back to single file diffs below
            }
        } else if (changesetPaths.combinedPaths.size() > 0) {
            Logs.APP_LOG.debug("Skipping combined diff due to presence of excluded files");
        }
        // then do one at a time
        if (changesetPaths.combinedPaths.size() != 0) {
            try {
                processChangePaths(messageInfo, changesetPaths);
                // Also reached when processChangePaths returned early on a stop request, so
                // unprocessed paths are dropped rather than reported as missing.
                changesetPaths.combinedPaths.clear();
            }
            catch (RepositoryClientException e) {
                // we're going to blow up shortly as they're still here, but at least this way we dump out info about
                // why they're still there.
                if (combinedDiffAtempted) {
                    Logs.APP_LOG.error("SVN Error diffing revision " + messageInfo.getRevisionNumber(), e);
                    throw e;
                }
                else {
                    Logs.APP_LOG.warn("Unable to process single diffs for " + messageInfo.getRevisionNumber(), e);
                }
            }
        }
        // if the root has been added then there MUST be no record of the files. However, still messy
        // if not everything gets diffed
        if (!isRootAdded && !combinedDiffAtempted && changesetPaths.combinedPaths.size() != 0) {
            // and finally try selected combined diffs
            doCombinedDiffs(messageInfo, changesetPaths);
        }
        // still here? something isn't right
        if (changesetPaths.combinedPaths.size() != 0) {
            Logs.APP_LOG.error("Not all required diffs fetched - missing diffs = " + changesetPaths.combinedPaths);
            deleteDiffCacheFiles();
            throw new SvnDiffException("Unable to get diffs for rev " + messageInfo.getRevisionNumber());
        }
        // On a stop the listener's change infos are not merged. The reset at the next call
        // discards them.
        if (!statusReporter.isStopRequested()) {
            addListenerChangeInfo(messageInfo);
        }
    }

    /**
     * When things are going wrong, this clears up from previous diff attempts.
     */
    private void deleteDiffCacheFiles() {
        for (ChangeInfo ci : listener.getChangeInfos().values()) {

            diffTextCache.deleteFile(ci.getTmpDiffAddedFile());
            diffTextCache.deleteFile(ci.getTmpDiffRemovedFile());

        }
    }

    private void doCombinedDiffs(MessageInfo messageInfo, ChangesetPaths changesetPaths)
            throws SvnDiffParsingException, RepositoryClientException, IOException {
        // make one complete diff for all required files
        Path diffRootPath = getDiffRootPath(messageInfo, changesetPaths);
        try {
            Set<Path> diffPaths = new HashSet<Path>();
            diffPaths.add(diffRootPath);
            // A stop request makes processPathSet return without diffing, and the list is still
            // cleared on the next line, so a stopped run counts as complete here.
            processPathSet(messageInfo, diffPaths, changesetPaths.combinedPaths);
            changesetPaths.combinedPaths.clear();
        }
        catch (RepositoryClientException e) {
            Logs.APP_LOG.debug("Unable to get combined diff for "
                    + diffRootPath + ":" + messageInfo.getRevisionNumber(), e);
            // failed with common root - retry with list of first components of paths
            Set<Path> firstLevelPaths = getFirstLevelPaths(messageInfo, changesetPaths.combinedPaths);
            processPathSet(messageInfo, firstLevelPaths, changesetPaths.combinedPaths);
        }
    }

    /**
     * As a last resort, get first level components under indexRoot, eg if indexRoot
     * is /trunk and the diff files are :
     * /trunk/www/string.rb
     * /trunk/www/html
     * then the single return path is /trunk/www
     */
    private Set<Path> getFirstLevelPaths(MessageInfo messageInfo, List<ChangePath> paths) {
        Set<Path> firstLevelPaths = new HashSet<Path>(paths.size());
        for (ChangePath changePath : paths) {
            Path path = messageInfo.getLocalPath(changePath);
            if (path.numComponents() > 0) {
                Path first = new Path(path.getComponent(0));
                firstLevelPaths.add(first);
            }
        }
        return firstLevelPaths;
    }

    /**
     * Find the common root of the paths to diff, as a local path.
     *
     * @param changesetPaths the paths for this diff
     * @return common root of the combined paths, or the root path if the common root itself was changed
     */
    private Path getDiffRootPath(MessageInfo messageInfo, ChangesetPaths changesetPaths) {
        Path rootPath;
        String commonRoot = ChangePathUtil.getCommonRoot(changesetPaths.combinedPaths);
        rootPath = repositoryInfo.getLocalPath(commonRoot, messageInfo.getRevisionNumber());
        // A changed common root is diffed from the repository root instead. For example, combined
        // paths a/x.c and a/y.c give root a; if a itself is added or copied in this revision, the
        // whole root is diffed.
        if (!rootPath.isRoot()) {
            ChangePath rootChange = messageInfo.getChangePath(rootPath);
            if (rootChange != null) {
                // if running the common root entails a copy then we've going to miss a file somewhere
                rootPath = new Path();
            }
        }
        return rootPath;
    }

    private void addListenerChangeInfo(MessageInfo messageInfo) {
        messageInfo.addChangeInfoMap(listener.getChangeInfos());
        // Cleared after the merge so the next revision starts empty.
        listener.reset();
    }

    /**
     * Examines the paths for folders under a tag folder where the tag root is itself
     * new - so we can exclude the log entry. Also check for files that are too big to index
     * and avoid an expensive diff on them.
     */
    private void getExcludedPaths(MessageInfo messageInfo, ChangesetPaths changesetPaths)
            throws RepositoryClientException, DbException {
        for (ChangePath changePath : changesetPaths.changePaths) {
            char action = changePath.getAction();
            Path localPath = messageInfo.getLocalPath(changePath);
            if (!repositoryInfo.isPathInRepo(localPath) && action != 'D') {
                // path not in the repository: leave it out of the index
                changesetPaths.addExcluded(changePath);
            }

            SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
            if (pathMatcher.isTag(localPath)) {
                Path tagRootPath = pathMatcher.getTagRoot(localPath);
                // Only the tag root itself is excluded; paths beneath it are not.
                if (tagRootPath.equals(localPath)) {
                    changesetPaths.addExcluded(changePath);
                }
            }
            // don't check blobsize if the path is excluded - saves some cycles hitting the
            // SVN server
            if (!changesetPaths.isExcluded(changePath) && action != 'D') {
                Info2 info = messageInfo.getInfo(client, localPath);
                // A path marked oversized is never also marked oversizedParent.
                if (!repositoryInfo.isOfIndexableSize(localPath, info.getReposSize(), String.valueOf(messageInfo.getRevisionNumber()))) {
                    changesetPaths.addOversized(changePath);
                } else {
                    if (isDiffParentOversized(localPath, info)) {
                        changesetPaths.addOversizedParent(changePath);
                    }
                }
            }
        }
    }

    private boolean isDiffParentOversized(Path localPath, Info2 info) throws DbException {
        // Check if the latest revision recorded for this path is oversized.
           return revisionCache.isLastestRevisionOversize(localPath);
    }

    private void examinePaths(MessageInfo messageInfo, ChangesetPaths changesetPaths) throws RepositoryClientException {
        /* Need to consider structures such as
  1. add directory as part of copy or new folder
  2. add structure where files exist in all subfolders
  3. add where there is one deep structure
  4. copied directory that is actually a tag - these shouldn't even be in changepaths
  5: deeped tree files with no folders in addition to add dir a above.
    */
        // get paths that are directories where there is a child path subordinate to
        // the parent, so we don't have to worry about processing directory adds.
        // This leaves out category 3 above.
        SvnLogicalPathMatcher matcher = repositoryInfo.getPathMatcher();
        List<ChangePath> addedDirs = new ArrayList<ChangePath>();
        for (ChangePath changePath : changesetPaths.changePaths) {
            Path localPath = messageInfo.getLocalPath(changePath);
            if (repositoryInfo.isPathInRepo(localPath)) {
                String containerId = matcher.getContainerId(localPath);
                long srcRev = changePath.getCopySrcRevision();
                if (changePath.getAction() == 'A' || changePath.getAction() == 'R') {
                    int nodeKind = changePath.getNodeKind();
                    // 3 = unknown node kind, 2 = directory, 1 = file
                    if (nodeKind == 3) {
                        Info2 pathInfo = messageInfo.getInfo(client, localPath);
                        if (pathInfo != null) {
                            nodeKind = pathInfo.getKind();
                        }
                    }
                    // rules a,b.
                    if (nodeKind == 2) {
                        // Plain adds, and copies whose source is not in the repository, are
                        // candidate new directories.
                        if (srcRev == -1 || !repositoryInfo.isPathInRepo(changePath.getCopySrcPath(), srcRev)) {
                            // rule case 5 (new structure is duplicated short-cut)
                            addedDirs.add(changePath); // may or may not be a real add dir.
                        }
                    } else if (nodeKind == 1) {
                        // got a copy with history - this is not going to be sucked up by a "copy of parent" path
                        if (srcRev != -1) {
                            // is it a tag
                            if (!containerId.startsWith("tag:")) {
                                changesetPaths.copiedFiles.add(changePath);
                            }
                        } else {
                            // category 1 - don't need to scan folders - guaranteed to have reported diff
                            changesetPaths.diffsRequired.add(changePath);
                        }
                    }
                } else if (changePath.getAction() != 'D') {
                    // In categories 2 and 4 above, if the folder is named differently in the copy then
                    // the copied files won't have a srcpath record thus may appear to be newly added (ie have a 'a' action)
                    // just because it's not copied doesn't mean we're going to get a diff for it.
                    boolean opOnAddedPath = false;
                    for (ChangePath path : changesetPaths.changePaths) {
                        // Any other change path related to this one by isSubPath with an action
                        // other than M marks it as possibly copied.
                        if (!path.equals(changePath) && ChangePathUtil.isSubPath(path.getPath(), changePath.getPath())) {
                            if (path.getAction() != 'M') {
                                opOnAddedPath = true;
                                break;
                            }
                        }
                    }
                    if (opOnAddedPath) {
                        // category 2 -  case "recurse dirs" above - may or may not be followed by diff
                        changesetPaths.copiedFiles.add(changePath);
                    } else {
                        changesetPaths.diffsRequired.add(changePath);
                    }
                }
            }
        }

        // Each pass takes the head entry. Entries for which isSubPath(addedDir, other) holds are
        // dropped, as with /trunk and /trunk/wew. If the relation holds the other way round, the
        // head is not a candidate. After a break, the remaining entries are examined in later
        // passes.
        while (!addedDirs.isEmpty()) {
            ChangePath addedDir = addedDirs.remove(0);
            boolean candidate = true;
            Iterator<ChangePath> i = addedDirs.iterator();
            while (i.hasNext()) {
                ChangePath changePath = i.next();
                if (ChangePathUtil.isSubPath(addedDir.getPath(), changePath.getPath())) {
                    // handle case where we get /trunk and /trunk/wew and we handle multiple ones
                    i.remove();
                } else {
                    if (ChangePathUtil.isSubPath(changePath.getPath(), addedDir.getPath())) {
                        candidate = false;
                        break;
                    }
                }
            }
            if (candidate && (addedDir.getCopySrcPath() == null || repositoryInfo.isPathInRepo(addedDir.getCopySrcPath(), addedDir.getCopySrcRevision()))) {
                changesetPaths.newDirs.add(addedDir);
            }
        }
    }

    private boolean isRootAdded(MessageInfo messageInfo, ChangePath[] changePaths) {

        for (ChangePath changePath : changePaths) {
            Path localPath = messageInfo.getLocalPath(changePath);
            if (localPath.isRoot()) {
                // Decided by the first root entry found; a replaced or modified root counts as not
                // added.
                return changePath.getAction() == 'A';
            }
        }
        return false;
    }

    private void setPropertyInfo(PropertyData[] properties, ChangeInfo changeInfo) {
        // Null means no properties and leaves the change info unchanged.
        if (properties != null) {
            for (PropertyData property : properties) {
                changeInfo.updateProperty(property.getName(), property.getValue());
            }
        }
    }

    private void addNewFileChangeInfo(MessageInfo messageInfo, Path physicalPath, ChangePath changePath,
                                      ChangesetPaths changesetPaths)
            throws RepositoryClientException, IOException {
        // An existing change info wins; nothing is fetched for the path.
        if (messageInfo.getChangeInfo(physicalPath) != null) {
            return;
        }
        String url = repositoryInfo.getPathURL(physicalPath, messageInfo.getRevisionNumber());
        File contentFile = null;
        FileInputStream fis = null;
        LineCountingInputStream lcis = null;
        try {
            if (diffTextCache.isEnabled()) {
                contentFile = diffTextCache.getNewTempFile();
            } else {
                contentFile = File.createTempFile("FESVNN_", "", exportDir);
            }
            Revision rev = new Revision.Number(messageInfo.getRevisionNumber());
            ChangeInfo changeInfo = new ChangeInfo();
            // The file is treated as a file diff with no generated diff until its lines have been
            // counted below.
            changeInfo.setTmpDiffAddedFile(contentFile);
            changeInfo.setFileDiff(true);
            changeInfo.setDiffGenerated(false);
            PropertyData[] properties = client.properties(url, rev, rev);
            setPropertyInfo(properties, changeInfo);
            boolean binary = isBinary(changeInfo);
            changeInfo.setBinary(binary);
            changeInfo.setOversize(changesetPaths.oversized.contains(changePath));
            changeInfo.setOversizeParent(changesetPaths.oversizedParent.contains(changePath));
            // Binary and oversized content is never exported; the change info is still recorded
            // with zero added lines.
            if (!binary && !changeInfo.isOversize() && !changeInfo.isParentOversize()) {
                Info2 info = messageInfo.getInfo(client, physicalPath);

                // only export content for files (node kind 1)
                if (info != null && info.getKind() == 1) {
                    // The export normalises line endings to LF, so the line count does not depend
                    // on how the file was committed.
                    client.doExport(url, contentFile.getAbsolutePath(),
                            rev, rev, true, true, false, "LF");
                    if (contentFile.exists()) {
                        // svn:special nodes, such as symlinks, are left uncounted and keep
                        // diffGenerated false.
                        if (!changeInfo.getUpdatedProperties().containsKey("svn:special")) {
                            fis = new FileInputStream(contentFile);
                            lcis = new LineCountingInputStream(new BufferedInputStream(fis));
                            lcis.readFully();
                            changeInfo.incAdded(lcis.getLineCount());
                            changeInfo.setFileDiff(true);
                            changeInfo.setDiffGenerated(true);
                        }
                    }
                } else {
                    Logs.APP_LOG.error("Not exporting content for " + url +
                            " in rev " + messageInfo.getRevisionNumber() + 
                            " as it is a directory.");
                    // Returns without recording a change info; the finally block still deletes the
                    // temp file when the cache is disabled.
                    return;
                }
            }
            setStatusMessage("Processing path " + physicalPath);
            messageInfo.setChangeInfo(physicalPath, changeInfo, diffTextCache);
        }
        finally {
            IOHelper.close(fis);
            IOHelper.close(lcis);
            // if diff cache enabled, these are stored in the cache db for later deletion
            // otherwise we can delete them directly here.
            if (!diffTextCache.isEnabled()) {
                IOHelper.deleteFile(contentFile);
            }
        }
    }

    private boolean isFileRevisionTooBigToIndex(MessageInfo messageInfo, Path physicalPath) throws RepositoryClientException {
        return !repositoryInfo.isOfIndexableSize(physicalPath,
                messageInfo.getInfo(client, physicalPath).getReposSize(), String.valueOf(messageInfo.getRevisionNumber()));
    }

    /**
     * Only cancels the client call in progress. Loops stop by polling
     * statusReporter.isStopRequested.
     */
    public void requestStop() {
        client.cancel();
    }

    /**
     * Holder class for paths that need to be processed in a revision.
     */
    private class ChangesetPaths {
        // paths excluded from diffing
        Set<ChangePath> excludedDiffs = new HashSet<ChangePath>();
        // paths too large to index
        Set<ChangePath> oversized = new HashSet<ChangePath>();
        // paths that are not oversize but have a parent that is oversize
        Set<ChangePath> oversizedParent = new HashSet<ChangePath>();
        // list of files that get diffs
        List<ChangePath> diffsRequired = new ArrayList<ChangePath>();
        /**
         * Added directories kept by examinePaths after dropping those related to another added
         * directory.
         */
        List<ChangePath> newDirs = new ArrayList<ChangePath>();
        // list of files that may or may not be added to one of the new folders
        List<ChangePath> copiedFiles = new ArrayList<ChangePath>();
        /**
         * May be null; isEmpty treats null and empty alike.
         */
        private ChangePath[] changePaths;
        // all paths needing change info: diffsRequired plus copiedFiles
        public ArrayList<ChangePath> combinedPaths;

        public ChangesetPaths(ChangePath[] changePaths) {
            this.changePaths = changePaths;
        }

        public boolean isEmpty() {
            return changePaths == null || changePaths.length == 0;
        }

        public void addExcluded(ChangePath changePath) {
            excludedDiffs.add(changePath);
        }

        public boolean isExcluded(ChangePath changePath) {
            return excludedDiffs.contains(changePath);
        }

        public void addOversized(ChangePath changePath) {
            oversized.add(changePath);
        }

        public void addOversizedParent(ChangePath changePath) {
            oversizedParent.add(changePath);
        }

        /**
         * True for a path in any of the excluded, oversized or oversizedParent sets.
         */
        public boolean isSkipped(ChangePath changePath) {
            return excludedDiffs.contains(changePath) || oversized.contains(changePath) || oversizedParent.contains(changePath);
        }
    }
}
