/*
 * Wraps one Subversion log message with the engine's repository info, cache and revision DAO, and
 * answers questions about its changed paths: which change covers a local path, whether a path was
 * moved by a delete plus a copy, and what file type each path has. File types are built lazily
 * into fileTypeMap on the first getFileType call. Node kinds are resolved from the message itself,
 * from other change paths lying below a path, from the latest stored revision, or from the copy
 * source. updateFiletypeAsDir rewrites the stored history of a path and its parents to directory
 * type. The class also builds SvnRevInfo records for this revision and writes them through the
 * DAO, where insertFileRevision needs setDb to have been given a non-null db first.
 */
package com.atlassian.fisheye.svn;

import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.LineCountState;
import com.evbevex.fisheye.svn.SvnAction;
import com.evbevex.fisheye.svn.SvnChangePath;
import com.evbevex.fisheye.svn.SvnLogMessage;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.util.ChangePathUtil;
import com.evbevex.fisheye.util.CustomFileNameMap;
import com.evbevex.fisheye.util.Pair;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.subversion.javahl.types.ChangePath;
import org.apache.subversion.javahl.types.NodeKind;

public class Svn2MessageContext {
    private final Svn2ClientPool clientPool;
    private final SvnRepositoryInfo repositoryInfo;
    private final RepositoryStatus status;
    private final SvnLogMessage message;
    
    private final Svn2Cache cache;
    private final Svn2RepositoryEngine engine;

    private final SvnRevInfoDAO fileRevisionDAO; // dao
    /**
     * Null until the first getFileType call builds it; maps local paths to 2 for a directory and 1
     * for a file, the values getFileTypeFromNodeKind gives those node kinds.
     */
    private Map<Path, Integer> fileTypeMap;
    /**
     * Filled and cached by the first getRevProps call, after the date, author and log properties
     * are removed.
     */
    private Map<String, String> revProps;
    /**
     * Set through setDb; insertFileRevision throws IllegalStateException while this is still null.
     */
    private _ItemSpace db;
    private final List<SvnChangePath> changePaths = new ArrayList<SvnChangePath>(); // change paths involved in this messageContext
    private DiffTextCache diffTextCache;

    /**
     * Paths that updateFiletypeAsDir has already visited; if the starting path is in this set, the
     * method returns at once without touching the DAO.
     */
    private Set<Path> updatedPaths = new HashSet<Path>(); // set updated paths

    public Svn2MessageContext(Svn2RepositoryEngine engine, DiffTextCache diffTextCache, SvnLogMessage message) {
        this.engine = engine;
        this.diffTextCache = diffTextCache;
        this.clientPool = engine.getClientPool();
        this.repositoryInfo = engine.getRepositoryInfo();
        this.status = engine.getStatus();
        this.message = message;
        this.cache = engine.getInternalRevisionCache();
        // A message without change paths leaves changePaths empty; the lookup methods below read
        // message.getChangePaths() again and apply their own null checks.
        if (message.getChangePaths() != null) {
            this.changePaths.addAll(message.getChangePaths());
        }
        this.fileRevisionDAO = cache.getFileRevisionDAO();
    }

    public Svn2RepositoryEngine getEngine() {
        return engine;
    }

    public long getRevision() {
        return message.getRevisionNumber();
    }

    public String getAuthor() {
        return message.getAuthor();
    }

    public long getDate() {
        return message.getDate().getTime();
    }

    public String getCommitMessage() {
        return message.getMessage();
    }

    public Iterable<SvnChangePath> getChangePaths() {
        return changePaths;
    }

    /**
     * Returns true if the change path is equal to or a parent path of the server path
     */
    private boolean isApplicableChangePath(String serverPath, SvnChangePath changePath) {
        return changePath.getPath().equals(serverPath) || ChangePathUtil.isSubPath(changePath.getPath(), serverPath);
    }

    /**
     * @param localPath
     * @return the ChangePath which indicates the most specific change
     */
    public SvnChangePath getMostSpecificChange(Path localPath) {
        SvnChangePath mostSpecific = null;
        if (message.getChangePaths() != null) {
            // Change paths hold server paths, so the local path is first translated to its server
            // path as of this revision before comparing.
            String serverPath = repositoryInfo.getServerPath(localPath, message.getRevisionNumber());
            for (SvnChangePath changePath : message.getChangePaths()) {
                if (isApplicableChangePath(serverPath, changePath)) {
                    // The longest covering path wins, and the strict comparison keeps the earlier
                    // one on a tie; e.g. for /trunk/src/A.java, changes on /trunk and /trunk/src
                    // both apply and /trunk/src is returned.
                    if (mostSpecific == null || changePath.getPath().length() > mostSpecific.getPath().length()) {
                        mostSpecific = changePath;
                    }
                }
            }
        }
        return mostSpecific;
    }

    /**
     * @param checkPath
     * @return the ChangePaths which are applicable to given changePath
     */
    public List<SvnChangePath> getApplicableChangePaths(SvnChangePath checkPath) {
        List<SvnChangePath> result = new ArrayList<SvnChangePath>();
        if (message.getChangePaths() != null) {
            for (SvnChangePath changePath : message.getChangePaths()) {
                // A change whose path equals checkPath also matches, so checkPath itself is in the
                // result whenever it belongs to this message; isPartOfAdd relies on this when it
                // skips the equal entry.
                if (isApplicableChangePath(checkPath.getPath(), changePath)) {
                    result.add(changePath);
                }
            }
        }
        return result;
    }

    public Path getLocalPath(SvnChangePath changePath) {
        return repositoryInfo.getLocalPath(changePath.getPath(), getRevision());
    }

    /**
     * A path counts as moved only when getMoveChangePaths finds both a covering delete or replace
     * and a copy whose source covers the path.
     */
    public boolean isPathMoved(String serverPath) {
        return getMoveDestination(serverPath) != null;
    }

    public Pair<SvnChangePath, SvnChangePath> getMoveChangePaths(String serverPath) {
        SvnChangePath deletingChange = null;
        SvnChangePath addingSourceChange = null;
        if (message.getChangePaths() != null) {
            // find the most specific delete and most specific add-from-source for this path

            for (SvnChangePath changePath : message.getChangePaths()) {
                ChangePath.Action action = changePath.getAction();
                // Deletion side: a covering delete or replace is kept if it is longer than the one
                // held so far, while a longer covering change of another kind clears it. The
                // length is measured only against the current deletingChange, so the outcome
                // follows the order of the change paths.
                if (ChangePathUtil.isSubPath(changePath.getPath(), serverPath)) { // assume that changePath covers one of localPaths

                    boolean deleteAction = action == ChangePath.Action.delete || action == ChangePath.Action.replace;
                    boolean moreSpecific = deletingChange == null || changePath.getPath().length() > deletingChange.getPath().length();

                    if (deleteAction && moreSpecific) {
                        deletingChange = changePath;
                    } else if (!deleteAction && moreSpecific) {
                        deletingChange = null;
                    }
                }

                // Copy side: the change's copy source must cover serverPath, and among add or
                // replace actions the one with the longest destination path is kept.
                if (changePath.getCopySrcPath() != null && ChangePathUtil.isSubPath(changePath.getCopySrcPath(), serverPath)) {
                    boolean addAction = action == ChangePath.Action.add || action == ChangePath.Action.replace;
                    boolean moreSpecific = addingSourceChange == null || changePath.getPath().length() > addingSourceChange.getPath().length();

                    // A more specific delete clears the copy source found so far, and other
                    // actions leave it as it is.
                    if(addAction && moreSpecific) {
                        addingSourceChange = changePath;
                    } else if(action == ChangePath.Action.delete && moreSpecific) {
                        // if a more specific change says that source is deleted, then path cannot be copied from it.
                        addingSourceChange = null;
                    }
                } // handle copy source
            }
        }

        // A copy without a matching delete is a plain copy, and a delete without a copy is a
        // removal, so both are needed to report a move.
        if (deletingChange != null && addingSourceChange != null) {
            return Pair.newInstance(deletingChange, addingSourceChange);
        }
        return null;
    }

    public String getMoveDestination(String serverPath) {
        Pair<SvnChangePath, SvnChangePath> movePair = getMoveChangePaths(serverPath);
        if (movePair == null) {
            return null;
        }
        return getMoveDestination(movePair, serverPath);
    }

    public String getMoveDestination(Pair<SvnChangePath, SvnChangePath> movePair, String serverPath) {
        // The part of serverPath below the deleted path is appended to the copy destination by
        // plain concatenation; with /old deleted and /new added from it, /old/f.txt maps to /new
        // followed by the remainder after /old.
        String subPath = ChangePathUtil.getRelativePath(movePair.getFirst().getPath(), serverPath);
        return movePair.getSecond().getPath() + subPath;
    }

    public Map<String, String> getRevProps() {
        // The three removed properties are already exposed by getDate, getAuthor and
        // getCommitMessage. The removals act on the map that message.getRevProps returns, and
        // because the result is cached they run only once.
        if (revProps == null) {
            revProps = message.getRevProps();
            revProps.remove("svn:date");
            revProps.remove("svn:author");
            revProps.remove("svn:log");
        }
        return revProps;
    }

    /**
     * @param path the path to find filetype for
     * @return the filetype of the given path, using fileTypeMap
     */
    public int getFileType(Path path) throws RepositoryClientException {
        // The map is built once per context, so later calls read the same snapshot.
        if (fileTypeMap == null) {
            createFileTypeMap();
        }

        if (fileTypeMap.containsKey(path)) {
            return fileTypeMap.get(path);
        } else {
            // Paths that no change in this message mapped default to 1, a file.
            return 1;
        }
    }

    /**
     * create fileTypeMap by going through each path and it's files, in the following order
     * - if node kind is dir or file
     * - if it's a subpath of another path
     * - if path is in db
     * - if there is a copy source path hints its old filetype
     *
     * if filetype of a dir is changed, all its parent dirs are also updated.
     *
     * @throws RepositoryClientException
     */
    private void createFileTypeMap() throws RepositoryClientException {
        fileTypeMap = new HashMap<Path, Integer>();
        Set<SvnChangePath> unknownNodeKinds = new HashSet<SvnChangePath>();

        // The repository root is always recorded as a directory.
        fileTypeMap.put(Path.ROOT, 2);
        for (SvnChangePath changePath : message.getChangePaths()) {
            // Lets a stop request abort the build between change paths.
            getStatus().throwOnStopRequested();
            NodeKind nodeKind = changePath.getNodeKind();
            Path path = repositoryInfo.getLocalPath(changePath.getPath(), getRevision());

            // Change paths outside the repository's mapping are skipped, so getFileType later
            // reports them as files.
            if (repositoryInfo.isPathInRepo(path)) {
                if (nodeKind == NodeKind.dir || nodeKind == NodeKind.file) {
                    fileTypeMap.put(path, getFileTypeFromNodeKind(nodeKind));
                } else { // nodekind is neither dir nor file
                    if (path.isRoot()) {
                        fileTypeMap.put(path, 2);
                    } else {
                        // A node of unknown kind that has another change path strictly below it
                        // must be a directory. It is marked at once, and its stored history and
                        // its parents' history are rewritten; this inner scan makes the pass
                        // quadratic in the number of change paths.
                        for (SvnChangePath subPath : message.getChangePaths()) {
                            if (ChangePathUtil.isStrictSubPath(changePath.getPath(), subPath.getPath())) {
                                fileTypeMap.put(path, 2);
                                updateFiletypeAsDir(path);
                                break;
                            }
                        }

                        // the path is not part of other paths, check last revision from database
                        if (!fileTypeMap.containsKey(path)) {
                            // Other unknown paths wait for the second pass, so that every type
                            // fixed by the message is already in the map.
                            unknownNodeKinds.add(changePath);
                        }
                    }
                }
            }
        }

        if (!unknownNodeKinds.isEmpty()) {
            for (SvnChangePath changePath : unknownNodeKinds) {
                Path path = repositoryInfo.getLocalPath(changePath.getPath(), getRevision());

                //check DB
                SvnRevInfo latestRev = cache.getLatestFileRevision(path);
                // A live stored record decides the type; a dead or missing record falls through to
                // the copy source.
                if (latestRev != null && !latestRev.isDead()) {
                    fileTypeMap.put(path, latestRev.isFile() ? 1 : 2);
                } else { // record not found from db
                    // explore change path source, and see if we know its old filetype from db
                    if (changePath.getCopySrcPath() != null) {
                        long srcRevision = changePath.getCopySrcRevision();
                        Path sourcePath = repositoryInfo.getLocalPath(changePath.getCopySrcPath(), srcRevision);

                        // For a copied path with no usable history, the type comes from the copy
                        // source: the latest stored change to the source at or before the copy
                        // revision is loaded and its file flag is used.
                        long sourceCsid = fileRevisionDAO.getLatestPathChangeUpto(sourcePath, srcRevision, true);
                        FileRevision sourceRev = cache.getFileRevision(new RevInfoKey(sourcePath, Long.toString(sourceCsid)));
                        if (sourceRev != null) {
                            fileTypeMap.put(path, sourceRev.isFile() ? 1 : 2);
                        }
                    }
                }
                // Paths that no check resolved default to 1, a file.
                if (!fileTypeMap.containsKey(path)) {
                    // which fail all checks
                    // set filetype to file
                    fileTypeMap.put(path, 1);
                }

                // Each resolved path's parent then gets directory treatment; the root is skipped
                // because it has no parent.
                if (!path.isRoot()) {
                    updateFiletypeAsDir(path.getParent());
                }

            }
        }
    }

    /**
     * path being added is a dir
     * go through each parent dir of the given path, and update it's filetype as dir;
     * when the parent is already marked as dir, the process completes
     *
     * @param path
     */
    public void updateFiletypeAsDir(Path path) {
        // do not need to update filetype if has been updated
        if (updatedPaths.contains(path)) {
            //todo shouldn't we also check the same for children? otherwise an added dir has its children not marked, right?
            return;
        }
        // The walk starts at path and climbs one parent per step, ending when it reaches the root,
        // so the root itself is processed only when it is the starting path.
        do {
            updatedPaths.add(path);
            //get last path change
            long latestCsid = fileRevisionDAO.getLatestPathChangeUpto(path, getRevision(), false);
            if (latestCsid != -1) {
                // If the latest stored revision is already a directory, the whole walk stops here,
                // leaving the remaining ancestors as they are.
                if (!fileRevisionDAO.isDir(fileRevisionDAO.getRevId(path, latestCsid))) {
                    // update the whole revision map to filetype dir
                    Svn2FileHistory history = cache.getFileHistory(path, true);
                    {
                        // find revision backwards from current revision
                        TreeMultimap headMultimap = TreeMultimap.create();
                        // headMap excludes the current revision. Copying into a TreeMultimap
                        // orders the revisions by key and then by their natural order, and the
                        // walk goes back from the newest, retyping to 2 until it reaches a
                        // directory or a dead revision, neither of which is changed.
                        SortedMap<Long, Collection<FileRevision>> headMap = history.getRevisionMap().asMap().headMap(getRevision());
                        for (Map.Entry<Long, Collection<FileRevision>> entry : headMap.entrySet()) {
                            headMultimap.putAll(entry.getKey(), entry.getValue());
                        }
                        List<FileRevision> fileRevisions = new ArrayList(headMultimap.values());

                        ListIterator<FileRevision> iterator = fileRevisions.listIterator(fileRevisions.size());
                        while (iterator.hasPrevious()) {
                            FileRevision revision = iterator.previous();
                            if (revision.isDir()) {
                                break;
                            }
                            if (revision.isDead()) {
                                break;
                            }
                            fileRevisionDAO.updateFileType(revision.getRevID(), 2);
                        }
                    }
                    {
                        // find revision forwards from current revision
                        TreeMultimap tailMultimap = TreeMultimap.create();
                        // tailMap includes the current revision. Going forward, a directory
                        // revision stops the walk unchanged, while a dead revision is retyped
                        // before the walk stops, unlike the backward walk above.
                        SortedMap<Long, Collection<FileRevision>> tailMap = history.getRevisionMap().asMap().tailMap(getRevision());
                        for (Map.Entry<Long, Collection<FileRevision>> entry : tailMap.entrySet()) {
                            tailMultimap.putAll(entry.getKey(), entry.getValue());
                        }
                        for (Object o : tailMultimap.values()) {
                            FileRevision revision = (FileRevision) o;
                            if (revision.isDir()) {
                                break;
                            }
                            fileRevisionDAO.updateFileType(revision.getRevID(), 2);
                            if (revision.isDead()) {
                                break;
                            }
                        }
                    }
                } else {
                    // Leaves the do-while entirely, not just this branch.
                    break;
                }
            }
            path = path.getParent();
        }
        while (!path.isRoot());
    }

    /**
     * unknown, none and any other kind give -1, but createFileTypeMap calls this only for dir or
     * file, so -1 is never stored there.
     */
    public int getFileTypeFromNodeKind(NodeKind nodeKind) {
        switch (nodeKind) {
            case dir:
                return 2;
            case file:
                return 1;
            case unknown:
                return -1;
            case none:
                return -1;
            default:
                return -1;
        }
    }

    public String getRepositoryRoot() {
        return repositoryInfo.getRepositoryRoot(getRevision());
    }

    public SvnRepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    public Svn2ClientPool getClientPool() {
        return clientPool;
    }

    /**
     * The record carries this revision's number, author, date and message, starts with no line
     * counts and file type 1, and takes branch, trunk-like flag and logical path from the path
     * matcher.
     */
    public SvnRevInfo createFileRevision(Path physicalPath) {
        SvnRevInfo revision = new SvnRevInfo();
        revision.setSVNRevision(getRevision());
        revision.setAuthor(getAuthor());
        revision.setDate(getDate());
        revision.setComment(getCommitMessage());
        revision.setPath(physicalPath);
        revision.setLineCountState(LineCountState.NONE);
        setPathInfo(revision);
        revision.setFileType(1);
        return revision;
    }

    public void setPathInfo(SvnRevInfo revision) {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        Path path = revision.getPath();
        // Trunk-like means the path is neither a tag nor a branch.
        boolean isTrunkLike = !pathMatcher.isTag(path) && !pathMatcher.isBranch(path);
        revision.addBranch(repositoryInfo.getPathMatcher().getEffectiveBranch(path));
        revision.setTrunkLike(isTrunkLike);
        revision.setLogicalPath(pathMatcher.getLogicalPath(path));
    }

    public void setDb(_ItemSpace db) {
        this.db = db;
    }

    public CustomFileNameMap getFileNameMap() {
        return repositoryInfo.getSvnConfig().getRootConfig().getRawMimeMap();
    }

    /**
     * True when another change whose path equals or contains this one's is an add. The size check
     * skips the scan when the only applicable change is the given one.
     */
    public boolean isPartOfAdd(SvnChangePath changePath) {
        final List<SvnChangePath> applicablePaths = getApplicableChangePaths(changePath);
        if (applicablePaths.size() > 1) {
            // another applicable change being an add makes this change part of it
            for (SvnChangePath applicablePath : applicablePaths) {
                if (!applicablePath.equals(changePath)) {
                    if (SvnAction.isAddAction(applicablePath.getAction())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int insertFileRevision(SvnRevInfo svnRevInfo) throws DbException, LicensePolicyException {
        if (db == null)
            throw new IllegalStateException("DB Write lock is not held");

        final SvnRevInfoDAO fileRevDAO = fileRevisionDAO;
        final Path path = svnRevInfo.getPath();
        // check if the fileRev exists, don't do anything(stop processing) if it does. don't set any info.
        final int existingRevid = fileRevDAO.getPureRevId(path, svnRevInfo.getSvnRevision());
        // If a revision already exists for this path and SVN revision, an error is logged and -1
        // is returned with nothing written.
        if (existingRevid != -1) {
            Logs.APP_LOG.error("Attempting to insert a revision which already exists for " + svnRevInfo.getRevInfoKey());
            return -1;
        }

        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        boolean tagRevision = false;
        // A path under a tag counts as a tag revision unless it is a copy below the tag root; a
        // copy landing exactly on the tag root still counts. The resulting flag decides both the
        // last argument to insertNew and whether a tag is attached.
        if (pathMatcher.isTag(path)) {
            tagRevision = !svnRevInfo.isCopy() || pathMatcher.isTagRoot(path);
        }

        final int revid = fileRevDAO.insertNew(svnRevInfo, svnRevInfo.getAncestorLink(), !tagRevision);
        if (tagRevision) {
            String tag = pathMatcher.getTag(path);
            // The tag name comes from the path matcher and is attached to the newly inserted
            // revid.
            fileRevDAO.addTag(revid, tag);
        }
        return revid;
    }

    /**
     * Overwrites the stored author, comment, date, state, copy source, line counts, properties and
     * binary flag of an existing revid with one DAO call each; unlike insertFileRevision it does
     * not check db.
     */
    public void updateRevision(int revid, SvnRevInfo revision) {
        final SvnRevInfoDAO fileRevDAO = fileRevisionDAO;
        fileRevDAO.updateAuthor(revid, revision.getAuthor());
        fileRevDAO.updateComment(revid, revision.getComment());
        fileRevDAO.updateDate(revid, revision.getDate());
        fileRevDAO.updateState(revid, revision);
        fileRevDAO.updateCopySource(revid, revision);
        fileRevDAO.updateLineCount(revid, revision.getLineCount(), revision.getLinesAdded(), revision.getLinesRemoved(), revision.getLineCountState());
        fileRevDAO.storeSvnProperties(revid, revision.getProperties());
        fileRevDAO.updateBinary(revid, revision.isBinary());
    }

    public RepositoryStatus getStatus() {
        return status;
    }

    public DiffTextCache getDiffTextCache() {
        return diffTextCache;
    }
}
