/*
 * Indexes a Mercurial repository into the shared DVCS scanning framework by running hg commands
 * through an HgContext and storing the results through changeset and file-revision DAOs. Cloning
 * runs hg init and then a pull, and later pulls compare branch and tag snapshots to decide whether
 * anything changed. Commits that are not yet indexed are listed, and each one is run through an hg
 * log whose output the change parser turns into commit details. For each commit, a callback stores
 * a changeset, sub-branch data and one file revision per watched path. start must run before any
 * scan, because the DAO fields and the parser stay null until then. The main branch is handled as
 * a pseudo-branch whose head is tip, so indexing it walks commits from every named branch.
 */
package com.atlassian.fisheye.hg;

import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fisheye.dvcs.DvcsScanner;
import com.atlassian.fisheye.dvcs.client.BaseLineOutputHandler;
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
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.FileSystemUtils;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.Timer;
import com.google.common.collect.Multimap;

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
 * Hg-specific scanner that plugs into the generic DvcsScanner by overriding its branch, tag,
 * commit-listing and content hooks. It keeps no per-commit state between calls apart from the
 * shared change parser, which is reset before each run.
 */
public class HgScanner extends DvcsScanner<HgRevInfo, HgChangeSet, HgCache, CommonStringTables>
{
    /**
     * The tags listing includes this name for the newest revision; getTagsInRepo drops it so it is
     * never stored or pruned as a real tag.
     */
    private static final String TIP = "tip";

    /**
     * Taken from the engine in the constructor and used for every hg command, path mapping and
     * status report below.
     */
    private final HgContext context;
    /**
     * Null until start runs; one instance is shared by every commit run, so processChange resets
     * it before each command.
     */
    private HgChangeParser changeParser;
    private HgRevInfoDAO fileRevDAO;
    private HgChangeSetDAO csDAO;

    /**
     * Group 1 is the tag name, taken lazily so the whitespace before the revision goes to the
     * separator; group 2 is the local revision number; group 3 is the 12-digit short hash, which
     * is the only part used.
     */
    private static final Pattern TAGINFO_PATTERN = Pattern.compile("(.+?)\\s+(\\d+):([0-9a-fA-F]{12})"); //matches lines of the form mytable  12:00ea263fd408
    /**
     * Filled lazily from the Spring context by getFileSystemUtils unless setFileSystemUtils has
     * set it first.
     */
    private FileSystemUtils fileSystemUtils = null;

    public HgScanner(HgRepositoryEngine engine)
    {
        super(engine);
        context = engine.getContext();
    }

    /**
     * The anonymous parser hands each parsed commit to processHgCommit. The checked
     * LicensePolicyException cannot pass through the output handler, so it is wrapped here as a
     * runtime exception, and processChange unwraps it to stop indexing at once.
     */
    private void createChangeParser()
    {
        changeParser = new HgChangeParser(getEncoding(), getStatus(), getDiffTextCache(), getRepositoryConfig().getAllowRules())
        {
            protected boolean processCommit(HgCommitDetails commitDetails) throws DbException
            {
                try
                {
                    return processHgCommit(commitDetails);
                }
                catch (LicensePolicyException e)
                {
                    // this is thrown from inside the output handler for "hg log".  We catch it as runtime
                    // here and unwrap it further down so that we can break out of the loop immediately.
                    throw new DvcsProcessRuntimeException(e);
                }
            }
        };
    }

    protected void setFileSystemUtils(FileSystemUtils fileSystemUtils)
    {
        this.fileSystemUtils = fileSystemUtils;
    }

    /**
     * Looks the component up only on first use, so a value injected earlier through the setter is
     * kept.
     */
    protected FileSystemUtils getFileSystemUtils()
    {
        if (fileSystemUtils == null)
        {
            fileSystemUtils = (FileSystemUtils) SpringContext.getComponent("fileSystemUtils");
        }

        return fileSystemUtils;
    }

    /**
     * The superclass is started first so that getCache returns the started cache; the DAOs are
     * read from it and the parser is built last. Every scanning method relies on these fields
     * being set.
     */
    public void start(HgCache cache) throws DbException, ConfigException
    {
        super.start(cache);
        fileRevDAO = cache.getFileRevisionDAO();
        csDAO = cache.getChangeSetDAO();
        createChangeParser();
    }

    /**
     * Creates the directory, initialises an empty repository there and pulls everything through
     * fetchLatest; clone details are stored only if all of that succeeds.
     */
    protected void performClone(final File cloneLocation) throws ConfigException
    {
        StatusProcessHandler handler = new StatusProcessHandler(getRepoName(), getEncoding(), getStatus());
        getStatus().setMessage("Cloning repository");
        try
        {
            // IOException can only come from this step; its handler further down does not delete
            // the directory.
            IOHelper.mkdirs(cloneLocation);
            context.executeCommand(HgCommandBuilder.createInitCommand(), handler);
            fetchLatest();
            getContext().storeCloneDetails();
        }
        catch (ProcessException e)
        {
            // Cleanup and report
            FileUtils.deleteTree(cloneLocation);
            final String message = obfuscate("Unable to clone remote repository: " +
                    context.getScmConfig().getRemoteLocation() + (!StringUtil.nullOrEmpty(handler.getError()) ? "\n" + " - " + handler.getError() : "") +
                    (!StringUtil.nullOrEmpty(handler.getStdOut()) ? "\n" + " - " + handler.getStdOut() : ""));
            getStatus().setEngineError(message);
            throw new ConfigException(message, e);
        }
        catch (ConfigException e)
        {
            // A failed pull inside fetchLatest also deletes the partial clone, so a later attempt
            // starts from an empty directory.
            FileUtils.deleteTree(cloneLocation);
            throw e;
        }
        catch (IOException e)
        {
            throw new ConfigException("Unable to clone remote repository", e);
        }
    }

    /**
     * Returns true when the pull may have brought changes, which is when branches or tags differ
     * from the snapshot taken before the pull, or when either snapshot could not be read.
     */
    protected boolean fetchLatest() throws ConfigException
    {
        StatusProcessHandler handler = new StatusProcessHandler(getRepoName(), getEncoding(), getStatus());
        boolean updateOccurred = false;

        // Null here means the snapshot before the pull failed; the comparison after the pull then
        // assumes an update.
        Set<Branch> oldBranches = null;
        Set<Tag> oldTags = null;
        try
        {
            oldBranches = getContext().getBranchesInRepo();
            oldTags = getTagsInRepo();
        }
        catch (DvcsProcessException e)
        {
            // not such a big deal, we will just have to refetch the tags & branches.  Report it in the log.
            Logs.APP_LOG.warn("Problem getting existing branches and tags from fetched repo", e);
        }

        try
        {
            // The pull uses the remote location with credentials. For SSH repositories, the SSH
            // wrapper command is passed with spaces in its path escaped, so that hg reads it as
            // one command.
            HgCommandBuilder pullCommand = HgCommandBuilder.createPullCommand(getRemoteLocationWithCredentials());
            if (context.getScmConfig().isSshAuthenticatedRepo())
            {
                pullCommand.setSshCommand(getFileSystemUtils().spaceEscapeFilePath(SshWrapper.getSshWrapperCmd(false)));
            }
            
            context.executeCommand(pullCommand, handler);
        }
        catch (ProcessException e)
        {
            final String message = obfuscate("Unable to pull from remote repository: " +
                    context.getScmConfig().getRemoteLocation() + (!StringUtil.nullOrEmpty(handler.getError()) ? "\n" + " - " + handler.getError() : "") +
                    (!StringUtil.nullOrEmpty(handler.getStdOut()) ? "\n" + " - " + handler.getStdOut() : ""));
            getStatus().setEngineError(message);
            throw new ConfigException(message, e);
        }
        try {
            Set<Branch> newBranches = context.getBranchesInRepo();
            // An empty set right after a pull means the repository has no commits, so nothing can
            // ever mark initial indexing done except this step.
            if (newBranches.isEmpty())
            {
                // if this is a new clone - nothing to pull - then there won't be any heads, which is OK. But we need
                // to know to mark the initial indexing as complete.
                getCache().setInitialIndexingComplete(true);
            }
            if (oldBranches == null || oldTags == null)
            {
                // the old branches or tags are unknown, so assume an update occurred
                updateOccurred = true;
            }
            else
            {
                // check for
                // * new branches or heads
                if (!newBranches.equals(oldBranches))
                {
                    updateOccurred = true;
                }
                // Tags are only listed when the branch sets are equal, which saves an hg call when
                // the answer is already known.
                if (!updateOccurred)
                {
                    Set<Tag> newTags = getTagsInRepo();
                    // * new tags or deleted tags
                    if (!newTags.equals(oldTags))
                    {
                        updateOccurred = true;
                    }
                }
            }
        } catch (DvcsProcessException e)
        {
            // can't tell, so err on the side of yes.
            Logs.APP_LOG.warn("Problem getting branches from fetched repo", e);
            updateOccurred = true;
        }
        return updateOccurred;
    }

    /**
     * Every tag is processed, with no early exit on the first update, and the result is true if
     * any tag was applied. Pruning runs after the loop, against the full set read from hg.
     */
    @Override
    protected boolean processTags() throws DvcsProcessException, DbException
    {
        boolean updated = false;
        Set<Tag> tags = getTagsInRepo();
        for (Tag tag : tags)
        {
            if (processTag(tag))
            {
                updated = true;
            }
        }

        // remove tags that are no longer present in the repo
        ((HgCache) getCache()).pruneDeletedTags(tags);
        return updated;
    }

    /**
     * Runs the tags listing and turns each matching line into a Tag holding the long hash, which
     * the changeset DAO looks up from the 12-digit short hash. Lines that do not match are
     * reported and skipped. Duplicates collapse in the set.
     */
    private Set<Tag> getTagsInRepo() throws DvcsProcessException
    {
        final Set<Tag> tags = new HashSet<Tag>();
        HgCommandBuilder listTagsCommandBuilder = HgCommandBuilder.createListTagsCommand();
        context.executeCommand(listTagsCommandBuilder, new BaseLineOutputHandler(getEncoding(), listTagsCommandBuilder.toString())
        {
            protected void processLine(int lineNum, String line)
            {
                Matcher matcher = TAGINFO_PATTERN.matcher(line);
                if (matcher.matches())
                {
                    String tag = matcher.group(1);
                    String tagCommitHash = matcher.group(3);
                    if (!TIP.equals(tag))
                    {
                        tags.add(new Tag(tag, csDAO.getLongCommitHash(tagCommitHash)));
                    }
                }
                else
                {
                    reportNonMatchingLine(line);
                }
            }
        });
        return tags;
    }

    /**
     * Compares the tag from hg with the stored tag of the same name. A stored tag that differs is
     * removed first; the new one is then applied and recorded only when its changeset hash
     * differs. Returns true only when a tag was applied and recorded.
     */
    private boolean processTag(Tag tag) throws DbException
    {
        Tag currentTag = csDAO.getTag(tag.getName());
        if (currentTag != null && !tag.equals(currentTag))
        {
            // changeset has changed
            getCache().removeTag(currentTag);
        }
        if (!tag.hashEquals(currentTag))
        {
            // changeset ID has changed
            try
            {
                getCache().applyTag(tag);
            }
            catch (DvcsProcessException e)
            {
                // When applying fails, addTag is skipped, so csDAO does not record the tag and the
                // loop in processTags moves on to the next one.
                String message = "Error processing tag '" + tag.getName() + "' for commit '" + tag.getChangesetId() + "'";
                Logs.APP_LOG.error(message, e);
                context.getConfig().getStatus().setEngineError(message, e);
                // continue to process other tags.
                return false;
            }
            csDAO.addTag(tag);
            return true;
        }

        return false;
    }

    /**
     * Runs one log command per commit hash, in list order. A stop request ends the loop after the
     * commit in progress has been indexed; both exits return true.
     */
    protected boolean slurpCommits(String currentIndexedHead, List<String> commits) throws DvcsProcessException, LicensePolicyException
    {
        for (String commit : commits)
        {
            getStatus().setMessage("Indexing commit " + commit);
            HgCommandBuilder command = HgCommandBuilder.createFeLogCommand(commit);
            processChange(command);
            if (isStopRequested())
            {
                return true;
            }
        }
        return true;
    }

    /**
     * A LicensePolicyException raised in the parser callback arrives either wrapped in a
     * DvcsProcessException by the process runner or as the raw runtime wrapper. Both paths wrap it
     * the same way and call rethrowCauseIfItsA for that class; if that call returns, the original
     * exception is rethrown.
     */
    private void processChange(HgCommandBuilder command) throws LicensePolicyException, DvcsProcessException
    {
        try
        {
            // Clears what the previous commit left in the shared parser before it reads new
            // output.
            changeParser.resetParser();
            context.executeCommand(command, changeParser);
        }
        catch (DvcsProcessException e)
        {
            e.rethrowCauseIfItsA(LicensePolicyException.class);
            throw e;
        }
        catch (RuntimeException e)
        {
            // the parser's exception can also arrive as thrown, not wrapped by the process runner
            new DvcsProcessException(e).rethrowCauseIfItsA(LicensePolicyException.class);
            throw e;
        }
    }

    protected HgRevInfoDAO getDvcsRevInfoDAO()
    {
        return fileRevDAO;
    }

    protected HgCommandBuilder getListCommitsCommand(String currentIndexed)
    {
        return HgCommandBuilder.createListCommitsCommand(currentIndexed);
    }

    protected HgCommandBuilder getListBranchCommitsCommand(String currentIndexed, String branch)
    {
        return HgCommandBuilder.createListBranchCommitsCommand(currentIndexed, branch);
    }

    protected HgChangeParser getChangeParser()
    {
        return changeParser;
    }

    /**
     * The numeric revision ID, as a string, is the key used for content lookups.
     */
    protected String getRevisionContentKey(DvcsRevInfo revision)
    {
        return String.valueOf(revision.getRevID());
    }

    protected HgContext getContext()
    {
        return context;
    }

    /**
     * For a ConfigException, walks the chain of causes, skipping those with no message, and maps
     * three known hg failures to a specific engine error; the first match wins. Other exception
     * types, and chains that match none of the three, go to the superclass handler.
     */
    @Override
    protected void handleSlurpException(Exception e) throws ConfigException
    {
        boolean handled = false;
        if (e instanceof ConfigException)
        {
            for (Throwable t = e; t != null; t = t.getCause())
            {
                if (t.getMessage() == null)
                {
                    continue;
                }
                if (t.getMessage().startsWith("Cannot run program \"hg\""))
                {
                    getStatus().setEngineError("Configuration Error: Cannot find \"hg\" binary: Please set in \"Admin\" -> \"Server Settings\"->\"HG Executable\"");
                    handled = true;
                    break;
                }
                // Matches only when the message contains the exact remote location string followed
                // by " not found!".
                if (t.getMessage().contains(context.getScmConfig().getRemoteLocation() + " not found!"))
                {
                    getStatus().setEngineError("Configuration Error: Repository " + context.getScmConfig().getRemoteLocation() + " not found");
                    handled = true;
                    break;
                }
                if (t.getMessage().contains("abort: There is no Mercurial repository here (.hg not found)"))
                {
                    getStatus().setEngineError("Repository scan failed due to local clone corruption: Try \"Re-index\"");
                    handled = true;
                    break;
                }
            }
        }
        if (!handled)
        {
            super.handleSlurpException(e);
        }
    }

    /**
     * For the main pseudo-branch, the last processed commit is the last element of the list, so
     * the list must not be empty; other branches use the superclass rule.
     */
    @Override
    protected String getLastCommitProcessedDuringBranchIndexing(String branchName, List<String> processedCommits)
    {
        if (branchName.equals(context.getMainBranchName()))
        {
            return processedCommits.get(processedCommits.size() - 1);
        }
        return super.getLastCommitProcessedDuringBranchIndexing(branchName, processedCommits);
    }

    /**
     * For the main branch, a clone whose head is set to tip is indexed in place of the branch from
     * hg, so the main pseudo-branch walks up to the newest commit in the repository. The branch
     * passed in is left unchanged.
     */
    @Override
    protected boolean processBranch(Branch branchInScm) throws DbException, DvcsProcessException
    {
        if (!branchInScm.getName().equals(context.getMainBranchName()))
        {
            return super.processBranch(branchInScm);
        }
        else
        {
            Branch fakeAllBranchesBranch = branchInScm.clone();
            fakeAllBranchesBranch.setLatestChangeSetId(context.getTip());
            return super.processBranch(fakeAllBranchesBranch);
        }
    }

    /**
     * Returns the branches hg reports, adding an active main branch with a null head when hg does
     * not list one, so the main pseudo-branch is always slurped.
     */
    @Override
    protected Set<Branch> getBranchesToSlurp() throws DvcsProcessException, DbException
    {
        Set<Branch> branches = getContext().getBranchesInRepo();
        for (Branch b : branches)
        {
            if (b.getName().equals(getContext().getMainBranchName()))
            {
                return branches;
            }
        }
        branches.add(new Branch(getContext().getMainBranchName(), null, BranchState.ACTIVE));
        return branches;
    }

    /**
     * if this is the "main" pseudo-branch, then shoehorn a special hg log command (that does not filter on any branch) into this framework.
     */
    @Override
    protected List<String> getUnseenBranchCommits(String currentIndexed, String branchHead, final String branch)
            throws DvcsProcessException
    {
        // Only the main branch gets its commits here; every other branch gets an empty list.
        if (branch != null && branch.equals(context.getMainBranchName()))
        {
            HgCommandBuilder command = getListCommitsCommand(currentIndexed);
            final List<String> result = new ArrayList<String>();
            LineOutputHandler handler = new BaseLineOutputHandler(getEncoding())
            {
                protected void processLine(int lineNum, String line)
                {
                    // Each output line is split on tabs, and field 1 is taken as the commit hash,
                    // so a line with no tab throws IndexOutOfBoundsException.
                    List<String> hashes = Arrays.asList(line.split("\t"));
                    String commitHash = hashes.get(1);
                    if (getChangeSetDAO().exists(commitHash))
                    {
                        // already been indexed
                    }
                    else
                    {
                        // Hashes that are already indexed are skipped without counting. Once the
                        // list holds a full block, the next unseen hash cancels the hg process.
                        // For example, with a block size of 100, hashes 1 to 100 are added and the
                        // 101st stops the run.
                        if (result.size() >= getContext().getScmConfig().getBlockSize())
                        {
                            // enough!
                            cancelProcess();
                        }
                        else
                        {
                            result.add(commitHash);
                        }

                    }
                }
            };
            context.executeCommand(command, handler);
            return result;
        }
        else
        { // will get run later
            return Collections.emptyList();
        }
    }

    /**
     * Returns false for a commit that is already stored, so re-parsed output is harmless. File
     * revisions are processed even when the changeset itself is skipped, because each diff is
     * filtered by path again. Only stored changesets are added to the processed-commit list of
     * their branch.
     */
    private boolean processHgCommit(HgCommitDetails commitDetails) throws DbException, LicensePolicyException
    {
        final String commitHash = commitDetails.getCommitHash();
        if (csDAO.exists(commitHash))
        {
            return false;
        }

        Logs.APP_LOG.debug("Processing commit " + commitHash);
        boolean result = processChangeSet(commitDetails);
        processFileRevisions(commitDetails);
        if (result)
        {
            addProcessedCommit(commitDetails.getBranch(), commitHash);
        }

        return result;
    }

    /**
     * @return  True if the changeset should be saved
     */
    protected boolean shouldIndexChangeSet(HgCommitDetails commitDetails) throws DbException
    {
        if (commitDetails.getDiffInfoList().isEmpty())
        {
            return true;
        }
        for (HgDiffInfo diffInfo : commitDetails.getDiffInfoList())
        {            
            if (shouldProcessFileRevision(diffInfo))
            {
                return true;
            }
        }

        // check whether it involves tags
        String[] tags = commitDetails.getTags();
        if (tags != null && tags.length > 0)
        {
            return true;
        }

        // record merge commits
        if (commitDetails.getParents().size() > 1)
        {
            return true;
        }
        return false;
    }

    private boolean processChangeSet(HgCommitDetails commitDetails) throws DbException, LicensePolicyException
    {
        if (shouldIndexChangeSet(commitDetails))
        {
            // The branch point is recorded before the changeset is built, so the first stored
            // commit of each branch becomes its branch point.
            updateBranchPoints(commitDetails);
            HgChangeSet changeset = new HgChangeSet(commitDetails.getCommitHash(), csDAO, fileRevDAO);
            changeset.setAuthor(commitDetails.getAuthor());
            changeset.setComment(commitDetails.getDescription());
            changeset.setDate(commitDetails.getDate().getTime());
            changeset.setBranch(commitDetails.getBranch());
            changeset.setParents(commitDetails.getParents());
            boolean isLocEnabled = getRepositoryConfig().isLocEnabled();
            List<HgSubBranch> updatedSubBranches = Collections.emptyList();
            if (isLocEnabled)
            {
                // Sub-branch data is computed before the store, and the sub-branches it returns
                // are saved only after the changeset has been stored.
                updatedSubBranches = updateSubBranchInfo(changeset);
            }

            // a changeset is dated at least one second after each of its parents
            long adjustedDate = commitDetails.getDate().getTime();

            for (String parent : commitDetails.getParents())
            {
                HgChangeSet csParent = csDAO.load(parent);
                if (csParent != null)
                {
                    // Parents that were never stored are ignored. For example, a commit dated
                    // 9,500 ms whose parent has an adjusted date of 10,000 gets max(9,500, 11,000)
                    // = 11,000.
                    adjustedDate = Math.max(adjustedDate, csParent.getAdjustedDate() + 1000);
                }
            }

            changeset.setAdjustedDate(adjustedDate);
            // processFileRevisions runs after this method and reads the adjusted date from
            // commitDetails for every file revision, so it is copied there as well.
            commitDetails.setAdjustedDate(adjustedDate);

            csDAO.store(changeset);
            if (isLocEnabled)
            {
                for (HgSubBranch subBranch : updatedSubBranches)
                {
                    getCache().saveSubBranch(subBranch);
                }
            }
            return true;
        }
        else
        {
            // do some processing on file-less changesets to keep the parent graph up-to-date.
            csDAO.updateParentGraph(commitDetails.getCommitHash(), commitDetails.getParents());
            if (Logs.APP_LOG.isDebugEnabled())
            {
                Logs.APP_LOG.debug(String.format("[%s]: Ignoring changeset %s; it does not contain any changes in the watched area", getCache().getRepositoryName(), commitDetails.getCommitHash()));
            }
            return false;
        }
    }

    /**
     * A sub-branch is a linear run of commits. The commit joins its first parent's sub-branch when
     * it is that parent's only child and is on the same named branch; otherwise it starts a new
     * sub-branch named by its own ID. With exactly two parents, the second parent's sub-branch is
     * marked as ended by this merge. Returns every sub-branch object that must be saved.
     */
    private List<HgSubBranch> updateSubBranchInfo(HgChangeSet changeset) throws DbException
    {
        List<HgSubBranch> updatedSubBranches = new ArrayList<HgSubBranch>();
        List<String> parents = changeset.getParents();
        String firstParent = parents.isEmpty() ? null : parents.get(0);
        List<String> siblings = firstParent == null ? Collections.<String>emptyList() : csDAO.loadChildIds(firstParent);
        HgChangeSet parentCS = csDAO.load(firstParent);
        // The child list of the first parent may already include this commit, so it is removed,
        // and only the other children count as siblings.
        siblings.remove(changeset.getId());

        // For example, if parent P on branch default has no child except this commit C, and C is
        // on default too, C takes P's sub-branch and becomes its last commit.
        if (!parents.isEmpty() && siblings.isEmpty() && parentCS != null && parentCS.getBranch().equals(changeset.getBranch()))
        {
            HgSubBranch subBranch = getCache().getSubBranch(parentCS.getSubBranch());
            changeset.setSubBranch(parentCS.getSubBranch(), parentCS.getSubBranchId());
            subBranch.setLastCommitOnBranch(changeset.getId());
            updatedSubBranches.add(subBranch);
        }
        else
        {
            // The new sub-branch is keyed by this changeset's ID and by that ID's entry in the
            // changeset ID string table. It links back to the first parent and to the table entry
            // of the parent's sub-branch.
            changeset.setSubBranch(changeset.getId(),
                    ((HgCache)getCache()).getStringTables().changeSetIdDB.find(changeset.getId()));
            String parentSubBranch = parentCS == null ? null : parentCS.getSubBranch();
            long parentSubBranchId = ((HgCache) getCache()).getStringTables().changeSetIdDB.find(parentSubBranch);
            HgSubBranch subBranch = new HgSubBranch(changeset.getId(), firstParent, parentSubBranchId);
            updatedSubBranches.add(subBranch);
        }

        // Only commits with exactly two parents end another sub-branch, and only if the second
        // parent was stored.
        if (parents.size() == 2)
        {
            HgChangeSet parentCS2 = csDAO.load(parents.get(1));
            if (parentCS2 != null)
            {
                HgSubBranch oldSubBranch = getCache().getSubBranch(parentCS2.getSubBranch());
                oldSubBranch.setEndingMergeCommit(changeset.getId(), parentCS2.getId());
                updatedSubBranches.add(oldSubBranch);
            }
        }
        return updatedSubBranches;
    }

    /**
     * Records a branch point only the first time a branch is seen: the commit hash together with
     * its first parent, or, for a commit with no parents, the fixed constant hash written here.
     */
    private void updateBranchPoints(HgCommitDetails commitDetails) throws DbException
    {
        if (!getCache().isBranchPointIndexed(commitDetails.getBranch()))
        {
            String parent = "0000000000000000000000000000000000000000";
            if (!commitDetails.getParents().isEmpty())
            {
                parent = commitDetails.getParents().get(0);
            }
            getCache().addBranchPoint(commitDetails.getBranch(), commitDetails.getCommitHash(), parent);
        }
    }

    /**
     * Maps the hg path to a local path, then asks the context whether that path lies in the
     * watched area.
     */
    private boolean isPathInRepo(String path)
    {
        return context.isPathInRepo(context.getLocalPath(path));
    }

    /**
     * A move counts when either end is watched, so that moves into or out of the area are still
     * handled; any other change counts only when its target is watched.
     */
    private boolean shouldProcessFileRevision(HgDiffInfo diffInfo) throws DbException
    {
        if (diffInfo.isMove())
        {
            return isPathInRepo(diffInfo.getFromPath()) || isPathInRepo(diffInfo.getToPath());
        }
        else
        {
            return isPathInRepo(diffInfo.getToPath());
        }
    }

    /**
     * The order of the checks decides the type: a merge diff goes only to addMergeCommit, even if
     * it is also an addition, and anything that is not an addition, move, copy or deletion is
     * treated as a modification.
     */
    private void processFileRevisions(HgCommitDetails commitDetails) throws DbException, LicensePolicyException
    {
        for (HgDiffInfo hgDiffInfo : commitDetails.getDiffInfoList())
        {
            if (shouldProcessFileRevision(hgDiffInfo))
            {
                if (hgDiffInfo.isMerge())
                {
                    getCache().addMergeCommit(hgDiffInfo, commitDetails);
                }
                else if (hgDiffInfo.isNewlyAdded())
                {
                    processAddition(commitDetails, hgDiffInfo);
                }
                else if (hgDiffInfo.isMove() || hgDiffInfo.isCopy())
                {
                    processMoveOrCopy(commitDetails, hgDiffInfo);
                }
                else if (hgDiffInfo.isDeletion())
                {
                    processDeletion(commitDetails, hgDiffInfo);
                }
                else
                {
                    processModification(commitDetails, hgDiffInfo);
                }
            }
        }
    }

    /**
     * Builds the fields shared by every revision kind from the commit and the diff, using the
     * target path. A revision is trunk-like when its branch is null, empty or the main branch. It
     * is marked oversize when the file is larger than the configured maximum indexable size.
     */
    private HgRevInfo createRevInfo(HgCommitDetails commitDetails, HgDiffInfo diffInfo)
    {
        HgRevInfo revInfo = new HgRevInfo();
        revInfo.setComment(commitDetails.getDescription());
        revInfo.setAuthor(commitDetails.getAuthor());
        revInfo.setDate(commitDetails.getDate().getTime());
        revInfo.setPath(context.getLocalPath(diffInfo.getToPath()));
        revInfo.setRevision(commitDetails.getCommitHash());
        // 1 = file, 2 = directory
        int type = 1;
        if(revInfo.getPath().isRoot())
            type = 2;
        revInfo.setFileType(type);
        revInfo.addBranch(commitDetails.getBranch());
        revInfo.setTrunkLike(StringUtil.nullOrEmpty(commitDetails.getBranch()) || commitDetails.getBranch().equals(context.getMainBranchName()));
        revInfo.setHunks(diffInfo.getHunks());
        revInfo.setTmpDiffAddedFile(diffInfo.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(diffInfo.getTmpDiffRemovedFile());
        revInfo.setBinary(diffInfo.isBinary());
        revInfo.setAdjustedDate(commitDetails.getAdjustedDate());
        if (diffInfo.getFileSize() > getRepositoryConfig().getMaxIndexableSize())
        {
            revInfo.setOversize(true);
        }

        return revInfo;
    }

    /**
     * Inserts a revision with no ancestor. Newly added files take their line count from the diff.
     * Otherwise, for a file moved in from outside the watched area, non-binary files get their
     * count from an hg query, and a failure there is logged and leaves the count at 0.
     */
    private void processAddition(HgCommitDetails commitDetails, HgDiffInfo diffInfo)
            throws DbException, LicensePolicyException
    {
        HgRevInfo revInfo = createRevInfo(commitDetails, diffInfo);

        revInfo.setAdded(true);

        int linesAdded = 0;
        if (diffInfo.isNewlyAdded())
        {
            linesAdded = diffInfo.getNumAdded();
        }
        else if (!diffInfo.isBinary())
        {
            try
            {
                linesAdded = context.getLineCountForFileRevisionFromClient(revInfo.getPath(), revInfo.getRevision());
            }
            catch (DvcsProcessException e)
            {
                Logs.APP_LOG.error("Error while determining line count for " + revInfo.getPath() + " at revision " + revInfo.getRevision());
            }
        }

        revInfo.setLineCount(linesAdded);
        revInfo.setLinesAdded(linesAdded);
        revInfo.setLinesRemoved(0);

        insertNewRevision(revInfo, null);
    }

    /**
     * Finds the stored revision ID of each file parent: the short hash is expanded to the long
     * one, and the revision of the parent's path at that commit is looked up. Parents with a null
     * hash, the fixed constant hash or no stored revision are logged and left out, so the list can
     * be shorter than the parent list, or empty.
     */
    private IntList getSrcRevIds(HgDiffInfo diffInfo) throws DbException
    {
        IntList srcRevIds = new IntArrayList();
        for (HgDiffInfo.FileParent parent : diffInfo.getFileParents())
        {
            String sourceHash = csDAO.getLongCommitHash(parent.getCommitHash());
            int srcRevId = -1;
            if (sourceHash != null && !sourceHash.equals("0000000000000000000000000000000000000000"))
            {
                srcRevId = fileRevDAO.getRevId(context.getLocalPath(parent.getPath()), sourceHash);
            }
            if (srcRevId != -1)
            {
                srcRevIds.add(srcRevId);
            }
            else
            {
                Logs.APP_LOG.warn("Can't find parent revision for " + diffInfo.getToPath() + ", hash = " + diffInfo.getCommit() + ", parent hash = " + sourceHash + ", parent path = " + parent.getPath());
            }
        }
        return srcRevIds;
    }

    /**
     * Both ends watched gives a copy or move revision. A source outside with a watched target is
     * handled as an addition. A watched source with a target outside is handled as a deletion, but
     * only for moves. A copy out of the watched area is not indexed.
     */
    private void processMoveOrCopy(HgCommitDetails commitDetails, HgDiffInfo diffInfo) throws DbException, LicensePolicyException
    {
        boolean toInsideRepo = isPathInRepo(diffInfo.getToPath());
        boolean fromInsideRepo = isPathInRepo(diffInfo.getFromPath());

        if (fromInsideRepo && toInsideRepo) // if both outside, the change is ignored
        {
            HgRevInfo revInfo = createRevInfo(commitDetails, diffInfo);
            AncestorLink ancestorLink = null;

            revInfo.setCopy(diffInfo.isCopy());
            revInfo.setMove(diffInfo.isMove());

            IntList srcRevIds = getSrcRevIds(diffInfo);

            if(!srcRevIds.isEmpty())
            {
                int srcRevId = srcRevIds.getInt(0);
                final int srcLineCount = fileRevDAO.getLineCount(srcRevId);
                final int linesAdded = diffInfo.getNumAdded();
                final int linesRemoved = diffInfo.getNumRemoved();
                // The new path counts the whole source as added. For example, a source of 100
                // lines with 5 added and 3 removed gives a line count of 102, 105 lines added and
                // 3 removed.
                final int totalLines = srcLineCount + linesAdded - linesRemoved;

                revInfo.setLineCount(totalLines);
                revInfo.setLinesAdded(srcLineCount + linesAdded);
                revInfo.setLinesRemoved(linesRemoved);
                ancestorLink = new AncestorLink(
                        revInfo.isMove() ? AncestorLink.Type.MOVE : AncestorLink.Type.COPY,
                        srcRevIds);


                if (fileRevDAO.isBinary(srcRevId))
                {
                    revInfo.setBinary(true);
                }

                // A move also writes a dead revision at the old path, with every source line
                // removed and a direct link to the source. It is inserted before the revision at
                // the new path.
                if (revInfo.isMove())
                {
                    // add deletion for old file
                    HgRevInfo deletedRev = createRevInfo(commitDetails, diffInfo);
                    deletedRev.setPath(context.getLocalPath(diffInfo.getFromPath()));
                    deletedRev.setDead(true);
                    deletedRev.setBinary(revInfo.isBinary());
                    deletedRev.setLineCount(0);
                    deletedRev.setLinesAdded(0);
                    deletedRev.setLinesRemoved(fileRevDAO.getLineCount(srcRevId));
                    deletedRev.createDeletedHunk();
                    insertNewRevision(deletedRev, new AncestorLink(AncestorLink.Type.DIRECT, srcRevIds));
                }
            }
            else
            {
                Logs.APP_LOG.error("Could not determine ancestor of " + revInfo.getPath() + " at rev " + revInfo.getRevision() + ". As a result, the lines of code count will be incorrect for this file.");

                // set LOC for only original file
                final int linesAdded = diffInfo.getNumAdded();
                // With no known ancestor, only the lines the diff adds are counted, and the
                // revision is inserted with no ancestor link.
                revInfo.setLineCount(linesAdded);
                revInfo.setLinesAdded(linesAdded);
                revInfo.setLinesRemoved(0);
            }

            insertNewRevision(revInfo, ancestorLink);
        }
        else if (!fromInsideRepo && toInsideRepo) // If a path outside repo was moved into repo, treat it as new addition
        {
            processAddition(commitDetails, diffInfo);
        }
        else if (fromInsideRepo && !toInsideRepo && diffInfo.isMove())
        {
            processDeletion(commitDetails, diffInfo);
        }
    }

    /**
     * The line count is the first ancestor's count plus added minus removed lines, or the diff
     * counts alone when no ancestor is found. For example, 40 + 3 - 1 = 42.
     */
    private void processModification(HgCommitDetails commitDetails, HgDiffInfo diffInfo) throws DbException, LicensePolicyException
    {
        HgRevInfo revInfo = createRevInfo(commitDetails, diffInfo);
        revInfo.setModify(true);

        AncestorLink ancestorLink = null;
        IntList srcRevIds = getSrcRevIds(diffInfo);
        int ancestorLineCount = 0;
        if(!srcRevIds.isEmpty())
        {
            ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, srcRevIds);
            ancestorLineCount = fileRevDAO.getLineCount(srcRevIds.getInt(0));
            // A modification with no textual change takes its binary flag from the ancestor
            // revision.
            if (!diffInfo.isChanged())
            {
                // binary changes are marked with "modified"
                revInfo.setBinary(fileRevDAO.isBinary(srcRevIds.getInt(0)));
            }
        }

        int lineCount = ancestorLineCount + diffInfo.getNumAdded() - diffInfo.getNumRemoved();
        revInfo.setLineCount(lineCount);
        revInfo.setLinesAdded(diffInfo.getNumAdded());
        revInfo.setLinesRemoved(diffInfo.getNumRemoved());

        insertNewRevision(revInfo, ancestorLink);
    }

    /**
     * Uses the source path when the diff has one, and records every line of the first ancestor as
     * removed, or 0 removed when no ancestor is found.
     */
    private void processDeletion(HgCommitDetails commitDetails, HgDiffInfo diffInfo) throws DbException, LicensePolicyException
    {
        HgRevInfo revInfo = createRevInfo(commitDetails, diffInfo);
        if (diffInfo.getFromPath() != null){
            revInfo.setPath(context.getLocalPath(diffInfo.getFromPath()));
        }
        revInfo.setDead(true);

        IntList srcRevIds = getSrcRevIds(diffInfo);
        AncestorLink ancestorLink = null;
        int ancestorLineCount = 0;
        if (!srcRevIds.isEmpty())
        {
            ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, srcRevIds);
            ancestorLineCount = fileRevDAO.getLineCount(srcRevIds.getInt(0));
        }

        revInfo.setLineCount(0);
        revInfo.setLinesAdded(0);
        revInfo.setLinesRemoved(ancestorLineCount);
        insertNewRevision(revInfo, ancestorLink);
    }

    /**
     * Creates the parent directory entry first. The insert then returns the new revision ID, which
     * is used to index the diff text when diff storage is enabled.
     */
    private void insertNewRevision(HgRevInfo revInfo, AncestorLink ancestorLink) throws DbException, LicensePolicyException {
        if(revInfo.getPath() == null)
            Logs.APP_LOG.warn(context.getName() + ": null path in HgRevInfo:" + revInfo);

        // create parent directory
        createParentDir(revInfo.getPath().getParent());

        int revid = fileRevDAO.insertNew(revInfo, ancestorLink, getFeatures().isStoreDiffs());

        if (getFeatures().isStoreDiffs())
        {
            getRepositoryIndexer().indexDiffText(revInfo, revid, getDiffTextCache(), fileRevDAO.getCommonRevInfoDAO());
        }
        if (Logs.APP_LOG.isDebugEnabled())
        {
            Logs.APP_LOG.debug(context.getName() + ": Indexed " + revid + ": " + revInfo.toString() + ", ancestors " + (ancestorLink == null ? null : ancestorLink.getRevids()));
        }
    }

    /**
     * Writes each revision's file content from hg into a temporary file, checks the size of what
     * was written and indexes the content if it is small enough. A failure on one revision is
     * logged and set as the engine error, and the loop goes on to the next. Only an IOException
     * from creating the temporary file becomes a DbException. The multimap keys are not used.
     */
    protected void indexContentBlock(Multimap<String, DvcsRevInfo> revisions) throws DvcsProcessException, DbException
    {
        Timer timer = new Timer("Indexing Content Block of " + context.getName());
        try
        {
            final File contentFile = File.createTempFile("content", null, AppConfig.getTempDir());
            for (Map.Entry<String, DvcsRevInfo> entry : revisions.entries())
            {

                final DvcsRevInfo rev = entry.getValue();

                // These placeholders keep the error message readable if reading the path or
                // changeset ID itself fails.
                String path = "unknown";
                String csid = "unknown";

                try

                {
                    path = rev.getPath().getPath();
                    csid = rev.getChangeSetId();

                    final HgCommandBuilder command = HgCommandBuilder.createContentCommand(path, csid);
                    context.executeCommand(command, new BaseOutputHandler()
                    {
                        public void process(InputStream output) throws ProcessException
                        {
                            try
                            {
                                IOHelper.copyStream(output, contentFile);
                            }
                            catch (IOException e1)
                            {
                                throw new ProcessException(e1);
                            }
                        }
                    });

                    // The size check uses the length of the content just written, not a size
                    // recorded in the index.
                    if (context.getConfig().isOfIndexableSize(rev.getPath(), contentFile.length(), rev.getDisplayRevision()))
                    {
                        getRepositoryIndexer().indexContent(rev, contentFile, context.getCharset());
                    }
                }
                catch (Exception ex)
                {
                    String message = "Problem indexing content of \"" + path + "\" for rev \"" + csid + "\"" +
                            " from repo \"" + getContext().getName() + "\"" + " due to " + ex.getClass() + " - " + ex.getMessage();
                    Logs.APP_LOG.error(message, ex);
                    getContext().getConfig().getStatus().setEngineError(message);
                }
                finally
                {
                    // The temporary file is deleted after each revision, whether or not indexing
                    // succeeded.
                    IOHelper.deleteFile(contentFile);
                }
            }
        }
        catch (IOException e)
        {
            throw new DbException(e);
        }
        timer.end();
    }

    /**
     * Always throws; rescanning a range of revisions is not offered for Mercurial repositories.
     */
    public String updateRevisions(String start, String end) throws RepositoryClientException, DbException
    {
        throw new UnsupportedOperationException("Hg Repositories do not support rescanning presently");
    }

    @Override
    protected HgChangeSetDAO getChangeSetDAO()
    {
        return csDAO;
    }

    /**
     * A branch that is gone from hg and not yet closed is stored as a closed clone and re-indexed
     * across repositories, and the result is true. A gone branch that was already closed gives
     * false. Every other case goes to the superclass.
     */
    @Override
    protected boolean updateBranchHead(Branch oldBranch, Branch newBranch)
    {
        if (newBranch == null && oldBranch != null)
        {
            if (oldBranch.getState() != BranchState.CLOSED)
            {
                // Don't need to worry about non-"closed" subbranches as you can't delete those.
                // So, if the branch has been removed, and it isn't already in a "closed" state, we set it as closed.
                Branch closedBranch = oldBranch.clone();
                closedBranch.setState(BranchState.CLOSED);
                getCache().storeBranch(closedBranch);
                getBranchCrossRepoIndexer().indexBranches(Collections.singleton(closedBranch), getCache(), getStatus());
                return true;
            }
            // else nothing to do;
            return false;
        }
        else
        {
            return super.updateBranchHead(oldBranch, newBranch);
        }
    }
}
