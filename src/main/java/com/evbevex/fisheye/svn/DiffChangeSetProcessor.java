/*
 * Turns Subversion log messages, one at a time, into stored per-path file revisions and a
 * changeset record, and can also seed the store from the repository tree at a start revision.
 * createChangeSet builds an SvnMessageContext in the context field and runs processFileRevisions,
 * which sends each change path's add, delete, modify or replace action to a process method. It
 * then runs processChangeSet, which stores the changeset with its branches and tag parents. Most
 * revisions pass through insertNewRevision, which rejects duplicates, supplies missing parent
 * directories and moves tag labels. The two DAOs must be set before use, and at most one throttled
 * client is on loan at a time, which requestStop can cancel.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.ChangesetProcessor;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.IndexingFeatures;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryIndexer;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnChangeSetDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.diff.ChangeInfo;
import com.evbevex.fisheye.svn.diff.MessageInfo;
import com.evbevex.fisheye.svn.util.ChangePathUtil;
import com.evbevex.fisheye.svn.util.SvnURLDecoder;
import com.evbevex.fisheye.util.CustomFileNameMap;
import com.evbevex.fisheye.util.DuplicatingOutputStream;
import com.evbevex.fisheye.util.LineCountingInputStream;
import com.evbevex.fisheye.util.LineCountingOutputStream;
import com.evbevex.fisheye.util.ObjectReference;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.fisheye.util.Timer;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.InfoCallback;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

/**
 * The context field is set at the start of createChangeSet and createInitialImport and cleared at
 * their normal end, so the private process methods only work inside one of those calls, and only
 * one such call may run at a time on an instance.
 */
public class DiffChangeSetProcessor {
    private final SvnRepositoryInfo repositoryInfo;
    private final SvnCache cache;
    /**
     * Used for progress messages and for stop requests, which the tree visitors check on every
     * visited path.
     */
    private final RepositoryStatus statusReporter;
    private final RepositoryIndexer repositoryIndexer;
    /**
     * Receives streamed file content and temp diff files for revisions. When it is enabled,
     * getFileLineCount keeps its exported content files here instead of deleting them.
     */
    private final DiffTextCache diffTextCache;
    /**
     * isStoreDiffs decides whether inserted revisions keep their diffs and whether
     * insertNewRevision passes them to the indexer.
     */
    private final IndexingFeatures features;


    /**
     * Run over each changeset just before csDAO.store. It is rebuilt on the same cache whenever a
     * new file revision DAO is set.
     */
    private ChangesetProcessor ancestryProcessor;
    /**
     * The client currently on loan from the cache, or null. allocateClient, returnClient and
     * requestStop are synchronized on this instance, so another thread can cancel the client while
     * a walk or query is running.
     */
    private SvnThrottledClient currentClient;

    /**
     * Neither DAO is passed to the constructor. Both must be set through their setters before
     * createChangeSet or createInitialImport, because every process method dereferences them.
     */
    private SvnRevInfoDAO fileRevDAO;
    private SvnChangeSetDAO csDAO;


    /**
     * When true, and no initial import is running, history that is missing from the store is
     * fetched from the server and written as real revisions. This covers deleted paths never seen
     * before, modifications without a previous revision, and parent directories. When false,
     * processModification falls back to later history and insertNewRevision logs a warning before
     * creating parents.
     */
    private boolean createAsRequired;

    /**
     * For performance reasons during import of the repository we don't want to check to see if
     * the parent directories of every file exist, because this slows us down - this will
     * cause invalid data to be entered into the DB
     */
    private boolean initialImportInProgress = false;

    /**
     * Per-message state: the revision number, author, date, change paths, which paths are done,
     * and the diff info for each path. It is non-null only while a message or the initial import
     * is being processed.
     */
    private SvnMessageContext context;
    /**
     * Passed to every setProperties call so that stored revisions can derive their file type from
     * the raw mime map of the root config.
     */
    private CustomFileNameMap mimeMap;

    /**
     * Reads the mime map once, from the root config of the repository, and builds the ancestry
     * processor. The DAOs and the createAsRequired flag come later through the setters.
     */
    public DiffChangeSetProcessor(SvnRepositoryInfo repInfo,
                                  SvnCache svnCache,
                                  RepositoryStatus status,
                                  DiffTextCache diffTextCache,
                                  RepositoryIndexer repositoryIndexer,
                                  IndexingFeatures features) {
        repositoryInfo = repInfo;
        cache = svnCache;
        statusReporter = status;
        this.diffTextCache = diffTextCache;
        this.repositoryIndexer = repositoryIndexer;
        this.features = features;
        mimeMap = repositoryInfo.getSvnConfig().getRootConfig().getRawMimeMap();
        ancestryProcessor = new SvnChangeSetAncestryProcessor(cache);
    }

    /**
     * Besides storing the DAO, this replaces the ancestry processor with a fresh one built on the
     * same cache.
     */
    public void setFileRevDAO(SvnRevInfoDAO fileRevDAO) {
        this.fileRevDAO = fileRevDAO;
        ancestryProcessor = new SvnChangeSetAncestryProcessor(cache);
    }

    public void setChangeSetDAO(SvnChangeSetDAO csDAO) {
        this.csDAO = csDAO;
    }

    public void setCreateAsRequired(boolean createAsRequired) {
        this.createAsRequired = createAsRequired;
    }

    /**
     * A replacement is handled as an addition with action 'R' at the path, followed by dead
     * revisions for everything that used to lie beneath it. The skip set holds the replaced path,
     * and subPathsOnly is true. Together they stop the revision just added from being marked dead.
     * The skip set also stops processDeletion from fetching the path from the server when nothing
     * was found beneath it.
     */
    private void processReplacement(final Path destPhysicalPath) throws DbException, LicensePolicyException {
        // a replacement is a deletion followed by an addition
        // however the source and destination paths will match
        processAddition(destPhysicalPath, 'R');
        Set<Path> skipPaths = new HashSet<Path>();
        skipPaths.add(destPhysicalPath);
        processDeletion(destPhysicalPath, true, skipPaths);
    }

    /**
     * Walks the stored tree as it was at the previous revision and writes a dead revision for each
     * path found. Each dead revision gets a DIRECT link to that path's last revision, when that
     * revision can be found. subPathsOnly leaves the root path itself alive, and paths in
     * skipPaths are passed over entirely. A null skip set means nothing is spared.
     */
    private void processDeletion(final Path physicalPath, final boolean subPathsOnly, final Set<Path> skipPaths) throws DbException, LicensePolicyException {
        // Deletes inside a copied tree are ignored, because the copy processing has already
        // written the final content of that tree for this revision.
        if (context.getContainingCopy(physicalPath) != null) {
            // this deletion is beneath a copy - and our fake check-in contains the content already,
            // so we don't want to process the delete
            return;
        }
        // Single-element array, because the anonymous visitor cannot assign a captured local. It
        // counts the dead revisions that were actually written, so that the step after the walk
        // can tell whether the store knew the path at all.
        final int[] size = new int[1];
        try {
            fileRevDAO.visitDirectoryTree(physicalPath, context.getRevision() - 1, new CommonRevInfoDAO.DirectoryTreeVisitor() {
                @Override
                public void visit(long subPathId, long subPathLastChangeSetId) throws DbException {
                    // Throwing a DbException here is the only way to break out of
                    // visitDirectoryTree, and it aborts the whole message.
                    if (statusReporter.isStopRequested()) {
                        throw new DbException("Repository has been stopped");
                    }
                    Path subPath = fileRevDAO.getPath(subPathId);
                    if ((skipPaths != null) && (skipPaths.contains(subPath))) {
                        return;
                    }
                    if (subPathsOnly && subPath.equals(physicalPath)) {
                        return;
                    }
                    // Another change path in this message is closer to subPath and handles it, for
                    // example a re-added file beneath a deleted directory.
                    if (!context.isCurrentMostSpecific(subPath)) {
                        //ignore this delete - it has a more specific change along with it
                        return;
                    }

                    size[0]++;

                    SvnRevInfo revision = createFileRevision(subPath);

                    revision.setDead(true);

                    // -1 means no stored revision exists for the path at its last changeset. In
                    // that case no ancestor link is made, and the file type stays at the default
                    // of 1.
                    int ancestorRevId = fileRevDAO.getRevId(subPath, subPathLastChangeSetId);
                    String pathContainer = repositoryInfo.getPathMatcher().getContainerId(subPath);
                    AncestorLink ancestor = null;
                    // Container ids start with a kind prefix. Paths inside a tag usually have no
                    // stored revisions of their own, only tag labels on revisions elsewhere.
                    boolean tagPath = pathContainer.startsWith("tag:");
                    if (ancestorRevId != -1) {
                        ancestor = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{ancestorRevId});
                        revision.setFileType(fileRevDAO.getFileType(ancestorRevId));
                        boolean isOversize = fileRevDAO.isOversize(ancestorRevId);
                        Map<String, String> ancestorProperties = fileRevDAO.loadSvnProperties(ancestorRevId);
                        setRevisionProperties(revision, null, ancestorProperties);
                        // An oversize ancestor has no line count, so its delete removes zero
                        // lines. For a normal file, line count 0, added 0 and removed equal to the
                        // ancestor count are set. For example, a 120-line file gives 0/0/120.
                        if (isOversize) {
                            setRevisionLineInfo(revision, 0, 0, 0, null, null);
                            revision.setOversize(true);
                        } else {
                            setRevisionLineInfo(revision, 0, 0, fileRevDAO.getLineCount(ancestorRevId), null, null);
                        }
                    } else
                    // if we have a tag then we haven't had a revision stored before - we simulate it by
                    // copying it from its source tag - this is done in processCopyAdd
                    if (!tagPath) {
                        Logs.APP_LOG.error("Unable to find ancestor of " + subPath + "@" + subPathLastChangeSetId + " for delete operation");
                    }

                    statusReporter.setMessage("Creating changeset " + context.getRevision() + " - processing delete at " + subPath);
                    // For tag paths, the tagged revision is found by logical path and tag name
                    // rather than by physical path. This also lets a delete inside a tag inherit a
                    // file type and line count when the physical path has no stored revision.
                    if (tagPath) {
                        boolean tagRoot = repositoryInfo.getPathMatcher().isTagRoot(subPath);
                        Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(subPath);
                        String tag = repositoryInfo.getPathMatcher().getTag(subPath);
                        int taggedRevid = fileRevDAO.getTaggedPathRevid(logicalPath, tag, context.getRevision());
                        // A dead revision is written only for the tag root or for a path that
                        // really exists in the store. Virtual paths inside a tag only lose their
                        // tag label, below.
                        if (tagRoot || !fileRevDAO.isVirtualPath(subPath, subPathLastChangeSetId)) {
                            if (ancestorRevId == -1 && taggedRevid != -1) {
                                revision.setFileType(fileRevDAO.getFileType(taggedRevid));
                                setRevisionLineInfo(revision, 0, 0, fileRevDAO.getLineCount(taggedRevid), null, null);
                                ancestorRevId = taggedRevid;
                                ancestor = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{ancestorRevId});
                            }
                            revision.createDeletedHunk();
                            // The visitor may only throw DbException, so license errors are
                            // wrapped here and turned back into the checked exception after the
                            // walk.
                            try {
                                insertNewRevision(revision, ancestor);
                            } catch (LicensePolicyException e) {
                                throw new RuntimeWrappedException(e);
                            }
                        }
                        // The tag label is removed from the tagged revision whether or not a dead
                        // revision was written.
                        if (taggedRevid != -1) {
                            fileRevDAO.removeTag(taggedRevid, tag);
                        }
                    } else {
                        revision.createDeletedHunk();
                        try {
                            insertNewRevision(revision, ancestor);
                        } catch (LicensePolicyException e) {
                            throw new RuntimeWrappedException(e);
                        }
                    }
                }
            });
        } catch (RuntimeWrappedException e) {
            throw e.getCauseAs(LicensePolicyException.class);
        }
        //check to see if we created anything
        if (createAsRequired && !initialImportInProgress) {
            if (size[0] == 0) {
                if (skipPaths == null || !skipPaths.contains(physicalPath)) {
                    createPathForDeletion(physicalPath);
                }
            }
        }
    }

    /**
     * Used when a deleted path was never stored. It asks the server what the path was at the
     * previous revision and writes dead revisions with no ancestor. For a directory, it first
     * writes one for every entry in the recursive listing, and then one for the path itself. A
     * null info from the server ends the method without writing anything.
     */
    private void createPathForDeletion(Path physicalPath) throws DbException, LicensePolicyException {
        SvnThrottledClient client = allocateClient();
        long previous = context.getRevision() - 1;
        Revision prevRev = new Revision.Number(previous);
        try {
            // The URL and the listing both use the previous revision, because the path no longer
            // exists in the current one.
            String url = repositoryInfo.getPathURL(physicalPath, previous);
            Info2 info = context.getMessageInfo().getInfo(client, physicalPath, previous);
            if (info == null) return;        // something is rather fouled here.
            // file type 1 is a file, 2 is a directory
            int fileType = 1;
            if (info.getKind() == 2) {
                fileType = 2;
                // need to create deletions for each sub-dir too
                DirEntry[] subTree = client.list(url, prevRev, prevRev, true);
                for (DirEntry dirEntry : subTree) {
                    Path subPath = new Path(physicalPath, dirEntry.getPath());
                    statusReporter.setMessage("Creating changeset " + context.getRevision() + " - processing delete at " + subPath);
                    SvnRevInfo subRev = createFileRevision(subPath);
                    // Node kind 2 is a directory, so it maps to file type 2. Every other kind
                    // becomes a file.
                    subRev.setFileType((dirEntry.getNodeKind() == 2) ? 2 : 1);
                    subRev.setDead(true);
                    subRev.createDeletedHunk();
                    insertNewRevision(subRev, null);
                }
            }
            SvnRevInfo revision = createFileRevision(physicalPath);
            revision.setFileType(fileType);
            revision.setDead(true);
            revision.createDeletedHunk();
            statusReporter.setMessage("Creating changeset " + context.getRevision() + " - processing delete at " + physicalPath);
            insertNewRevision(revision, null);
        } catch (RepositoryClientException e) {
            throw new DbException(e);
        } finally {
            // The client is handed back even when an insert fails, so the next allocateClient does
            // not hit the one-client-at-a-time check.
            returnClient(client);
        }
    }

    /**
     * Only one client may be out at a time. A second call before returnClient throws
     * IllegalStateException, so any code path that calls this must not already hold a client.
     * Keeping it in currentClient lets requestStop cancel it.
     */
    private synchronized SvnThrottledClient allocateClient() throws DbException {
        if (currentClient != null)
            throw new IllegalStateException("Attempting to allocate a client when one in use");
        currentClient = cache.allocateClient();
        return currentClient;
    }

    /**
     * The client goes back to the cache before the identity check. Returning a client other than
     * the current one therefore still reaches the cache, but then throws and leaves currentClient
     * set.
     */
    private synchronized void returnClient(SvnThrottledClient client) {
        cache.returnClient(client);
        if (currentClient != client)
            throw new IllegalStateException("Attempting to return a client which is not the current client");
        currentClient = null;
    }

    private Path getTagRoot(Path path) {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        return pathMatcher.getTagRoot(path);
    }

    /**
     * A path counts as trunk-like when its container id starts with neither "branch:" nor "tag:".
     * For example, a "branch:" id marks the path as not trunk-like, while ids of any other kind
     * mark it trunk-like. The effective branch and the logical path also come from the path
     * matcher.
     */
    private void setPathInfo(SvnRevInfo revision) {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        String containerId = pathMatcher.getContainerId(revision.getPath());
        boolean isTrunkLike = !containerId.startsWith("branch:") && !containerId.startsWith("tag:");
        revision.addBranch(repositoryInfo.getPathMatcher().getEffectiveBranch(revision.getPath()));
        revision.setTrunkLike(isTrunkLike);
        revision.setLogicalPath(pathMatcher.getLogicalPath(revision.getPath()));
    }

    /**
     * Get everything in message loaded into the database.
     * When this is finished the DAO's will have all new data loaded into them
     *
     * @param message: The message to create the change set and all file versions from
     * @param messageInfo: Diff information for this message
     * @throws DbException in case of error
     */
    public void createChangeSet(SvnLogMessage message, MessageInfo messageInfo) throws DbException, LicensePolicyException {
        Timer timer = new Timer("Creating Changeset " + message.getRevisionNumber());
        context = new SvnMessageContext(repositoryInfo, message, messageInfo);
        Set<String> branches = new HashSet<String>();
        Set<Path> tagRoots = new HashSet<Path>();
        // File revisions must be stored first, because processChangeSet decides whether to write a
        // changeset at all by looking for stored revisions under this revision number. The two
        // sets are filled as a side effect of that first step.
        processFileRevisions(branches, tagRoots);
        processChangeSet(branches, tagRoots);
        context = null;
        timer.end();
    }

    /**
     * True only when at least one file revision was stored under this revision number. A message
     * that only touched unwatched paths, or whose paths were all skipped, gets no changeset row.
     * Null and empty lists are treated the same.
     */
    protected boolean shouldProcessChangeSet() throws DbException {
        String csid = Long.toString(context.getRevision());
        IntList revids = fileRevDAO.getChangeSetRevids(csid);
        return ! (revids == null || revids.isEmpty());
    }

    /**
     * Builds and stores the changeset, resolves the parent changeset of each touched tag, moves
     * tag names to those parents, and records each touched branch with this changeset id.
     */
    private void processChangeSet(Set<String> branches, Set<Path> tagRoots) throws DbException, LicensePolicyException {
        if (shouldProcessChangeSet()) {
            SvnChangeSet changeset = new SvnChangeSet(context.getRevision(), fileRevDAO);
            changeset.setAuthor(context.getAuthor());
            changeset.setDate(context.getDate());
            changeset.setComment(context.getMessage());
            changeset.setRevProps(context.getRevProps());

            List<String> csBranches = new ArrayList<String>(branches.size());
            csBranches.addAll(branches);
            changeset.setBranches(csBranches);

            // find the parent via tags for each tag involved
            List<String> tagParents = new ArrayList<String>();  // parent's CSID
            Map<String, String> csIdsToTag = new HashMap<String, String>();
            // For each tag root, the parent is the newest copy-source revision found at the root
            // or beneath it. For example, a root copied from r100 with one file under it copied
            // from r105 gives 105.
            for (Path tagRoot : tagRoots) {
                ChangePath rootChangePath = context.getMostSpecificChange(tagRoot);

                if (rootChangePath != null) {
                    long latestCSID = rootChangePath.getCopySrcRevision();
                    String rootPath = rootChangePath.getPath();
                    for (ChangePath changePath : context.getMessageInfo().getChangePaths()) {
                        // A trailing slash is added before the prefix test, so a root such as
                        // /tags/v1 does not also match /tags/v10/x. A change path with no copy
                        // source reports -1 and never raises the maximum.
                        if ((changePath.getPath().equals(rootPath) || changePath.getPath().startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/")) && latestCSID < changePath.getCopySrcRevision()) {
                            latestCSID = changePath.getCopySrcRevision();
                        }
                    }
                    SvnChangeSet latestCs = null;
                    // The copy source revision may have no stored changeset, for example when it
                    // only touched unwatched paths. The search therefore walks downwards until a
                    // changeset loads. If r105 is missing and r104 exists, 104 is used. Once the
                    // id passes 0 the loop ends with no parent.
                    while (latestCSID > -1 && latestCs == null) {
                        latestCs = csDAO.load(Long.toString(latestCSID));
                        if (latestCs == null) {
                            latestCSID--;
                        }
                    }
                    if (latestCs != null) {
                        // Copying from a changeset that is itself a tag changeset resolves to that
                        // changeset's first tag parent, so tags of tags point at the real source.
                        if (!latestCs.getTagParents().isEmpty()) {
                            // pick the first one as the parent (as there may be several for merges)
                            latestCSID = Long.parseLong(latestCs.getTagParents().get(0));
                        }
                        if (latestCSID != -1) {
                            csIdsToTag.put(Long.toString(latestCSID), repositoryInfo.getPathMatcher().getTag(tagRoot));
                            tagParents.add(Long.toString(latestCSID));
                        }
                    }
                }
            }

            changeset.setTagParents(tagParents);

            // Ancestry is worked out before the store, so the stored changeset already carries it.
            ancestryProcessor.process(changeset);

            csDAO.store(changeset);

            // if this changeset is tagged then apply the tag
            for (Map.Entry<String, String> entry : csIdsToTag.entrySet()) {
                Logs.APP_LOG.debug(String.format("Adding tag %s on changeset %s", entry.getValue(), entry.getKey()));
                String tagName = entry.getValue();
                Tag oldTag = csDAO.getTag(tagName);
                String newCsId = entry.getKey();

                if (oldTag != null) {
                    Logs.APP_LOG.debug(String.format("Removing old tag %s on changeset %s", oldTag.getName(), oldTag.getChangesetId()));
                    // remove the old tag before adding the new one
                    // it might happen if the tag gets removed and then a new revision with the same name is added
                    csDAO.removeTag(oldTag);
                }
                csDAO.addTag(new Tag(tagName, newCsId));
            }

            // Each touched branch is recorded with this changeset id and no parent changeset. Null
            // or empty names, as getEffectiveBranch may give for some paths, are skipped.
            for (String branchName : branches) {
                if (StringUtils.isNotEmpty(branchName)) {
                    Branch branch = new Branch(branchName, changeset.getId(), null);    // no branch parent cs
                    cache.storeBranch(branch);
                }
            }
        } else {
            if (Logs.APP_LOG.isDebugEnabled()) {
                Logs.APP_LOG.debug(String.format("[%s]: Ignoring changeset %d; it does not contain any file revisions in the watched area", repositoryInfo.getName(), context.getRevision()));
            }
        }
    }

    /**
     * Process the actual file revisions
     *
     * @param branches : this is set to the set of branches that are touched by this changeset
     * @param tagRoots : this is set to the set of tag roots that are touched by this changeset
     * @throws DbException in case of error
     */
    private void processFileRevisions(Set<String> branches, Set<Path> tagRoots) throws DbException, LicensePolicyException {
        Path rootPath = new Path("/");
        // The root directory is created when the store has no root yet and this message carries no
        // change to the root itself.
        boolean createRoot = fileRevDAO.getLatestPathChange(rootPath) == -1 && (context.getMostSpecificChange(rootPath) == null);

        if (createRoot) {
            createRootDir();
        }

        if (context.hasChangePaths()) {
            final long rev = context.getRevision();
            statusReporter.setMessage("Creating changeset " + rev);
            Logs.APP_LOG.info("Creating changeset " + rev);
            Iterator<ChangePath> i = context.getPathIterator();
            while (i.hasNext()) {
                ChangePath changePath = i.next();
                // A path may already be done, because processMove handles the destination half of
                // a move together with its source.
                if (context.isPathProcessed(changePath)) {
                    // already done while dealing with another path
                    continue;
                }

                Path physicalPath = context.getMessageInfo().getLocalPath(changePath);

                // Paths outside the watched area are dropped, except for a copy whose target is an
                // ancestor of the repository base. Such a copy can bring content into the watched
                // area.
                if (!repositoryInfo.isPathInRepo(physicalPath)) {
                    // if the path isn't in the repo and it is not a copy onto an ancestor of the repository base
                    // then we can just ignore the path
                    boolean skipPath = true;
                    if (changePath.getCopySrcPath() != null) {
                        Path basePath = new com.evbevex.fisheye.Path(repositoryInfo.getRepositoryBase(rev));
                        Path cpPath = new com.evbevex.fisheye.Path(changePath.getPath());
                        if (cpPath.isAncestor(basePath)) {
                            skipPath = false;
                        }
                    }
                    if (skipPath) {
                        continue;
                    }
                }
                // A path that resolves above the repository base is treated as the base root.
                if (physicalPath.isAbove()) {
                    physicalPath = new Path();
                }
                char action = changePath.getAction();
                // The source path and its availability only matter for copies. A source counts as
                // available when it lies inside the watched area at the copy-source revision,
                // since only then does the store have revisions to link to.
                final Path sourcePhysicalPath = repositoryInfo.getLocalPath(changePath.getCopySrcPath(), changePath.getCopySrcRevision());
                boolean sourceAvailableInRepo = repositoryInfo.isPathInRepo(sourcePhysicalPath, changePath.getCopySrcRevision());

                // if the repository is being imported from some rev > 0 and "skip earlier revisions" is set
                // then we want to ignore earlier revisions that have been copied into this
                if (sourceAvailableInRepo && repositoryInfo.getStartRev() > 0 && "none".equals(repositoryInfo.getImportMode())) {
                    sourceAvailableInRepo = changePath.getCopySrcRevision() >= repositoryInfo.getStartRev();
                }
                // Only processCopyAdd can clear this, when a copy into a tag merely labels an
                // existing tag root. The path then adds nothing to the branch and tag-root sets.
                boolean revCreated = true;
                try {
                    switch (action) {
                        case 'A':
                            if (context.isCurrentPathCopy()) {
                                if (sourceAvailableInRepo) {
                                    revCreated = processCopyAdd(sourcePhysicalPath, changePath.getCopySrcRevision(), physicalPath, action, null);
                                } else {
                                    processAdditionalEntry(physicalPath, null);
                                }
                            } else {
                                processAddition(physicalPath, action);
                            }
                            break;
                        case 'D':
                            // A delete that forms one half of a move goes through processMove,
                            // which may also handle the destination before deleting the source.
                            if (context.isPathMoved(changePath.getPath())) {
                                processMove(physicalPath);
                            } else {
                                processDeletion(physicalPath, false, null);
                            }
                            break;
                        case 'M':
                            processModification(physicalPath);
                            break;
                        case 'R':
                            // A replacement by copy first writes the copied tree and collects
                            // every destination path into copiedPaths. It then marks dead only the
                            // old children that the copy did not re-create.
                            if (context.isCurrentPathCopy()) {
                                Set<Path> copiedPaths = new HashSet<Path>();
                                if (sourceAvailableInRepo) {
                                    revCreated = processCopyAdd(sourcePhysicalPath, changePath.getCopySrcRevision(), physicalPath, action, copiedPaths);
                                } else {
                                    processAdditionalEntry(physicalPath, copiedPaths);
                                }
                                processDeletion(physicalPath, true, copiedPaths);
                            } else {
                                processReplacement(physicalPath);
                            }
                            break;
                        default:
                            Logs.APP_LOG.error("Unknown SVN action on change - " + action +" on path " + changePath.getPath() +", revision = " + rev);
                            break;
                    }
                } catch (DbException e) {
                    // Logged with the path and revision, then rethrown. The rest of the message is
                    // not processed, and processChangeSet is not reached.
                    Logs.APP_LOG.error("Unable to process change path \"" + changePath.getPath() + "\" in revision " + context.getRevision(), e);
                    throw e;
                }
                // Marked only after success, so context.isPathProcessed sees paths that an earlier
                // change already handled.
                context.markPathAsProcessed(changePath);
                if (!revCreated) {
                    // we haven't created a revision for this, so we don't want to add to the tag, branch
                    continue;
                }
                // Tag roots and branches are gathered here for processChangeSet, which needs them
                // to build the tag parents and the branch records.
                Path tagRoot = getTagRoot(physicalPath);
                if (tagRoot != null) {
                    Logs.APP_LOG.debug("Changeset " + context.getMessageInfo().getRevisionNumber() + ", found tag root " + tagRoot);
                    tagRoots.add(tagRoot);
                }
                branches.add(repositoryInfo.getPathMatcher().getEffectiveBranch(physicalPath));
            }
            statusReporter.setMessage("Created changeset " + rev);
        }
    }

    /**
     * Handles the source half of a move. When the source is a tag root and the destination has not
     * been handled, a move into another tag root renames the tag labels. A move into a non-tag
     * path is handled as a copy-add. In every case the source is then deleted, which also removes
     * the old tag labels.
     */
    private void processMove(Path srcPhysicalPath) throws LicensePolicyException {
        Pair<ChangePath, ChangePath> movePaths = context.getMoveChangePaths(context.getCurrentPath().getPath());
        ChangePath destChangePath = movePaths.getSecond();
        if (!context.isPathProcessed(destChangePath)) {
            SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
            Path destPhysicalPath = repositoryInfo.getLocalPath(destChangePath.getPath(), destChangePath.getCopySrcRevision());
            if (pathMatcher.isTagRoot(srcPhysicalPath)) {
                if (pathMatcher.isTagRoot(destPhysicalPath)) {
                    renameTag(srcPhysicalPath, destChangePath.getCopySrcRevision(), destPhysicalPath);
                    context.markPathAsProcessed(destChangePath);
                } else {
                    // A copy and delete is the same as a move for a tag
                    try {
                        // The destination is made the temporary current path, so that the
                        // context's copy and most-specific checks in processCopyAdd judge the
                        // destination. resumeCurrentPath in the finally block restores the source
                        // even on failure.
                        context.setTempCurrentPath(destChangePath);
                        processCopyAdd(srcPhysicalPath, destChangePath.getCopySrcRevision(), destPhysicalPath, 'A', null);
                        context.markPathAsProcessed(destChangePath);
                    } finally {
                        context.resumeCurrentPath();
                    }
                }
            }
        }
        processDeletion(srcPhysicalPath, false, null);
    }

    /**
     * For every stored path under the source tag at the copy revision, the same tagged revision
     * also gets the destination tag label. A new revision is then added for the destination tag
     * root. The source labels stay here and are removed by the deletion that follows in
     * processMove.
     */
    private void renameTag(Path srcPhysicalPath, final long copySrcRevision, final Path destPhysicalPath) throws LicensePolicyException {
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();

        final String srcTag = pathMatcher.getTag(srcPhysicalPath);
        final String destTag = pathMatcher.getTag(destPhysicalPath);
        fileRevDAO.visitDirectoryTree(srcPhysicalPath, copySrcRevision, new CommonRevInfoDAO.DirectoryTreeVisitor() {
            @Override
            public void visit(long pathId, long changesetid) throws DbException {
                Path path = fileRevDAO.getPath(pathId);
                Path logicalPath = pathMatcher.getLogicalPath(path);
                int taggedRevId = fileRevDAO.getTaggedPathRevid(logicalPath, srcTag, copySrcRevision);
                fileRevDAO.addTag(taggedRevId, destTag);
            }
        });
        processAddition(destPhysicalPath, 'A');
    }

    /**
     * Use this to do the initial import of the repo.
     * What this actually does is walk the initial repo tree and create revisions for each
     * of the files found in it.
     *
     * @param revisions - the list of existing log messages for the repository
     * @param startRevision - the revision to start importing from
     * @throws DbException in case of error
     */
    public void createInitialImport(final Long2ObjectSortedMap<SvnLogMessage> revisions, long startRevision) throws DbException, LicensePolicyException {

        // While this flag is set, insertNewRevision does not synthesise parent directories under
        // createAsRequired, and processModification and processDeletion skip server fill-ins. It
        // is reset in the finally block.
        initialImportInProgress = true;
        statusReporter.setMessage("Importing initial repository state");

        final SvnLogMessage importMessage;
        // Imported revisions are attributed to the earliest known log message. With no messages at
        // all, a message is built at startRevision with a fixed author, log text and epoch date.
        if (revisions.size() != 0) {
            importMessage = revisions.get(revisions.firstKey());
        } else {
            // this could be the case for a repo that has tags copied from the outside, but no real changes
            Map<String, String> revProps = new HashMap<String, String>();
            revProps.put("svn:author", "no_author");
            revProps.put("svn:log", "Created by FishEye for initial repository import");
            revProps.put("svn:date", "1970-01-01T00:00:00.000000Z");
            importMessage = new SvnLogMessage(null, startRevision, revProps);
        }

        context = new SvnMessageContext(repositoryInfo, importMessage, null);

        RepositoryWalker.Visitor visitor = new RepositoryWalker.Visitor() {

            // Returns null for paths outside the watched area or inside a tag container. Otherwise
            // it returns an added revision with the importer's author and comment, the path info
            // and the server properties.
            private SvnRevInfo createRev(Path physicalPath, long revision, int nodeKind, PropertyData[] properties) {
                SvnRevInfo rev = null;
                if (repositoryInfo.isPathInRepo(physicalPath)) {
                    String containerType = repositoryInfo.getPathMatcher().getContainerId(physicalPath);
                    if (!containerType.startsWith("tag:")) {
                        statusReporter.setMessage("Importing " + physicalPath);
                        rev = createFileRevision(physicalPath);
                        // node kind 2 is a directory
                        rev.setFileType((nodeKind == 2) ? 2 : 1);
                        rev.setAdded(true);
                        rev.setSVNRevision(revision);
                        rev.setComment("Created by FishEye for initial repository import");
                        rev.setAuthor("no_author");
                        // the following should bring up a date from the log comment
                        SvnLogMessage specificMessage = revisions.get(rev.getSvnRevision());
                        if (specificMessage != null) {
                            rev.setDate(specificMessage.getDate().getTime());
                        }
                        setPathInfo(rev);
                        rev.setProperties(properties, mimeMap);
                    }
                }
                return rev;
            }

            @Override
            public boolean visitRemoteEntry(SvnThrottledClient client, Path localPath, long revision, Info2 info) throws RepositoryClientException, IOException, DbException {
                if (statusReporter.isStopRequested()) {
                    return false;
                }
                if (!repositoryInfo.isPathInRepo(localPath)) {
                    return false;
                }
                // we might not actually need to create this file.
                // if there is an entry already in the DB (which could happen if the
                // wc was copied from the outside)
                long latestCsid = fileRevDAO.getLatestPathChange(localPath);
                if (latestCsid != -1) {
                    return false;
                }
                String tag = repositoryInfo.getPathMatcher().getTag(localPath);
                if (tag != null) {
                    // tags will be done later
                    return false;
                }
                String pathURL = repositoryInfo.getPathURL(localPath, revision);
                Revision.Number rev = new Revision.Number(revision);
                PropertyData[] properties = client.properties(pathURL, rev, rev);
                SvnRevInfo revInfo = createRev(localPath, revision, info.getKind(), properties);

                if (revInfo != null) {
                    if (revInfo.getFileType() == 1) {
                        // Size is judged from the repository size reported by the server. Oversize
                        // files get no content fetch and no line counts.
                        boolean isOversize = ! repositoryInfo.isOfIndexableSize(localPath, info.getReposSize(), String.valueOf(revision));
                        if (isOversize) {
                            revInfo.setOversize(true);
                        } else {
                            // Content is streamed once from the server and fanned out to both the
                            // line counter and the diff text cache, so counting and caching cost a
                            // single read.
                            final DuplicatingOutputStream dos = new DuplicatingOutputStream();
                            final LineCountingOutputStream lcos = new LineCountingOutputStream();
                            dos.addClient(lcos);
                            dos.addClient(diffTextCache);
                            try {
                                try {
                                    diffTextCache.startFileRevision(true, revInfo);
                                    client.streamFileContent(pathURL, rev, dos);
                                    diffTextCache.finishFileRevision();
                                } catch (RepositoryClientException e2) {
                                    // a missing revision can just mean that this is a symbolic link
                                    Logs.APP_LOG.warn("Unable to get initial content for " + localPath, e2);
                                }
                                // An imported file is a pure addition. A 42-line file gets line
                                // count 42, 42 added and 0 removed. The temp files come from what
                                // the diff cache attached during streaming.
                                setRevisionLineInfo(revInfo, lcos.getLineCount(), lcos.getLineCount(), 0, revInfo.getTmpDiffAddedFile(), revInfo.getTmpDiffRemovedFile());
                            } catch (IOException e) {
                                // a missing revision can just mean that this is a symbolic link
                                Logs.APP_LOG.warn("Unable to get initial content for " + localPath, e);
                            } finally {
                                IOHelper.close(dos, lcos);
                            }
                        }
                    }
                    revInfo.createAdditionHunk();
                    try {
                        statusReporter.setMessage("Creating changeset " + context.getRevision() + " - importing " + localPath);
                        insertNewRevision(revInfo, null);
                    } catch (LicensePolicyException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
                return true;
            }

            @Override
            public boolean visitWorkingCopyEntry(SvnThrottledClient client, File wcFile, Info fileInfo, long revision) throws RepositoryClientException, IOException, DbException {
                if (statusReporter.isStopRequested()) {
                    return false;
                }

                Path localPath;
                try {
                    // The repository-relative server path is the entry URL minus the repository
                    // root URL, then URL-decoded as UTF-8, so escaped characters such as %20
                    // become spaces before the local path is worked out.
                    String serverPath = fileInfo.getUrl().substring(fileInfo.getRepository().length());
                    serverPath = SvnURLDecoder.decode(serverPath, "UTF-8");
                    localPath = repositoryInfo.getLocalPath(serverPath, revision);
                } catch (UnsupportedEncodingException e) {
                    throw new DbException(e);
                }
                PropertyData[] properties = client.properties(wcFile.getAbsolutePath());
                SvnRevInfo svnRevInfo = createRev(localPath, revision, fileInfo.getNodeKind(), properties);

                if (svnRevInfo != null) {
                    // node kind 1 is a file
                    if (fileInfo.getNodeKind() == 1) {
                        boolean isOversize = ! repositoryInfo.isOfIndexableSize(localPath, wcFile.length(), String.valueOf(revision));
                        if (isOversize) {
                            svnRevInfo.setOversize(true);
                        } else {
                            FileInputStream fis = null;
                            LineCountingInputStream lcis = null;
                            try {
                                svnRevInfo.setTmpDiffAddedFile(wcFile);
                                fis = new FileInputStream(wcFile);
                                lcis = new LineCountingInputStream(fis);
                                lcis.readFully();
                                setRevisionLineInfo(svnRevInfo, lcis.getLineCount(), lcis.getLineCount(), 0, wcFile, null);
                            } catch (IOException e) {
                                Logs.APP_LOG.warn("Unable to get content info for working copy file: " + wcFile.getAbsolutePath(), e);
                            } finally {
                                IOHelper.close(fis);
                                IOHelper.close(lcis);
                            }
                        }
                    }
                    svnRevInfo.createAdditionHunk();
                    try {
                        statusReporter.setMessage("Creating changeset " + context.getRevision() + " - importing " + localPath);
                        insertNewRevision(svnRevInfo, null);
                    } catch (LicensePolicyException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
                return true;
            }
        };

        // The walk starts at the root one revision before startRevision and skips tag directories.
        // Tags are labelled later, as changesets copy into them.
        SvnThrottledClient client = allocateClient();
        try {
            RepositoryWalker walker = new RepositoryWalker(repositoryInfo, client, startRevision - 1);
            walker.setSkipTags(true);
            walker.walkDir(new Path("/"), visitor);
        } catch (RuntimeWrappedException e) {
            e.rethrowCause(LicensePolicyException.class);
            throw new DbException(e.getCause());
        } catch (RepositoryClientException e) {
            throw new DbException(e);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            returnClient(client);
            initialImportInProgress = false;
        }
        context = null;
    }

    private void createRootDir() throws DbException, LicensePolicyException {
        Logs.APP_LOG.debug("Creating repository root");

        // The changeset id is narrowed to int and is only compared against -1, to check again that
        // no root exists before writing one.
        int revid = (int) fileRevDAO.getLatestPathChange(new Path("/"));
        if (revid == -1) {
            SvnRevInfo rootRev = createFileRevision(new Path("/"));
            rootRev.setFileType(2);
            rootRev.setAdded(true);
            statusReporter.setMessage("Creating changeset " + context.getRevision() + " - creating root dir");
            insertNewRevision(rootRev, null);
        }
    }

    /**
     * Walks the stored source tree at the source revision and maps each source path to the
     * destination by its relative path, so src/a/B.java under the source becomes
     * destPath/a/B.java. Each mapped path either gets a tag label or a real copy revision. Returns
     * whether a revision was created at the destination root, which defaults to true when the root
     * is copied rather than tagged.
     */
    private boolean processCopyAdd(final Path sourcePath,
                                   final long sourceChangeSetId,
                                   final Path destPath,
                                   final char action,
                                   final Set<Path> copiedPaths) throws DbException, LicensePolicyException {
        // A mutable holder, because the anonymous visitor cannot assign a local. It is only
        // written when the visited path is the destination root itself.
        final ObjectReference<Boolean> createdRevisionAtDestPath = new ObjectReference<Boolean>(true);
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        try {
            fileRevDAO.visitDirectoryTree(sourcePath, sourceChangeSetId, new CommonRevInfoDAO.DirectoryTreeVisitor() {
                @Override
                public void visit(long subPathId, long subPathChangeSetId) throws DbException {
                    if (statusReporter.isStopRequested()) {
                        throw new DbException("Repository has been stopped");
                    }
                    Path sourceSubPath = fileRevDAO.getPath(subPathId);
                    Path relativePath = sourceSubPath.getRelativePath(sourcePath);
                    Path destSubPath = new Path(destPath, relativePath.toString());
                    boolean isAtDestPath = destSubPath.equals(destPath);
                    if (!repositoryInfo.isPathInRepo(destSubPath)) {
                        // we don't care about this path
                        return;
                    }
                    // When a closer change path exists, the copy is kept only if every such change
                    // is a modification, since a copy followed by changes to its contents is still
                    // a copy. Tags in this situation are skipped.
                    if (!context.isCurrentMostSpecific(destSubPath)) {
                        // check for delete and create - this could actually be a modify
                        if (repositoryInfo.getPathMatcher().isTag(destSubPath)) {
                            return;
                        }
                        List<ChangePath> moreSpecificPaths = context.getMoreSpecificChange(destSubPath, destPath);
                        boolean allMods = true;
                        for (ChangePath moreSpecificPath : moreSpecificPaths) {
                            if (moreSpecificPath.getAction() != 'M') {
                                allMods = false;
                                break;
                            }
                        }
                        if (!allMods) {
                            return;
                        }
                    }

                    String tag = pathMatcher.getTag(destSubPath);
                    boolean applyTag = false;
                    // A copy into a tag becomes a label only when the logical path stays the same.
                    // For example, trunk/src/A.java copied to a tag as src/A.java gets a label,
                    // while a copy to a different logical path gets a real copy revision.
                    if (tag != null) {
                        // check to see if the src and dest logical paths differ
                        Path srcLogicalPath = pathMatcher.getLogicalPath(sourceSubPath);
                        Path destLogicalPath = pathMatcher.getLogicalPath(destSubPath);
                        if (destLogicalPath.equals(srcLogicalPath)) {
                            // we only want to apply the tag if it does not cause a move
                            applyTag = true;
                        }
                    }
                    try {
                        if (applyTag) {
                            boolean created = applyTag(sourceChangeSetId, sourceSubPath, subPathChangeSetId, destSubPath, action);
                            if (isAtDestPath) {
                                createdRevisionAtDestPath.set(created);
                            }
                        } else {
                            // Recorded so that a replacement by copy does not later mark this
                            // destination path as dead.
                            if (copiedPaths != null) {
                                copiedPaths.add(destSubPath);
                            }
                            processCopyPath(sourceSubPath, subPathChangeSetId, destSubPath, action);
                        }
                    } catch (LicensePolicyException e) {
                        throw new RuntimeWrappedException(e);
                    }
                }
            });
        } catch (RuntimeWrappedException e) {
            throw e.getCauseAs(LicensePolicyException.class);
        }
        return createdRevisionAtDestPath.get();
    }

    /**
     * Labels existing history with the tag instead of copying. At the tag root it makes or updates
     * a root revision. Elsewhere it writes a copy revision only when the destination already has
     * stored history. It then resolves the source through any tags to a real revision, records the
     * tag mapping and labels that revision. Returns whether a revision was written.
     */
    private boolean applyTag(long sourceChangeSetId, Path sourcePath, long sourcePathChangeSetId, Path destPath, char action) throws DbException, LicensePolicyException {
        // we are not copying this into a tag, we actually just want to add the 
        // tag to the previous revision
        boolean created = false;
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        Path tagRoot = pathMatcher.getTagRoot(destPath);
        String tag = pathMatcher.getTag(destPath);
        if (destPath.equals(tagRoot)) {
            // we need to check to see if we already have a revision
            // for the tag root, if we don't then we need to create one
            created = updateTagRoot(tagRoot, tag);
        } else {
            long pathCSID = fileRevDAO.getLatestPathChange(destPath);
            if (pathCSID != -1) {
                processCopyPath(sourcePath, sourcePathChangeSetId, destPath, action);
                created = true;
            }
        }
        String sourceTag = pathMatcher.getTag(sourcePath);
        String newSourceTag;
        // Follows a chain of tags. Copying from tag v1 into v2 looks up the revision behind v1,
        // and if that revision lies outside any tag the loop ends there. The loop also stops when
        // the lookup fails or the tag stays the same, which would otherwise repeat forever.
        while (sourceTag != null) {
            // follow the source through its tags to the real revision it was tagged from,
            // stopping when the tag no longer changes
            Path logicalPath = pathMatcher.getLogicalPath(sourcePath);
            int realSourceRevId = fileRevDAO.getTaggedPathRevid(logicalPath, sourceTag, sourceChangeSetId);
            if (realSourceRevId == -1) {
                break;
            }
            RevInfoKey realSrcKey = fileRevDAO.getKey(realSourceRevId);
            sourcePath = realSrcKey.getPath();
            sourcePathChangeSetId = Long.parseLong(realSrcKey.getRev());
            newSourceTag = pathMatcher.getTag(sourcePath);
            if (sourceTag.equals(newSourceTag)) {
                break;
            }
            sourceTag = newSourceTag;
        }

        // we need to keep track of the new tag, so we can access it later
        fileRevDAO.storeTagRevision(tag, destPath, context.getRevision(), sourcePath, sourcePathChangeSetId);
        int taggedRevId = fileRevDAO.getRevId(sourcePath, sourcePathChangeSetId);
        if (taggedRevId != -1) {
            fileRevDAO.addTag(taggedRevId, tag);
        }
        return created;
    }

    /**
     * Writes a directory revision for the tag root at most once per message and labels it with the
     * tag. A live earlier root becomes the DIRECT ancestor. A missing or deleted one makes this an
     * addition. This goes straight to insertNew, so the duplicate check, parent creation and diff
     * indexing of insertNewRevision are not applied.
     */
    private boolean updateTagRoot(Path tagRoot, String tag) throws DbException, LicensePolicyException {
        long latestCSID = fileRevDAO.getLatestPathChange(tagRoot);
        if (latestCSID == context.getRevision()) {
            // this has been changed already for this rev, so quit
            return false;
        }
        SvnRevInfo tagRootEntry = createFileRevision(tagRoot);
        tagRootEntry.setFileType(2);
        AncestorLink tagRootAncestor = null;
        if (latestCSID != -1) {
            int tagRootRevid = fileRevDAO.getRevId(tagRoot, latestCSID);
            if (! fileRevDAO.isDeleted(tagRootRevid)) {
                tagRootAncestor = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{ tagRootRevid });
            }
        }
        if (tagRootAncestor == null) {
            tagRootEntry.setAdded(true);
        }
        int rootRevId  = fileRevDAO.insertNew(tagRootEntry, tagRootAncestor, features.isStoreDiffs());
        fileRevDAO.addTag(rootRevId, tag);
        return true;

    }

    /**
     * Writes the destination revision of a copy and picks its ancestor link. BRANCHPOINT is used
     * when the destination is in a branch with the same logical path, for example trunk/x copied
     * to branches/b1/x. MOVE is used when the source server path is moved in this message. Every
     * other case gets COPY. Both trunk and branch destinations carry a branch name, but only
     * branch destinations qualify for BRANCHPOINT.
     */
    private void processCopyPath(Path sourcePath, long sourceChangeSetId, Path destPath, char action) throws DbException, LicensePolicyException {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        String branch = pathMatcher.getBranch(destPath);
        String srcContainer = pathMatcher.getContainerId(sourcePath);
        boolean toTrunk = false;
        if (branch == null && pathMatcher.getContainerId(destPath).startsWith("trunk:")) {
            branch = pathMatcher.getTrunk(destPath);
            toTrunk = true;
        }

        // A path inside a tag may have no stored revision of its own, so the source falls back to
        // the revision behind the tag label as of the current revision.
        int sourceRevId = fileRevDAO.getRevId(sourcePath, sourceChangeSetId);
        if (sourceRevId == -1 && srcContainer.startsWith("tag:")) {
            Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(sourcePath);
            String tag = repositoryInfo.getPathMatcher().getTag(sourcePath);
            sourceRevId = fileRevDAO.getTaggedPathRevid(logicalPath, tag, context.getRevision());
        }
        Path srcLogicalPath = pathMatcher.getLogicalPath(sourcePath);
        Path destLogicalPath = pathMatcher.getLogicalPath(destPath);

        // With no source revision there is nothing to link to, and the destination is skipped
        // after an error is logged.
        if (sourceRevId == -1) {
            Logs.APP_LOG.error("Unable to get revid for source revision + " + sourcePath + "@" + sourceChangeSetId);
            Logs.APP_LOG.error("Not creating item at " + destPath + "@" + context.getRevision());
            return;
        }

        SvnRevInfo revision = createFileRevision(destPath);
        String serverSourcePath = repositoryInfo.getServerPath(sourcePath, sourceChangeSetId);
        AncestorLink ancestor;
        if (branch != null && destLogicalPath.equals(srcLogicalPath) && !toTrunk) {
            // this is a copy to a branch keeping the logical path (i.e. copying main
            // into a branch, or a branch A into branch B)
            // so we want a branchpoint link to the source rev
            ancestor = new AncestorLink(AncestorLink.Type.BRANCHPOINT, new int[]{sourceRevId});
        } else if (context.isPathMoved(serverSourcePath)) {
            revision.setMove(true);
            ancestor = new AncestorLink(AncestorLink.Type.MOVE, new int[]{sourceRevId});
        } else {
            // this is a normal copy - create a cross link between source and dest node
            revision.setCopy(true);
            ancestor = new AncestorLink(AncestorLink.Type.COPY, new int[]{sourceRevId});
        }
        revision.setFileType(fileRevDAO.getFileType(sourceRevId));
        int srcLineCount = fileRevDAO.getLineCount(sourceRevId);
        ChangeInfo changeInfo = context.getChangeInfo(destPath);
        if (changeInfo != null) {
            revision.setHunks(changeInfo.getHunks());
            int previousRevid = -1;
            long previousCSID = fileRevDAO.getLatestPathChange(destPath);
            if (previousCSID != -1) {
                previousRevid = fileRevDAO.getRevId(destPath, previousCSID);
            }
            // A replacement over live history derives its line count from the previous count. For
            // example, 100 lines with 10 added and 4 removed gives 106. When the server generated
            // no diff, numAdded already counts the whole new file. The properties are merged onto
            // the previous revision's properties.
            if (previousRevid != -1 && action == 'R') {
                int prevLineCount = fileRevDAO.getLineCount(previousRevid);
                int lineCount;
                if (changeInfo.isDiffGenerated()) {
                    lineCount = prevLineCount + changeInfo.getNumAdded() - changeInfo.getNumRemoved();
                } else {
                    lineCount = changeInfo.getNumAdded();
                }
                setRevisionLineInfo(revision, lineCount, lineCount, prevLineCount, changeInfo.getTmpDiffAddedFile(), changeInfo.getTmpDiffRemovedFile());
                setRevisionProperties(revision, changeInfo, fileRevDAO.loadSvnProperties(previousRevid));
            } else {
                revision.setAdded(true);
                setRevisionLineInfo(revision, changeInfo.getNumAdded(), changeInfo.getNumAdded(), 0, changeInfo.getTmpDiffAddedFile(), changeInfo.getTmpDiffRemovedFile());
                setRevisionProperties(revision, changeInfo, null);
                revision.createAdditionHunk();
            }
        } else {
            // Without diff info for the destination, the copy takes the source's properties and
            // line count unchanged, and all of its lines count as added.
            revision.setAdded(true);
            revision.setProperties(fileRevDAO.loadSvnProperties(sourceRevId), mimeMap);
            setRevisionLineInfo(revision, srcLineCount, srcLineCount, 0, null, null);
            revision.createAdditionHunk();
        }
        statusReporter.setMessage("Creating changeset " + context.getRevision() + " - processing copy " + destPath);
        insertNewRevision(revision, ancestor);
    }

    /**
     * Used when a copy's source is outside what is stored. The destination is added unless it
     * already exists alive, and the copied tree is then fetched from the server, adding each path
     * beneath it. Every added path goes into copiedPaths, so that a replacement spares them from
     * deletion.
     */
    private void processAdditionalEntry(final Path destPath, final Set<Path> copiedPaths) throws DbException, LicensePolicyException {
        // we have a copy whose source is not available in the repository,
        // so we add the destination and then add the copied tree beneath it.
        // if there is already a live item, no new addition is made for the destination itself
        boolean exists = false;
        long csid = fileRevDAO.getLatestPathChangeUpto(destPath, context.getRevision(), true);
        if (csid != -1) {
            int revid = fileRevDAO.getRevId(destPath, csid);
            exists = ((revid != -1) && ! fileRevDAO.isDeleted(revid));
        }

        if (! exists) {
            processAddition(destPath, 'A');
        }
        if (copiedPaths != null) {
            copiedPaths.add(destPath);
        }
        // now create the children one by one
        SvnThrottledClient client = allocateClient();
        try {
            // The processor walks the added tree with the loaned client and calls addPath for each
            // path. The destination itself is skipped there, since it was handled above.
            OutsideCopyProcessor ocp = new OutsideCopyProcessor(context, client, statusReporter, diffTextCache) {
                @Override
                protected void addPath(Path path) throws LicensePolicyException, DbException {
                    if (!path.equals(destPath)) {
                        processAddition(path, 'A');
                        if (copiedPaths != null) {
                            copiedPaths.add(path);
                        }
                    }
                }
            };
            ocp.processAddedTree(destPath);
        } finally {
            returnClient(client);
        }

    }

    /**
     * Adds a path from the diff info of this message. If the previous stored revision is still
     * live, the action is upgraded to 'R', so that an addition over existing content counts as a
     * replacement. Any previous revision, live or dead, becomes the DIRECT ancestor. Without
     * message diff info it throws at once.
     */
    private void processAddition(Path physicalPath, char action) throws DbException, LicensePolicyException {
        if (!context.hasMessageInfo()) {
            throw new DbException("Unable to get diff information for revision " + context.getRevision());
        }
        final ChangeInfo info = context.getChangeInfo(physicalPath);
        SvnRevInfo revision = createFileRevision(physicalPath);
        revision.setAdded(true);

        // link to the previous revision of this path, if there is one, as the ancestor
        AncestorLink ancestorLink = null;
        int ancestorRevid = -1;
        long previousRevision = fileRevDAO.getLatestPathChange(physicalPath);
        if (previousRevision != -1) {
            ancestorRevid = fileRevDAO.getRevId(physicalPath, previousRevision);
            if (ancestorRevid != -1) {
                if (!fileRevDAO.isDeleted(ancestorRevid)) {
                    // the previous revision is still live, so this addition is a replacement
                    action = 'R';
                }
                ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{ancestorRevid});
            }
        }
        if (action == 'R') {
            if (info == null) {
                // we don't have information about the content
                if (ancestorRevid == -1) {
                    // A replacement with no diff info and no stored history is taken to be a
                    // directory. With history, the ancestor's type, lines and properties are
                    // copied and shown as re-added.
                    revision.setFileType(2);
                } else {
                    revision.setFileType(fileRevDAO.getFileType(ancestorRevid));
                    revision.setLineCount(lineCount(ancestorRevid));
                    revision.setProperties(fileRevDAO.loadSvnProperties(ancestorRevid), mimeMap);
                    revision.createAdditionHunk();
                }
            } else {
                if (ancestorRevid == -1) {
                    // this could be a replace for a file that we haven't seen before, so just create one
                    setRevisionLineInfo(revision, info.getNumAdded(), info.getNumAdded(), 0, info.getTmpDiffAddedFile(), null);
                    setRevisionProperties(revision, info, null);
                    revision.setFileType(info.isFileDiff() ? 1 : 2);
                    revision.createAdditionHunk();
                } else {
                    int previousLineCount = fileRevDAO.getLineCount(ancestorRevid);
                    int lineCount;
                    if (info.isDiffGenerated()) {
                        // With history, the line count is the previous count plus the diff. For
                        // example, 80 lines with 5 added and 20 removed gives 65, shown through a
                        // replace hunk against the 80 old lines.
                        lineCount = previousLineCount + info.getNumAdded() - info.getNumRemoved();
                    } else {
                        lineCount = info.getNumAdded();
                    }
                    setRevisionLineInfo(revision, lineCount, lineCount, previousLineCount, info.getTmpDiffAddedFile(), info.getTmpDiffRemovedFile());
                    setRevisionProperties(revision, info, fileRevDAO.loadSvnProperties(ancestorRevid));
                    revision.createReplaceHunk(previousLineCount);
                    revision.setFileType(fileRevDAO.getFileType(ancestorRevid));
                }
            }
        } else {
            if (info != null && info.isFileDiff() && info.isDiffGenerated()) {
                // A generated diff for a new file gives the count as added minus removed. A new
                // 30-line file shows 30 added, 0 removed and a count of 30.
                setRevisionLineInfo(revision, info.getNumAdded() - info.getNumRemoved(), info.getNumAdded(), info.getNumRemoved(), info.getTmpDiffAddedFile(), info.getTmpDiffRemovedFile());
                setRevisionProperties(revision, info, null);
                revision.createAdditionHunk();
            } else if (info != null && info.isFileDiff() && (info.isBinary() || info.isOversize())) {
                revision.setFileType(1);
                revision.setProperties(info.getUpdatedProperties(), mimeMap);
                revision.setBinary(info.isBinary());
                revision.setOversize(info.isOversize());
            } else if (info != null && info.isFileDiff() && !info.isDiffGenerated()) {
                // no diff was generated - count the lines of the exported file content instead
                RevInfoKey key = revision.getRevInfoKey();
                int lineCount = 0;
                try {
                    lineCount = getFileLineCount(key, diffTextCache, revision);
                } catch (IOException e) {
                    throw new DbException(e);
                } catch (RepositoryClientException e) {
                    throw new DbException(e);
                }

                setRevisionLineInfo(revision, lineCount, lineCount, 0, null, null);
                setRevisionProperties(revision, info, null);
                revision.createAdditionHunk();
            } else {
                // no file diff - treat the addition as a directory
                revision.createAdditionHunk();
                revision.setFileType(2);
                if (info != null) {
                    revision.setProperties(info.getUpdatedProperties(), mimeMap);
                    revision.setBinary(info.isBinary());
                    revision.setOversize(info.isOversize());
                }
            }
        }

        statusReporter.setMessage("Creating changeset " + context.getRevision() + " - processing addition " + physicalPath);
        insertNewRevision(revision, ancestorLink);
    }

    private int lineCount(int ancestorRevid) throws DbException {
        return fileRevDAO.getLineCount(ancestorRevid);
    }

    /**
     * The line count is the resulting size of the file, while added and removed are the diff
     * totals. The temp files hold the diff text for the cache. Null clears them.
     */
    private void setRevisionLineInfo(SvnRevInfo revision, int lineCount, int numAdded, int numRemoved, File tmpAdded, File tmpRemoved) {
        revision.setLineCount(lineCount);
        revision.setLinesAdded(numAdded);
        revision.setLinesRemoved(numRemoved);
        revision.setTmpDiffAddedFile(tmpAdded);
        revision.setTmpDiffRemovedFile(tmpRemoved);
    }

    /**
     * Every revision starts from this message's revision number, author, date and comment, with
     * path info and file type 1. If the path has diff info, its temp files, binary and oversize
     * flags and updated properties are copied in as well. Callers override the type for
     * directories.
     */
    private SvnRevInfo createFileRevision(Path physicalPath) {
        SvnRevInfo revision = new SvnRevInfo();
        revision.setSVNRevision(context.getRevision());
        revision.setAuthor(context.getAuthor());
        revision.setDate(context.getDate());
        revision.setComment(context.getMessage());
        revision.setPath(physicalPath);
        setPathInfo(revision);
        revision.setFileType(1);
        // for symbolic links on tags
        ChangeInfo ci = context.getChangeInfo(physicalPath);
        if (ci != null) {
            revision.setTmpDiffAddedFile(ci.getTmpDiffAddedFile());
            revision.setTmpDiffRemovedFile(ci.getTmpDiffRemovedFile());
            revision.setBinary(ci.isBinary());
            revision.setOversize(ci.isOversize());
            revision.setProperties(ci.getUpdatedProperties(), mimeMap);
        }
        return revision;
    }

    private void processModification(Path physicalPath) throws DbException, LicensePolicyException {

        if (!context.hasMessageInfo()) {
            throw new DbException("Unable to get diff information for revision " + context.getRevision());
        }
        List<ChangePath> applicablePaths = context.getApplicableChangePaths(physicalPath);
        // When several change paths apply and the path is not in a tag, the modification is
        // dropped if a shorter path was added or replaced. For example, with /trunk/lib replaced
        // and /trunk/lib/x.c modified, the replacement of lib already produced x.c.
        if (applicablePaths.size() > 1) {
            if (! repositoryInfo.getPathMatcher().isTag(physicalPath)) {
                String serverPath = repositoryInfo.getServerPath(physicalPath, context.getRevision());
                for (ChangePath applicablePath : applicablePaths) {
                    char action = applicablePath.getAction();
                    if (applicablePath.getPath().length() < serverPath.length()) {
                        if (action == 'R' || action == 'A') {
                            // this modification is covered by an addition or replacement of a parent path
                            return;
                        }
                    }
                }
            }
        }
        SvnRevInfo revision = createFileRevision(physicalPath);
        revision.setModify(true);
        int ancestorRevid = -1;
        AncestorLink ancestorLink = null;
        boolean newlyCreated = false;
        // check to see if a previous revision exists - otherwise this is an erroneous modification caused
        // by changes beneath this source code - we might need to treat the modification as a fake check-in
        long previousRevision = fileRevDAO.getLatestPathChangeUpto(physicalPath, -1, false);
        boolean createAncestor = true;
        if (previousRevision == -1) {
            createAncestor = false;
            List<ChangePath> applicableChanges = context.getApplicableChangePaths(physicalPath);
            applicableChanges.remove(context.getCurrentPath());
            // The current path is removed first, so that only other changes count. If one of them
            // is found, the revision is recorded as an addition made from the files beneath it.
            ChangePath mostSpecific = ChangePathUtil.getMostSpecific(applicableChanges);
            if (mostSpecific == null) {
                // we had an "A" or "R" from replacing a directory with a file, but we don't have the
                // changes that come from the recursion that caused that action.
                if (createAsRequired) {
                    // we need to create the revision information
                    // however, we don't know the diff information just now,
                    // so we'll do what processAddition does
                    if (!initialImportInProgress) {
                        fillInRevisionInfo(revision, context.getCurrentPath(), diffTextCache);
                        newlyCreated = true;
                    }
                } else {
                    // if a directory is created, but is missing this revision then we get it from later
                    // revisions.  this is a bad thing, but better than nothing.
                    previousRevision = fileRevDAO.getLatestPathChangeUpto(physicalPath, -1, true);
                    if (previousRevision != -1) {
                        createAncestor = true;
                    } else {
                        Logs.APP_LOG.error("Modification found to " + revision.getRevInfoKey() + " with no previous revision");
                    }
                }
            } else {
                // we are actually an addition to the repository - we had to create this revision
                // from the files underneath
                revision.setModify(false);
                revision.setAdded(true);
            }
        }
        if (createAncestor) {
            ancestorRevid = fileRevDAO.getRevId(physicalPath, previousRevision);
            if (ancestorRevid != -1) {
                ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{ancestorRevid});
            }
        }
        if (! newlyCreated) {
            ChangeInfo info = context.getChangeInfo(physicalPath);
            int ancestorLineCount = 0;
            Map<String, String> ancestorProperties = new HashMap<String, String>();
            if (ancestorRevid != -1) {
                // A deleted ancestor turns the modification into an addition. Its line count still
                // acts as the base, and its properties and type are inherited.
                ancestorLineCount = fileRevDAO.getLineCount(ancestorRevid);
                if (fileRevDAO.isDeleted(ancestorRevid)) {
                    //the last change was a Delete so then this modification is an addition
                    revision.setModify(false);
                    revision.setAdded(true);
                }
                ancestorProperties = fileRevDAO.loadSvnProperties(ancestorRevid);
                revision.setFileType(fileRevDAO.getFileType(ancestorRevid));
            }
            if (info != null) {
                // For example, an ancestor of 50 lines with 7 added and 2 removed gives 55.
                // Additions get a full addition hunk, since there is no history to diff against,
                // while modifications keep the server's hunks.
                int lineCount = ancestorLineCount + info.getNumAdded() - info.getNumRemoved();
                setRevisionLineInfo(revision, lineCount, info.getNumAdded(), info.getNumRemoved(), info.getTmpDiffAddedFile(), info.getTmpDiffRemovedFile());
                setRevisionProperties(revision, info, ancestorProperties);
                if (revision.isAdded()) {
                    // we didn't have previous history - create a hunk ourselves
                    revision.createAdditionHunk();
                } else {
                    revision.setHunks(info.getHunks());
                }
                if (!info.isFileDiff()) {
                    revision.setFileType(2);
                }
            } else {
                setRevisionLineInfo(revision, ancestorLineCount, 0, 0, null, null);
                revision.setProperties(fileRevDAO.loadSvnProperties(ancestorRevid), mimeMap);
            }

            // A file that became binary or oversize drops its old lines. Its count goes to 0, and
            // every ancestor line is shown as removed.
            if (revision.isBinaryOrOversize() && ancestorLineCount != 0) {
                // we are a binary file now - and we previously had a collection of lines
                // create a deleted hunk to take care of this, and set the file size to 0
                setRevisionLineInfo(revision, 0, 0, ancestorLineCount, null, null);
                revision.createDeletedHunk();
            }
            // A text file left at zero lines may mean the server diffed against an empty file, so
            // the content is exported and counted. An IO error leaves the count at zero, but a
            // repository error aborts the message.
            if (!revision.isBinaryOrOversize() && revision.isFile() && revision.getLineCount() == 0) {
                // we still have an empty file that isn't binary -
                // we need to add in the lines of the file (i.e. the server tried to make a diff against an empty file)
                try {
                    int lineCount = getFileLineCount(revision.getRevInfoKey(), diffTextCache, revision);
                    if (lineCount != 0) {
                        setRevisionLineInfo(revision, lineCount, lineCount, 0, null, null);
                        revision.createAdditionHunk();
                    }
                } catch (IOException e) {
                    // the line count stays as it is
                } catch (RepositoryClientException e) {
                    throw new DbException(e);
                }
            }
        }
        statusReporter.setMessage("Creating changeset " + context.getRevision() + " - processing modification " + physicalPath);
        insertNewRevision(revision, ancestorLink);
    }

    /**
     * Fills in a revision for a path with no stored history, using the server at the revision's
     * own number. The type comes from the change path's node kind, or from an info query when the
     * kind is unknown. Then come the line counts of non-oversize files, and then the properties.
     */
    private void fillInRevisionInfo(final SvnRevInfo revision, ChangePath changePath, DiffTextCache diffTextCache) throws DbException {
        SvnThrottledClient client = allocateClient();
        try {
            String url = repositoryInfo.getPathURL(revision.getPath(), revision.getSvnRevision());
            Revision rev = new Revision.Number(revision.getSvnRevision());
            // node kind 3 is unknown, 2 is a directory
            if (changePath.getNodeKind() != 3) {
                revision.setFileType(changePath.getNodeKind() == 2 ? 2 : 1);
            } else {
                // Depth 0 asks about the path itself only. The callback may only throw unchecked
                // exceptions, hence the wrapper.
                client.info2(url, rev, rev, 0, new InfoCallback() {
                    public void singleInfo(Info2 info) {
                        try {
                            revision.setFileType(info.getKind() == 2 ? 2 : 1);
                        } catch (Exception e) {
                            // not sure how this could happen
                            throw new SvnException(e);
                        }
                    }
                });
            }
            try {
                if (revision.getFileType() == 1 && ! revision.isOversize()) {
                    RevInfoKey key = revision.getRevInfoKey();
                    int lineCount = getFileLineCount(key, diffTextCache, revision);
                    revision.setLineCount(lineCount);
                    revision.setLinesAdded(lineCount);
                    revision.setLinesRemoved(0);
                    revision.createAdditionHunk();
                }
            } catch (IOException e) {
                throw new DbException(e);
            }
            try {
                // A failure to load properties is only logged, so the revision is still inserted
                // without properties.
                PropertyData[] properties = client.properties(url, rev, rev);
                revision.setProperties(properties, mimeMap);
            } catch (RepositoryClientException e) {
                // we were tripping up on symbolic links.
                Logs.APP_LOG.debug("Exception getting properties for fill in rev - probably a symbolic link", e);
            }
        } catch (RepositoryClientException e) {
            throw new DbException(e);
        } finally {
            returnClient(client);
        }
    }

    /**
     * Exports the content of the key's path and revision to a temp file and counts its lines. With
     * the diff cache enabled, the file comes from the cache and is attached to the revision as its
     * temp added file. Otherwise it is created in the repository temp dir and deleted afterwards.
     * A failed export logs a warning and returns 0.
     */
    private int getFileLineCount(RevInfoKey key, DiffTextCache diffTextCache, SvnRevInfo revision) throws IOException, DbException, RepositoryClientException {
        int lineCount = 0;
        LineCountingInputStream lcis = null;
        File contentFile;
        if (diffTextCache.isEnabled()) {
            contentFile = diffTextCache.getNewTempFile();
        } else {
            contentFile = File.createTempFile("filesize", null, repositoryInfo.getRepoTempDir());
        }
        try {
            long revNumber = Long.parseLong(key.getRev());
            if (cache.exportContent(key.getPath(), contentFile, revNumber)) {
                FileInputStream fis = new FileInputStream(contentFile);
                lcis = new LineCountingInputStream(new BufferedInputStream(fis));
                lcis.readFully();
                lcis.close();
                lineCount = lcis.getLineCount();
            } else {
                Logs.APP_LOG.warn("Unable to determine file size for " + key);
            }
        } finally {
            IOHelper.close(lcis);
            if (diffTextCache.isEnabled()) {
                revision.setTmpDiffAddedFile(contentFile);
            } else {
                IOHelper.deleteFile(contentFile);
            }
        }
        return lineCount;
    }

    /**
     * Returns the new revid, or -1 when the path already has a revision at this SVN revision. The
     * duplicate is logged and its temp diff files are deleted, because nothing else will clean
     * them up. Before the insert it makes sure parent directories exist, and inside tags it moves
     * the tag label from the ancestor to the new revision.
     */
    private int insertNewRevision(SvnRevInfo revision, AncestorLink ancestorLink) throws DbException, LicensePolicyException {
        // check if for this particular path and revision this record exists, if so
        // we log an error and skip it, because that is not expected
        int existingRevid = fileRevDAO.getPureRevId(revision.getPath(), revision.getSvnRevision());
        if (existingRevid != -1) {
            Logs.APP_LOG.error("Attempting to insert a revison which already exists for " + revision.getRevInfoKey());
            // we're going to make sure that we delete the temporary diff files
            diffTextCache.deleteFile(revision.getTmpDiffAddedFile());
            diffTextCache.deleteFile(revision.getTmpDiffRemovedFile());
            return -1;
        }

        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        // just make sure that there are valid parent directories for the revision
        if (! revision.isDead() && ! verifyParentDirs(revision.getPath())) {
            if (createAsRequired) {
                if (!initialImportInProgress) {
                    createParentDirs(revision.getPath());
                }
            } else {
                Logs.APP_LOG.warn("For revision " + revision.getPath() + "@" + revision.getSvnRevision() + " a parent directory is currently missing");
                createParentDirs(revision.getPath());
            }
        }
        int revid;
        // Inside a tag, the label moves from the ancestor to the new revision. An ancestor at a
        // different physical path, for example trunk/x behind tags/v1/x, is relinked as a
        // BRANCHPOINT.
        if (pathMatcher.getContainerId(revision.getPath()).startsWith("tag:")) {
            String tag = pathMatcher.getTag(revision.getPath());
            if (ancestorLink != null) {
                int ancestorRevId = ancestorLink.getRevids().get(0);
                SvnRevInfo ancestorRev = fileRevDAO.load(ancestorRevId);
                if (ancestorRev == null) {
                    Logs.APP_LOG.warn("Unable to find ancestor for " + revision.getRevInfoKey());
                } else {
                    fileRevDAO.removeTag(ancestorRevId, tag);
                    if (!ancestorRev.getPath().equals(revision.getPath())) {
                        ancestorLink = new AncestorLink(AncestorLink.Type.BRANCHPOINT, new int[]{ ancestorRevId });
                    }
                }
            }
            revid = fileRevDAO.insertNew(revision, ancestorLink, features.isStoreDiffs());
            fileRevDAO.addTag(revid, tag);
        } else {
            revid = fileRevDAO.insertNew(revision, ancestorLink, features.isStoreDiffs());
        }
        // Diff text is indexed against the new revid, so this must follow insertNew.
        if (features.isStoreDiffs()) {
            repositoryIndexer.indexDiffText(revision, revid, diffTextCache, fileRevDAO.getCommonRevInfoDAO());
        }

        return revid;
    }

    /**
     * Walks the parent's components from the top down, so /a/b/c.txt checks /a first and then
     * /a/b. It writes a directory revision for each one with no stored history and no change in
     * this message, which keeps inserted parents above their children.
     */
    private void createParentDirs(Path path) throws DbException, LicensePolicyException {
        Path parent = path.getParent();
        String[] components = parent.getComponents();
        Path parentPath = new Path();
        for (String component : components) {
            parentPath = new Path(parentPath, component);
            long csid = fileRevDAO.getLatestPathChange(parentPath);
            if (csid == -1) {
                // check to see if a creation is coming later
                ChangePath bestChange = context.getMostSpecificChange(parentPath);
                if (bestChange == null) {
                    SvnRevInfo dir = createFileRevision(parentPath);
                    dir.setFileType(2);
                    statusReporter.setMessage("Creating changeset " + context.getRevision() + " - adding parent path " + parentPath);
                    insertNewRevision(dir, null);
                }
            }
        }
    }

    /**
     * Walks up from the immediate parent to just below the root. It returns false when a parent
     * has no stored history and is not created in this message, or when a parent is deleted in
     * this message.
     */
    private boolean verifyParentDirs(Path path) throws DbException {
        Path parent = path.getParent();
        while (!parent.isRoot()) {
            long csid = fileRevDAO.getLatestPathChange(parent);
            ChangePath bestChange = context.getMostSpecificChange(parent);
            if (csid == -1) {
                // check to see if a creation is coming later
                if (bestChange == null || bestChange.getAction() == 'D') {
                    return false;
                }
            } else if (bestChange != null && bestChange.getAction() == 'D') {
                // possible parent deletion
                return false;
            }
            parent = parent.getParent();
        }
        return true;
    }

    /**
     * Set the properties for the file in the revision by copying from the ancestorRev and the
     * info into the revision properties, then converting to a string for storage in the DB
     *
     * @param revision the revision to set
     * @param info the diff information for the revision
     * @param ancestorProperties the properties from the ancestor revision (may be null)
     */
    private void setRevisionProperties(SvnRevInfo revision, ChangeInfo info, Map<String, String> ancestorProperties) {
        // Merge order matters: ancestor values first, then the keys removed by the diff, then the
        // updated values. For example, ancestor {a=1, b=2} with b removed and a updated to 3 gives
        // {a=3}. A null ancestor or null info skips its step.
        Map<String, String> properties = new HashMap<String, String>();
        if (ancestorProperties != null) {
            properties.putAll(ancestorProperties);
        }
        if (info != null) {
            for (String key : info.getRemovedProperties()) {
                properties.remove(key);
            }
            Map<String, String> updatedProperties = info.getUpdatedProperties();
            for (Map.Entry<String,String> entry : updatedProperties.entrySet()) {
                String key = entry.getKey();
                properties.put(key, entry.getValue());
            }
        }
        revision.setProperties(properties, mimeMap);
    }

    /**
     * Called from another thread to cancel whatever client is on loan. It is synchronized with
     * allocateClient and returnClient, so it sees the current client or none. Tree walks stop
     * separately, through statusReporter.isStopRequested.
     */
    public synchronized void requestStop() {
        if (currentClient != null) {
            currentClient.cancel();
        }
    }
}
