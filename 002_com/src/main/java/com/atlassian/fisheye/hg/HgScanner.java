/*
 * Indexes a Mercurial repository by running hg commands through HgContext and writing what they
 * print into the cache's changeset and file-revision DAOs. start must run before any scanning,
 * because it takes both DAOs from the cache and builds the change parser. The parser's per-commit
 * callback is processHgCommit. Commit hashes from getUnseenBranchCommits go to slurpCommits, which
 * runs one log command per commit; the parser then calls back once per parsed commit, which stores
 * a changeset when the commit touches the watched area and records one revision per affected file.
 * Line counts come from the first located parent revision plus the diff counts, and each stored
 * changeset's adjusted date is pushed at least one second past its indexed parents'. Cloning,
 * pulling, tag sync, content indexing and closing vanished branches are the other base-scanner
 * hooks handled here.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fisheye.dvcs.DvcsScanner;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessRuntimeException;
import com.atlassian.fisheye.dvcs.handler.StatusProcessHandler;
import com.atlassian.fisheye.hg.client.HgChangeParser;
import com.atlassian.fisheye.hg.client.HgCommandBuilder;
import com.atlassian.fisheye.hg.client.HgCommitDetails;
import com.atlassian.fisheye.hg.client.HgContext;
import com.atlassian.fisheye.hg.client.HgDiffInfo;
import com.atlassian.fisheye.hg.db.HgChangeSet;
import com.atlassian.fisheye.hg.db.HgChangeSetDAO;
import com.atlassian.fisheye.hg.db.HgRevInfo;
import com.atlassian.fisheye.hg.db.HgRevInfoDAO;
import com.atlassian.utils.process.BaseOutputHandler;
import com.atlassian.utils.process.LineOutputHandler;
import com.atlassian.utils.process.ProcessException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.IndexingContext;
import com.evbevex.fisheye.rep.LinecountCalculator;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.FileSystemUtils;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.Timer;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mercurial repository scanner, used to scan a hg repository and import all its changesets.
 */
public class HgScanner extends DvcsScanner<HgRevInfo, HgChangeSet, HgCache, CommonStringTables> {
    /**
     * Tag name that getTagsInRepo drops from the tag listing, so it is never stored as a Tag.
     */
    private static final String TIP = "tip";
    /**
     * Runs every hg command and maps repository paths to local paths; set once in the constructor.
     */
    private final HgContext context;
    /**
     * Created in start and reused for every commit, so it must be reset before each command it
     * parses.
     */
    private HgChangeParser changeParser;
    /**
     * File-revision and changeset DAOs, both taken from the cache in start; they are null before
     * start runs.
     */
    private HgRevInfoDAO fileRevDAO;
    private HgChangeSetDAO csDAO;
    /**
     * Matches one tag-listing line: name, whitespace, local revision number, colon, 12 hex digits.
     * For "release 1   5:0123456789ab" group 1 is "release 1" and group 3 is "0123456789ab"; the
     * lazy name group still takes inner spaces because matches() must cover the whole line.
     */
    private static final Pattern TAGINFO_PATTERN = Pattern.compile("(.+?)\\s+(\\d+):([0-9a-fA-F]{12})");
    /**
     * Matches a local revision number, a colon, a 40-hex-digit hash, one space, then at least one
     * further character.
     */
    static final Pattern FEPARENTS_PATTERN = Pattern.compile("(\\d+):([0-9a-fA-F]{40}) (.+?)");

    private FileSystemUtils fileSystemUtils = null;

    public HgScanner(RepositoryConfig repoConfig, IndexingContext indexingContext, CommonIndexer indexer,
                     LogicalPathMatcher logicalPathMatcher, HgContext context, LinecountCalculator linecountCalculator) {
        // The DAOs and parser stay unset here; start fills them once the cache is known.
        super(repoConfig, indexingContext, indexer, logicalPathMatcher, linecountCalculator);
        this.context = context;
    }

    private void createChangeParser() {
        // The anonymous subclass sends each commit the parser completes to processHgCommit.
        // processCommit may only throw DbException, so a LicensePolicyException is wrapped in an
        // unchecked DvcsProcessRuntimeException; processChange unwraps it again.
        this.changeParser = new HgChangeParser(getEncoding(), getStatus(), getDiffTextCache(), getRepositoryConfig().getAllowRules()) {
            @Override
            protected boolean processCommit(HgCommitDetails commitDetails) throws DbException {
                try {
                    return processHgCommit(commitDetails);
                } catch (LicensePolicyException e) {
                    throw new DvcsProcessRuntimeException(e);
                }
            }
        };
    }

    /**
     * Lets a caller inject the helper; when it is set first, the Spring lookup in
     * getFileSystemUtils is skipped.
     */
    protected void setFileSystemUtils(FileSystemUtils fileSystemUtils) {
        this.fileSystemUtils = fileSystemUtils;
    }

    protected FileSystemUtils getFileSystemUtils() {
        // Lazy lookup of the "fileSystemUtils" component on first use, cached in the field
        // afterwards.
        if (this.fileSystemUtils == null) {
            this.fileSystemUtils = (FileSystemUtils) SpringContext.getComponent("fileSystemUtils");
        }
        return this.fileSystemUtils;
    }

    @Override
    public void start(HgCache cache) throws DbException, ConfigException {
        // The base start runs first so that getCache and the status and encoding accessors are
        // ready before the DAOs and parser are built from them.
        super.start(cache);
        fileRevDAO = cache.getFileRevisionDAO();
        csDAO = cache.getChangeSetDAO();

        createChangeParser();
    }

    @Override
    protected void performClone(File cloneLocation) throws ConfigException {
        // The handler collects the command's stderr and stdout, which the failure message below
        // appends when they are non-empty.
        StatusProcessHandler handler = new StatusProcessHandler(getEncoding(), getStatus());
        getStatus().setMessage("Cloning repository");
        try {
            IOHelper.mkdirs(cloneLocation);
            // Clone is done as init followed by the regular pull, so a first clone and a later
            // update fetch changesets the same way. Clone details are stored only after the pull
            // succeeds.
            context.executeCommand(HgCommandBuilder.createInitCommand(), handler);
            fetchLatest();
            getContext().storeCloneDetails();
        } catch (ProcessException e) {
            // A failed init or pull removes the partly built clone directory so that a later
            // attempt starts from scratch; the IOException path below leaves the directory alone.
            FileUtils.deleteTree(cloneLocation);
            final String message = obfuscate("Unable to clone remote repository: " + context.getScmConfig().getRemoteLocation() +
                    (!StringUtil.nullOrEmpty(handler.getError()) ? "\n - " + handler.getError() : "") +
                    (!StringUtil.nullOrEmpty(handler.getStdOut()) ? "\n - " + handler.getStdOut() : ""));
            getStatus().setEngineError(message);
            throw new ConfigException(message, e);
        } catch (ConfigException e) {
            FileUtils.deleteTree(cloneLocation);
            throw e;
        } catch (IOException e) {
            throw new ConfigException("Unable to clone remote repository", e);
        }
    }

    @Override
    protected void fetchLatest() throws ConfigException {
        StatusProcessHandler handler = new StatusProcessHandler(getEncoding(), getStatus());
        try {
            // The pull uses the remote location with credentials, while the error message below is
            // built from the plain remote location.
            final HgCommandBuilder pullCommand = HgCommandBuilder.createPullCommand(getRemoteLocationWithCredentials());
            // For SSH-authenticated repositories, hg is pointed at the SSH wrapper, with spaces in
            // its path escaped so the command line stays one argument.
            if (context.getScmConfig().isSshAuthenticatedRepo()) {
                pullCommand.setSshCommand(getFileSystemUtils().spaceEscapeFilePath(SshWrapper.getPathToWrapper()));
            }
            context.executeCommand(pullCommand, handler);
        } catch (ProcessException e) {
            final String message = obfuscate("Unable to pull from remote repository: " + context.getScmConfig().getRemoteLocation() +
                    (!StringUtil.nullOrEmpty(handler.getError()) ? "\n - " + handler.getError() : "") +
                    (!StringUtil.nullOrEmpty(handler.getStdOut()) ? "\n - " + handler.getStdOut() : ""));
            getStatus().setEngineError(message);
            throw new ConfigException(message, e);
        }
    }

    @Override
    protected boolean processTags() throws DvcsProcessException, DbException {
        // Reports true if at least one tag was added or moved.
        boolean updated = false;
        Set<Tag> tags = getTagsInRepo();
        for (Tag tag : tags) {
            if (processTag(tag)) {
                updated = true;
            }
        }
        ((HgCache) getCache()).pruneDeletedTags(tags);
        return updated;
    }

    private Set<Tag> getTagsInRepo() throws DvcsProcessException {
        final Set<Tag> tags = new HashSet<Tag>();
        // Lines that do not match TAGINFO_PATTERN are silently skipped.
        context.executeCommand(HgCommandBuilder.createListTagsCommand(), new LineOutputHandler(getEncoding()) {
            @Override
            protected void processLine(int lineNum, String line) {
                final Matcher matcher = TAGINFO_PATTERN.matcher(line);
                if (matcher.matches()) {
                    final String tag = matcher.group(1);
                    String tagCommitHash = matcher.group(3);
                    if (!TIP.equals(tag)) {
                        // The listing shows only 12 hex digits, so the hash is widened to the full
                        // changeset id through the changeset DAO before the Tag is built.
                        tags.add(new Tag(tag, csDAO.getLongCommitHash(tagCommitHash)));
                    }
                }
            }
        });

        return tags;
    }

    private boolean processTag(Tag tag) throws DbException {
        // Three cases: the tag is unknown, the same tag is stored, or the stored tag differs from
        // the one in hg.
        Tag currentTag = csDAO.getTag(tag.getName()); //returns null if tag can't be found
        // A stored tag that differs from the new one is removed first, so the cache never holds
        // both the old and the new target of one name.
        if (currentTag != null && !tag.equals(currentTag)) {
            getCache().removeTag(currentTag);
        }
        // hashEquals also covers an unknown tag (currentTag null), so new tags are applied too.
        if (!tag.hashEquals(currentTag)) {
            try {
                getCache().applyTag(tag);
            } catch (DvcsProcessException e) {
                String message = "Error processing tag '" + tag.getName() + "' for commit '" + tag.getChangesetId() + "'";
                Logs.APP_LOG.error(message, e);
                context.getConfig().getStatus().setEngineError(message, e);
                return false;

            }
            csDAO.addTag(tag);
            return true;
        } else {
            //tag has not been changed
            return false;
        }
    }

    @Override
    protected boolean slurpCommits(String currentIndexedHead, List<String> commits) throws DvcsProcessException, LicensePolicyException {
        // Each commit gets its own log command, parsed by the shared change parser; the loop stops
        // between commits when a stop is requested. Both exits return true.
        for (String commit : commits) {
            getStatus().setMessage("Indexing commit " + commit);
            final HgCommandBuilder command = HgCommandBuilder.createFeLogCommand(commit);
            processChange(command);
            if (isStopRequested()) {
                return true;
            }
        }

        return true;
    }

    private void processChange(HgCommandBuilder command) throws LicensePolicyException, DvcsProcessException {
        try {
            // The parser keeps state from the previous command, so it is reset before each run.
            changeParser.resetParser();
            context.executeCommand(command, changeParser);
        } catch (DvcsProcessException e) {
            // If the cause is a LicensePolicyException it is rethrown as such, so callers see the
            // license failure rather than a generic process error.
            e.rethrowCauseIfItsA(LicensePolicyException.class);
            throw e;
        }
    }

    @Override
    protected HgRevInfoDAO getDvcsRevInfoDAO() {
        return fileRevDAO;
    }

    protected HgCommandBuilder getListCommitsCommand(String currentIndexed) {
        // Lists commits after currentIndexed on all branches; getUnseenBranchCommits uses it for
        // the main branch.
        return HgCommandBuilder.createListCommitsCommand(currentIndexed);
    }

    protected HgCommandBuilder getListBranchCommitsCommand(String currentIndexed, String branchHead, String branch) {
        // Only the base revision and branch name reach the command; branchHead is not passed on.
        return HgCommandBuilder.createListBranchCommitsCommand(currentIndexed, branch);
    }

    @Override
    protected HgChangeParser getChangeParser() {
        return changeParser;
    }

    @Override
    protected String getRevisionContentKey(DvcsRevInfo revision) {
        // todo override with hg command
        return String.valueOf(revision.getRevID());
    }

    @Override
    protected HgContext getContext() {
        return context;
    }

    @Override
    protected void handleSlurpException(Throwable e) throws ConfigException {
        // Only ConfigExceptions are inspected; anything else, or a ConfigException whose cause
        // chain matches none of the known hg messages, goes to the base handler.
        boolean handled = false;
        if (e instanceof ConfigException) {
            Throwable t = e;
            // Walks the cause chain outward from e and skips links with no message, stopping at
            // the first one that matches a known failure.
            while (t != null) {
                if (t.getMessage() == null) {
                    t = t.getCause();
                    continue;
                }
                // This message text means the hg executable could not be started.
                if (t.getMessage().startsWith("Cannot run program \"hg\"")) {
                    getStatus().setEngineError("Configuration Error: Cannot find \"hg\" binary: Please set in \"Admin\" -> \"Server Settings\"->\"HG Executable\"");
                    handled = true;
                    break;
                } else if (t.getMessage().contains(context.getScmConfig().getRemoteLocation() + " not found!")) {
                    getStatus().setEngineError("Configuration Error: Repository " +
                            context.getScmConfig().getRemoteLocation() + " not found");
                    handled = true;
                    break;
                } else if (t.getMessage().contains("abort: There is no Mercurial repository here (.hg not found)")) {
                    getStatus().setEngineError("Repository scan failed due to local clone corruption: Try \"Re-index\"");
                    handled = true;
                    break;
                }
                t = t.getCause();
            }
        }
        if (!handled) {
            super.handleSlurpException(e);
        }

    }

    /**
     * Overridden so that the main branch is processed up to the tip, covering the heads of all branches.
     */
    @Override
    protected boolean processBranch(Branch branchInScm) throws DbException, DvcsProcessException {
        // Only the main branch is handled differently; every other branch goes straight to the
        // base implementation.
        if (!branchInScm.getName().equals(context.getMainBranchName())) return super.processBranch(branchInScm); //nothing special
        // A clone is changed so that the branch object passed in keeps its real head. Setting the
        // tip as head makes the base method walk up to the tip, covering every head.
        Branch fakeAllBranchesBranch = branchInScm.clone();
        fakeAllBranchesBranch.setLatestChangeSetId(context.getTip()); //force all heads to be processed
        return super.processBranch(fakeAllBranchesBranch);
    }

    @Override
    protected List<String> getUnseenBranchCommits(String currentIndexed, String branchHead, String branch) throws DvcsProcessException {
        HgCommandBuilder command;
        // We special case this command due to Hg's inability to handle the bookmark/branch distinction properly
        // The consequences for us is that when we don't specify a branch, we need the command to cover all heads
        // for all branches (including branch-less bookmarks)
        if (branch != null && branch.equals(context.getMainBranchName())) {
            command = getListCommitsCommand(currentIndexed);
        } else {
            command = getListBranchCommitsCommand(currentIndexed, branchHead, branch);
        }

        final List<String> result = new ArrayList<String>();
        LineOutputHandler handler = new LineOutputHandler(getEncoding()) {
            protected void processLine(int lineNum, String line) {
                // Each output line is tab-separated, and the second field is taken as the commit
                // hash.
                final List<String> hashes = Arrays.asList(line.split("\t"));
                final String commitHash = hashes.get(1);

                // Commits already in the changeset table are skipped. Once blockSize new hashes
                // are collected, the next unseen one cancels the command. With a block size of 3,
                // the fourth new hash cancels, and at most 3 hashes are returned.
                if (!getChangeSetDAO().exists(commitHash)) {
                    if (result.size() >= getContext().getScmConfig().getBlockSize()) {
                        cancelProcess();
                    } else {
                        result.add(commitHash);
                    }
                }
            }
        };

        context.executeCommand(command, handler);
        return result;
    }

    private boolean processHgCommit(HgCommitDetails commitDetails) throws DbException, LicensePolicyException {
        String commitHash = commitDetails.getCommitHash();
        // A commit that is already stored returns false and writes nothing, so replayed log output
        // is harmless.
        if (csDAO.exists(commitHash)) {
            return false;
        }

        Logs.APP_LOG.debug("Processing commit " + commitHash);
        boolean result = processChangeSet(commitDetails);
        // File revisions are processed even when no changeset was created; processFileRevisions
        // filters each diff by the watched area on its own.
        processFileRevisions(commitDetails);

        if (result) {
            // The commit counts as processed for its branch only when a changeset was actually
            // stored.
            addProcessedCommit(commitDetails.getBranch(), commitHash);
        }
        return result;
    }

    /**
     * Check if the specified HgCommitDetails is for a commit that affects a path in the file tree currently being
     * indexed.
     * <p/>
     * This method is naive - it answers yes if any of the diffs are for a path that is indexed. It does not check
     * whether a path is being excluded by a rule.
     *
     * @param commitDetails to determine if the corresponding commit should be indexed (create a changeset)
     * @return true if this commit affects a path that is indexed.
     * @throws com.evbevex.fisheye.rep.DbException if something goes wrong querying the DB (checking the watchedAreas in the repo)
     */
    protected boolean shouldIndexChangeSet(HgCommitDetails commitDetails) throws DbException {

        // A commit with no diffs is always indexed. After that, a diff in the watched area, a tag
        // or more than one parent each make the changeset indexable.
        if (commitDetails.getDiffInfoList().isEmpty()) {
            return true;
        }

        for (HgDiffInfo diffInfo : commitDetails.getDiffInfoList()) {
            if (shouldProcessFileRevision(diffInfo)) {
                return true;
            }
        }

        String[] tags = commitDetails.getTags();
        if (tags != null && tags.length > 0) {
            //has a tag, index it regardless
            return true;
        }

        if (commitDetails.getParents().size() > 1) {
            //this is a merge commit, index anyway
            return true;
        }
        return false;
    }

    private boolean processChangeSet(HgCommitDetails commitDetails) throws DbException, LicensePolicyException {
        if (shouldIndexChangeSet(commitDetails)) {
            // The branch point is recorded before the changeset is stored, and only for indexable
            // commits.
            updateBranchPoints(commitDetails);

            //first create the changeset
            HgChangeSet changeset = new HgChangeSet(commitDetails.getCommitHash(), fileRevDAO);
            changeset.setAuthor(commitDetails.getAuthor());
            changeset.setComment(commitDetails.getDescription());
            changeset.setDate(commitDetails.getDate().getTime());
            changeset.setBranch(commitDetails.getBranch());
            changeset.setParents(commitDetails.getParents());

            // Sub-branch bookkeeping runs only when lines-of-code counting is enabled. The
            // sub-branches are computed before the store and saved after it.
            boolean isLocEnabled = getRepositoryConfig().isLocEnabled();
            List<HgSubBranch> updatedSubBranches = Collections.emptyList();
            if (isLocEnabled) {
                updatedSubBranches = updateSubBranchInfo(changeset);
            }

            // Example: a commit dated 9,500 ms whose indexed parent has adjusted date 10,000 gets
            // max(9,500, 11,000) = 11,000. Parents not in the changeset table are ignored.
            long adjustedDate = commitDetails.getDate().getTime();
            //make sure the adjusted date is later than the adjusted date of every indexed parent
            for (String parent : commitDetails.getParents()) {
                HgChangeSet csParent = csDAO.load(parent);
                if (csParent != null) {
                    adjustedDate = Math.max(adjustedDate, csParent.getAdjustedDate() + 1000L);
                }
            }
            changeset.setAdjustedDate(adjustedDate);
            // The adjusted date is also put back on the commit details, because createRevInfo
            // copies it into every file revision of this commit.
            commitDetails.setAdjustedDate(adjustedDate);

            //add changeset to changeset table
            csDAO.store(changeset);
            if (isLocEnabled) {
                for (HgSubBranch subBranch : updatedSubBranches) {
                    getCache().saveSubBranch(subBranch);
                }
            }
        } else {
            //this commit did not add a new changeset, so we need to update the parent graph for this commit
            csDAO.updateParentGraph(commitDetails.getCommitHash(), commitDetails.getParents());

            if (Logs.APP_LOG.isDebugEnabled()) {
                Logs.APP_LOG.debug(String.format("[%s]: Ignoring changeset %s; it does not contain any changes in the watched area",
                        getCache().getRepositoryName(), commitDetails.getCommitHash()));
            }
            return false;
        }
        return true;
    }

    private List<HgSubBranch> updateSubBranchInfo(HgChangeSet changeset) throws DbException {
        // Returns every sub-branch created or changed for this changeset; processChangeSet saves
        // them only after the changeset is stored.
        List<HgSubBranch> updatedSubBranches = new ArrayList<HgSubBranch>();
        List<String> parents = changeset.getParents();
        String firstParent = parents.isEmpty() ? null : parents.get(0);
        // Other children of the first parent are its siblings. Removing this changeset's own id
        // leaves only real siblings.
        List<String> siblings = firstParent == null ? Collections.<String>emptyList() : csDAO.loadChildIds(firstParent);
        HgChangeSet parentCS = csDAO.load(firstParent);
        siblings.remove(changeset.getId());

        // A new sub-branch starts for a root commit, for a fork (the parent already has other
        // children), for a parent not indexed, or for a parent on a different named branch.
        // Otherwise the changeset extends its parent's sub-branch.
        if (parents.isEmpty() || !siblings.isEmpty() ||
                parentCS == null || !parentCS.getBranch().equals(changeset.getBranch())) {
            //this changeset is in a new subChain, so create a new HgSubBranch
            changeset.setSubBranch(changeset.getId(), ((HgCache) getCache()).getStringTables().changeSetIdDB.find(changeset.getId()));
            //if child of existing changeset, find start of parent's subBranch
            String parentSubBranch = parentCS == null ? null : parentCS.getSubBranch();
            // The id of the parent's sub-branch links the new sub-branch to the one it forked
            // from.
            long parentSubBranchId = ((HgCache) getCache()).getStringTables().changeSetIdDB.find(parentSubBranch);
            //new subbranch
            HgSubBranch subBranch = new HgSubBranch(changeset.getId(), firstParent, parentSubBranchId);
            updatedSubBranches.add(subBranch);
        } else {

            //otherwise add this commit to it's parent's subChain
            HgSubBranch subBranch = getCache().getSubBranch(parentCS.getSubBranch());
            changeset.setSubBranch(parentCS.getSubBranch(), parentCS.getSubBranchId());
            subBranch.setLastCommitOnBranch(changeset.getId());
            updatedSubBranches.add(subBranch);
        }
        // For a two-parent merge whose second parent is indexed, the second parent's sub-branch is
        // closed at this commit.
        if (parents.size() == 2) {
            //this is a merge commit of two branches, end the sub-branch of the second parent
            HgChangeSet parentCS2 = csDAO.load(parents.get(1));
            if (parentCS2 != null) {
                HgSubBranch oldSubBranch = getCache().getSubBranch(parentCS2.getSubBranch());
                oldSubBranch.setEndingMergeCommit(changeset.getId(), parentCS2.getId());
                updatedSubBranches.add(oldSubBranch);
            }
        }
        return updatedSubBranches;
    }

    private void updateBranchPoints(HgCommitDetails commitDetails) throws DbException {
        //todo This assumes the history is linear for now
        if (!getCache().isBranchPointIndexed(commitDetails.getBranch())) {
            //a branch point isn't indexed for this branch yet, but first commit may not have parents!
            String parent = "0000000000000000000000000000000000000000"; //initial rev has no previous parent
            if (!commitDetails.getParents().isEmpty()) {
                parent = commitDetails.getParents().get(0);
            }
            getCache().addBranchPoint(commitDetails.getBranch(), commitDetails.getCommitHash(), parent);
        }
    }

    
    private boolean isPathInRepo(String path) {
        // Maps the hg path to a local path first, then checks it against the watched area.
        return context.isPathInRepo(context.getLocalPath(path));
    }

    private boolean shouldProcessFileRevision(HgDiffInfo diffInfo) throws DbException {
        // A move counts if either end lies in the watched area, so moves into or out of it are
        // seen; every other change is judged by its target path only.
        if (diffInfo.isMove()) {
            return isPathInRepo(diffInfo.getFromPath()) || isPathInRepo(diffInfo.getToPath());
        } else {
            return isPathInRepo(diffInfo.getToPath());
        }
    }

    private void processFileRevisions(HgCommitDetails commitDetails) throws DbException, LicensePolicyException {
        for (HgDiffInfo hgDiffInfo : commitDetails.getDiffInfoList()) {
            //check if this path is in the repo, and thus should be indexed
            if (shouldProcessFileRevision(hgDiffInfo)) {
				// Order matters: the merge check runs first, then newly added, then move or copy,
				// then deletion, with modification as the fallback. A diff flagged as both move
				// and deletion is therefore handled as a move.
				if (hgDiffInfo.isMerge()) {
                    getCache().addMergeCommit(hgDiffInfo, commitDetails);
				} else if (hgDiffInfo.isNewlyAdded()) {
                    processAddition(commitDetails, hgDiffInfo);
                } else if (hgDiffInfo.isMove() || hgDiffInfo.isCopy()) {
                    processMoveOrCopy(commitDetails, hgDiffInfo);
                } else if (hgDiffInfo.isDeletion()) {
                    processDeletion(commitDetails, hgDiffInfo);
                } else {
                    processModification(commitDetails, hgDiffInfo);
                }
            }
        }
    }

    /**
     * Fills the fields that every file revision of a commit shares. Callers then set the change
     * kind and line counts, and for deletions and moves they replace the path.
     */
    private HgRevInfo createRevInfo(HgCommitDetails commitDetails, HgDiffInfo diffInfo) {
        /******************************************************************
         *               COMMON COLUMNS FOR ALL REVISIONS
         ******************************************************************/
        HgRevInfo revInfo = new HgRevInfo();
        //comment
        revInfo.setComment(commitDetails.getDescription());
        //author
        revInfo.setAuthor(commitDetails.getAuthor());
        //date
        revInfo.setDate(commitDetails.getDate().getTime());
        //pathName
        revInfo.setPath(context.getLocalPath(diffInfo.getToPath()));
        //revision
        revInfo.setRevision(commitDetails.getCommitHash());

        //fileType: 1 for a file, 2 for the root directory
        int type = 1;
        if (revInfo.getPath().isRoot()) type = 2;
        revInfo.setFileType(type);

        revInfo.addBranch(commitDetails.getBranch());
        // A revision is trunk-like when its branch is empty or is the main branch.
        revInfo.setTrunkLike(StringUtil.nullOrEmpty(commitDetails.getBranch()) ||
                commitDetails.getBranch().equals(context.getMainBranchName()));

        revInfo.setHunks(diffInfo.getHunks());
        revInfo.setTmpDiffAddedFile(diffInfo.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(diffInfo.getTmpDiffRemovedFile());
        revInfo.setBinary(diffInfo.isBinary());

        // Relies on processChangeSet having set the adjusted date already; for commits that were
        // not indexed, this copies whatever the details hold.
        revInfo.setAdjustedDate(commitDetails.getAdjustedDate());

        return revInfo;
    }

    private void processAddition(HgCommitDetails commitDetails, HgDiffInfo diffInfo) throws DbException, LicensePolicyException {
        HgRevInfo revInfo = createRevInfo(commitDetails, diffInfo);
        /******************************************************************
         *                       ADDED ROW
         ******************************************************************/
        //ADDED
        revInfo.setAdded(true);


        //LINE COUNTS
        int linesAdded = 0;
        // For a true addition the diff's added-line count is the line count. When
        // processMoveOrCopy falls back to an addition, the count is fetched from hg unless the
        // file is binary; if that fetch fails, the error is logged and the count stays 0.
        if (diffInfo.isNewlyAdded()) {
            linesAdded = diffInfo.getNumAdded();
        } else if (!diffInfo.isBinary()) {
            try {
                linesAdded = context.getLineCountForFileRevisionFromClient(revInfo.getPath(), revInfo.getRevision());
            } catch (DvcsProcessException e) {
                Logs.APP_LOG.error("Error while determining line count for " + revInfo.getPath() + " at revision " +
                        revInfo.getRevision());
            }
        }
        revInfo.setLineCount(linesAdded);
        revInfo.setLinesAdded(linesAdded);
        revInfo.setLinesRemoved(0);


        // An addition has no ancestor, so no link is passed.
        insertNewRevision(revInfo, null);
    }

    private IntList getSrcRevIds(HgDiffInfo diffInfo) throws DbException {
        // Resolves each file parent to an indexed revision id, in the order the parents are
        // listed. Parents that cannot be resolved are logged and skipped, so the list can be
        // shorter than the parent list or empty.
        IntList srcRevIds = new IntArrayList();
        for (HgDiffInfo.FileParent parent : diffInfo.getFileParents()) {
            String sourceHash = csDAO.getLongCommitHash(parent.getCommitHash());
            int srcRevId = -1;
            // A null long hash or the placeholder hash skips the lookup and leaves -1.
            if (sourceHash != null && !sourceHash.equals("0000000000000000000000000000000000000000")) {
                srcRevId = fileRevDAO.getRevId(
                        context.getLocalPath(parent.getPath()), sourceHash);
            }
            if (srcRevId != -1) {
                srcRevIds.add(srcRevId);
            } else {
                Logs.APP_LOG.warn("Can't find parent revision for " + diffInfo.getToPath() + ", hash = " + diffInfo.getCommit()
                        + ", parent hash = " + sourceHash + ", parent path = " + parent.getPath());
            }
        }
        return srcRevIds;
    }

    private void processMoveOrCopy(HgCommitDetails commitDetails, HgDiffInfo diffInfo)
            throws DbException, LicensePolicyException {
        boolean toInsideRepo = isPathInRepo(diffInfo.getToPath());
        boolean fromInsideRepo = isPathInRepo(diffInfo.getFromPath());
        // Both ends in the watched area: record a move or copy linked to its source. Only the
        // source ends in it: handle as a deletion, for moves only. Only the target ends in it:
        // handle as an addition. Copies out of the area, and changes with neither end in it,
        // record nothing.
        if (fromInsideRepo && toInsideRepo) {
            HgRevInfo revInfo = createRevInfo(commitDetails, diffInfo);
            AncestorLink ancestorLink = null;

            revInfo.setCopy(diffInfo.isCopy());
            revInfo.setMove(diffInfo.isMove());
            IntList srcRevIds = getSrcRevIds(diffInfo);
            if (!srcRevIds.isEmpty()) {
                // Only the first resolved source revision supplies the line count and the binary
                // flag; the ancestor link still carries all of them.
                int srcRevId = srcRevIds.getInt(0);

                int srcLineCount = fileRevDAO.getLineCount(srcRevId);

                //as simple linecount calculation as possible
                int linesAdded = diffInfo.getNumAdded();
                int linesRemoved = diffInfo.getNumRemoved();
                // Example: source 100 lines, 5 added, 3 removed gives a line count of 102; lines
                // added is recorded as 105, since the whole source counts as new at the target
                // path.
                int totalLines = srcLineCount + linesAdded - linesRemoved;

                //LINE COUNTS
                revInfo.setLineCount(totalLines);
                revInfo.setLinesAdded(srcLineCount + linesAdded);
                revInfo.setLinesRemoved(linesRemoved);

                ancestorLink = new AncestorLink(revInfo.isMove() ? AncestorLink.Type.MOVE : AncestorLink.Type.COPY,
                        srcRevIds);
                // The binary flag comes from the source revision as well, so a binary file stays
                // binary after the move.
                if (fileRevDAO.isBinary(srcRevId)) {
                    revInfo.setBinary(true);
                }
                if (revInfo.isMove()) {
                    // A move also writes a dead revision at the source path, which removes every
                    // line of the source and links directly back to it.
                    HgRevInfo deletedRev = createRevInfo(commitDetails, diffInfo);
                    deletedRev.setPath(context.getLocalPath(diffInfo.getFromPath()));
                    deletedRev.createDeletedHunk();
                    deletedRev.setDead(true);
                    deletedRev.setBinary(revInfo.isBinary());
                    deletedRev.setLineCount(0);
                    deletedRev.setLinesAdded(0);
                    deletedRev.setLinesRemoved(fileRevDAO.getLineCount(srcRevId));
                    insertNewRevision(deletedRev,
                            new AncestorLink(AncestorLink.Type.DIRECT, srcRevIds));
                }
            } else {
                // With no source revision located, the revision is stored with no ancestor, and
                // its count covers only the added lines.
                Logs.APP_LOG.error("Could not determine ancestor of " + revInfo.getPath() + " at rev " + revInfo.getRevision() + "." +
                        " As a result, the lines of code count will be incorrect for this file.");
                //the parent revision could not be found, so count only the added lines
                int linesAdded = diffInfo.getNumAdded();
                revInfo.setLineCount(linesAdded);
                revInfo.setLinesAdded(linesAdded);
                revInfo.setLinesRemoved(0);
            }
            insertNewRevision(revInfo, ancestorLink);
        } else if (!fromInsideRepo && toInsideRepo) {
            //The source was outside of our watched area, so treat as an 'added file'
            processAddition(commitDetails, diffInfo);
        } else if (fromInsideRepo && !toInsideRepo && diffInfo.isMove()) {
            //the destination is outside of the watched area, so treat this as a deletion
            processDeletion(commitDetails, diffInfo);
        }
        //move outside of watched area is completely not watched
        //copy outside of the watched area is not an interesting operation.

    }

    private void processModification(HgCommitDetails commitDetails, HgDiffInfo diffInfo) throws DbException, LicensePolicyException {
        HgRevInfo revInfo = createRevInfo(commitDetails, diffInfo);

        /******************************************************************
         *         MODIFIED ROW
         ******************************************************************/

        revInfo.setModify(true);
        AncestorLink ancestorLink = null;
        IntList srcRevIds = getSrcRevIds(diffInfo);

        int ancestorLineCount = 0;
        // With no resolved parent, the ancestor count stays 0, no ancestor link is made and the
        // line count is just added minus removed.
        if (!srcRevIds.isEmpty()) {
            ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, srcRevIds);
            ancestorLineCount = fileRevDAO.getLineCount(srcRevIds.getInt(0));
            // The binary flag is taken from the first parent only when the content did not change.
            if (!diffInfo.isChanged()) {//unchanged content keeps the binary flag of the first parent
                HgRevInfo parent0 = fileRevDAO.load(srcRevIds.getInt(0));
                if (parent0 != null)
                    revInfo.setBinary(parent0.isBinary());
            }
        }

        // Example: ancestor 50 lines, 4 added, 2 removed gives 52.
        int lineCount = ancestorLineCount + diffInfo.getNumAdded() - diffInfo.getNumRemoved();
        revInfo.setLineCount(lineCount);
        revInfo.setLinesAdded(diffInfo.getNumAdded());
        revInfo.setLinesRemoved(diffInfo.getNumRemoved());

        insertNewRevision(revInfo, ancestorLink);
    }

    private void processDeletion(HgCommitDetails commitDetails, HgDiffInfo diffInfo) throws DbException, LicensePolicyException {
        HgRevInfo revInfo = createRevInfo(commitDetails, diffInfo);
        // The deleted file's own path is stored when the diff names a source path; otherwise the
        // target path from createRevInfo stays.
        if (diffInfo.getFromPath() != null)
            revInfo.setPath(context.getLocalPath(diffInfo.getFromPath()));
        revInfo.setDead(true);

        IntList srcRevIds = getSrcRevIds(diffInfo);
        AncestorLink ancestorLink = null;
        int ancestorLineCount = 0;
        if (!srcRevIds.isEmpty()) {
            ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, srcRevIds);
            // The dead revision removes all lines of its first resolved ancestor, so the line
            // count falls to 0. With no ancestor, it removes 0.
            ancestorLineCount = fileRevDAO.getLineCount(srcRevIds.getInt(0));
        }

        revInfo.setLineCount(0);
        revInfo.setLinesAdded(0);
        revInfo.setLinesRemoved(ancestorLineCount);

        insertNewRevision(revInfo, ancestorLink);
    }

    private void insertNewRevision(HgRevInfo revInfo, AncestorLink ancestorLink) throws DbException, LicensePolicyException {
        if (revInfo.getPath() == null) {
            Logs.APP_LOG.warn(context.getName() + ": null path in HgRevInfo:" + revInfo);
        }

        // The parent directory is created before the revision is inserted.
        createParentDir(revInfo.getPath().getParent());

        // Returns the new revision id. When diff storage is on, the diff text is also indexed
        // under that id.
        int revid = fileRevDAO.insertNew(revInfo, ancestorLink, getFeatures().isStoreDiffs());
        if (getFeatures().isStoreDiffs()) {
            getRepositoryIndexer().indexDiffText(revInfo, revid, getDiffTextCache(), fileRevDAO.getCommonRevInfoDAO());
        }

        if (Logs.DEBUG_LOG.isDebugEnabled()) {
            Logs.DEBUG_LOG.debug(context.getName() + ": Indexed " + revid + ": " + revInfo.toString() + ", ancestors " +
                    (ancestorLink == null ? null : ancestorLink.getRevids()));
        }
    }

    @Override
    protected void indexContentBlock(Map<String, DvcsRevInfo> revisions) throws DvcsProcessException, DbException {
        Timer timer = new Timer("Indexing Content Block of " + context.getName());
        try {
            // One temporary file is shared by every revision in the block, and it is deleted in
            // the finally block after each entry.
            final File contentFile = File.createTempFile("content", null, AppConfig.getTempDir());

            // The map's keys are not used; each revision's own path and changeset id drive the
            // content command.
            for (Map.Entry<String, DvcsRevInfo> e : revisions.entrySet()) {
                DvcsRevInfo rev = e.getValue();
                String path = "unknown";
                String csid = "unknown";
                try {
                    path = rev.getPath().getPath();
                    csid = rev.getChangeSetId();

                    HgCommandBuilder command = HgCommandBuilder.createContentCommand(path, csid);


                    // The command's whole output stream is copied into the temp file. An
                    // IOException becomes a ProcessException, so it reaches the per-revision catch
                    // below.
                    context.executeCommand(command, new BaseOutputHandler() {
                        public void process(InputStream output) throws ProcessException {
                            try {
                                IOHelper.copyStream(output, contentFile);
                            } catch (IOException e1) {
                                throw new ProcessException(e1);
                            }
                        }
                    });


                    // Content is indexed only when the configured size limit allows this path and
                    // file length.
                    if (context.getConfig().isOfIndexableSize(rev.getPath(), contentFile.length(), rev.getDisplayRevision())) {
                        getRepositoryIndexer().indexContent(rev, contentFile, context.getCharset());
                    }
                } catch (Exception ex) {
                    String message = "Problem indexing content of \"" + path + "\" for rev \"" +
                            csid + "\" from repo \"" + getContext().getName() + "\" due to " + ex.getClass() + " - " + ex.getMessage();
                    Logs.APP_LOG.error(message, ex);
                    //display error in plugin status page
                    getContext().getConfig().getStatus().setEngineError(message);
                } finally {
                    IOHelper.deleteFile(contentFile);
                }
            }
        } catch (IOException e) {
            // Only a failure to create the temp file itself ends the whole block, as a
            // DbException.
            throw new DbException(e);
        }
        timer.end();
    }

    @Override
    public void updateRevisions(String start, String end) throws RepositoryClientException, DbException {
        // Rescanning a revision range always throws for this scanner.
        throw new UnsupportedOperationException("Hg Repositories do not support rescanning presently");
    }

    @Override
    protected HgChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    /**
     * Overridden to handle the possible disappearance of a branch when
     * we change revisions. We have to set it closed here.
     */
    @Override
    protected void updateBranchHead(Branch oldBranch, Branch newBranch) {
        // When a branch that was known is missing from hg, a closed copy of its last state is
        // stored instead of dropping it. All other cases go to the base implementation.
        if (newBranch == null && oldBranch != null) {
            Branch closedBranch = oldBranch.clone();
            closedBranch.setState(BranchState.CLOSED);
            getCache().storeBranch(closedBranch);
        } else {
            super.updateBranchHead(oldBranch, newBranch);
        }
    }
}
