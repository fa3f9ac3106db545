/*
 * Keeps a bare Git clone and the index in step with a remote repository. Each run clones or
 * fetches, drops local branches and tags that the remote no longer has, lists unseen commits per
 * branch and parses their log output, and turns every changed path into file revisions with
 * ancestor links. It also applies tags, moves branch-head markers and indexes blob content.
 * start(GitCache) must run before any scanning, since the DAOs, the persistent updated-commit set
 * and both parsers are created there. The change parser calls back into processGitCommit for each
 * commit, which runs the diff parser. The diff parser attaches diff infos to the commit details
 * that getDiffInfo sets.
 */
package com.atlassian.fisheye.git;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.db.PersistentStringSet;
import com.atlassian.fisheye.dvcs.DvcsScanner;
import com.atlassian.fisheye.dvcs.client.DvcsChangeParser;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfoDAO;
import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessRuntimeException;
import com.atlassian.fisheye.dvcs.handler.LineArrayOutputHandler;
import com.atlassian.fisheye.dvcs.handler.StatusProcessHandler;
import com.atlassian.fisheye.git.client.GitChangeParser;
import com.atlassian.fisheye.git.client.GitChangePath;
import com.atlassian.fisheye.git.client.GitCommandBuilder;
import com.atlassian.fisheye.git.client.GitCommitDetails;
import com.atlassian.fisheye.git.client.GitContext;
import com.atlassian.fisheye.git.client.GitDiffInfo;
import com.atlassian.fisheye.git.client.GitDiffParser;
import com.atlassian.fisheye.git.db.GitChangeSet;
import com.atlassian.fisheye.git.db.GitChangeSetDAO;
import com.atlassian.fisheye.git.db.GitRevInfo;
import com.atlassian.fisheye.git.db.GitRevInfoDAO;
import com.atlassian.fisheye.git.db.GitStringTables;
import com.atlassian.utils.process.BaseInputHandler;
import com.atlassian.utils.process.BaseOutputHandler;
import com.atlassian.utils.process.CopyOutputHandler;
import com.atlassian.utils.process.InputHandler;
import com.atlassian.utils.process.LineOutputHandler;
import com.atlassian.utils.process.OutputHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.StringOutputHandler;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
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
import com.evbevex.fisheye.rep.Version;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.util.EmailUtil;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.Timer;
import com.google.common.collect.Sets;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class GitScanner extends DvcsScanner<GitRevInfo, GitChangeSet, GitCache, GitStringTables> {
    /**
     * performClone compares the detected git version with this and adds "-v" to the clone command
     * only when the version is at or above it.
     */
    public static final Version GIT_161 = new Version("1.6.1");

    // if more than 10 minutes spent processing tags, stop processing further tags in this run.
    private static final long MAX_TAG_PROCESSING_TIME = 10 * 60 * 1000;

    /**
     * Matches one "cat-file --batch-check" output line: group 1 is the 40-hex object hash and
     * group 2 is the size in bytes. Lines for non-blob objects do not match and are ignored.
     */
    private static final Pattern BLOBINFO_PATTERN = Pattern.compile("([0-9a-fA-F]{40}) blob ([0-9]+)");

    /**
     * Group 1 is the hash and group 2 is the tag name. The lazy name group is followed by an
     * optional "^{}" group, so a peeled line such as "<hash> refs/tags/v1^{}" also yields the name
     * "v1". Both the tag line and its peeled line therefore map to the same name.
     */
    private static final Pattern TAGINFO_PATTERN = Pattern.compile("([0-9a-fA-F]{40})\\srefs/tags/(.*?)(\\^\\{\\})?");
    
    /**
     * Matches one "ls-tree -r" entry for a blob: group 1 is the mode, group 2 is the blob hash and
     * group 3 is the path after the tab. Tree and commit entries do not match.
     */
    public static final Pattern TREEINFO_PATTERN = Pattern.compile("([0-9]+) blob ([0-9a-fA-F]{40})\t(.*)");

    /**
     * The similarity score threshold to recognise copy or move operations.
     * Quoting from git diff output: "status letter C or R
     *  might be followed by a three-digit similarity score."
     */
    private static final double COPYMOVE_SIMILARITY_THRESHOLD = 0.7;

    /**
     * Matches one "ls-remote --heads" line. Group 2 is the branch name without its "refs/heads/"
     * prefix, so it can be compared directly with local branch names.
     */
    public static final Pattern LSREMOTE_PATTERN = Pattern.compile("([0-9a-fA-F]{40})\trefs/heads/(.*)");
    /**
     * Runs every git command and answers repository questions such as the watched path, the main
     * branch name and local path mapping. Replaced through setContext.
     */
    private GitContext context;

    /**
     * Built in start(). It parses the whatchanged/log output produced by processChanges and hands
     * each commit to processGitCommit.
     */
    private GitChangeParser changeParser;
    /**
     * Built in start(). It works on one commit at a time: getDiffInfo sets the current commit
     * details before each git diff run.
     */
    private GitDiffParser diffParser;
    private GitRevInfoDAO fileRevDAO;
    private GitChangeSetDAO csDAO;
    /**
     * Git rename/copy flags chosen in createDiffParser. slurpCommits and getDiffInfo both use
     * them, so the change list and the diffs detect renames and copies the same way.
     */
    private String[] renameOption;
    /**
     * Hashes of commits whose branch ancestry marks changed, collected by onBranchHeadUpdated. It
     * is created in start() over the cache's info database and emptied by resetCommitsProcessed.
     */
    private Set<String> commitsUpdated;
    /**
     * The last "ls-tree HEAD -- .mailmap" output used to write the .mailmap file. It is kept only
     * in memory, so the first call after construction writes the file whenever HEAD has one.
     */
    private String mailMapHash;

    /**
     * Caps how many non-main active branch heads slurpCommits excludes when a branch has no
     * indexed head yet.
     */
    private static final int BRANCH_LIMIT = 10;

    /**
     * Only the context is stored here. The DAOs, commitsUpdated and both parsers stay null until
     * start(GitCache) runs.
     */
    public GitScanner(RepositoryConfig repoConfig, GitContext context, CommonIndexer indexer, LogicalPathMatcher logicalPathMatcher,
            IndexingContext indexingContext, LinecountCalculator linecountCalculator) {
        super(repoConfig, indexingContext, indexer, logicalPathMatcher, linecountCalculator);
        this.context = context;
    }

    protected void setContext(GitContext context) {
        this.context = context;
    }

    /**
     * The anonymous parser keeps only diff infos whose target path lies inside the watched path,
     * and adds them to whatever commit details getDiffInfo last set. The rename mode then maps to
     * git flags: 1 gives "--no-renames", 2 gives "-C", 3 gives "-M", 4 gives "-C
     * --find-copies-harder". Any other value falls back to "--no-renames".
     */
    private void createDiffParser() {
        diffParser = new GitDiffParser(getStatus(), getEncoding(), getDiffTextCache()) {
            @Override
            protected void processDiffInfo(GitDiffInfo diffInfo) {
                // Diffs outside the watched path are never stored, so later lookups by such a path
                // find no diff info.
                if (GitScanner.this.getContext().isPathInRepo(diffInfo.getToPath())) {
                    getCommitDetails().addDiffInfo(diffInfo);
                }
            }
        };

        switch (context.getScmConfig().getRenameMode()) {
            case 1:
                renameOption = new String[]{"--no-renames"};
                break;
            case 2:
                renameOption = new String[]{"-C"};
                break;
            case 3:
                renameOption = new String[]{"-M"};
                break;
            case 4:
                renameOption = new String[]{"-C","--find-copies-harder"};
                break;
            default:
                renameOption = new String[]{"--no-renames"};
        }
    }

    /**
     * Fetches all refs from the remote repository, removes local branches that no longer exist
     * on the remote and prunes tags that were deleted remotely.
     */
    @Override
    protected void fetchLatest() throws ConfigException {
        StatusProcessHandler handler = new StatusProcessHandler(getEncoding(), getStatus());
        try {
            // Force-updates every remote ref into the bare clone, so moved or rewritten branches
            // and tags replace the local ones.
            GitCommandBuilder command = new GitCommandBuilder("fetch", getRemoteLocationWithCredentials(), "+refs/*:refs/*");
            getContext().executeCommand(command, handler);

            Set<Branch> localBranches = getBranchesToSlurp();
            Set<String> localBranchNames = new HashSet<String>();
            for (Branch branch : localBranches) {
                localBranchNames.add(branch.getName());
            }

            command = new GitCommandBuilder("ls-remote", "--heads", getRemoteLocationWithCredentials());

            final Set<String> remoteHeads = new HashSet<String>();
            getContext().executeCommand(command, new LineOutputHandler(getEncoding()) {
                protected void processLine(int lineNum, String line) {
                    Matcher matcher = LSREMOTE_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        String remoteRef = matcher.group(2);
                        remoteHeads.add(remoteRef);
                    }
                }
            });

            // Local branch names that the remote no longer lists. For example, local {master,
            // feature} against remote {master} gives {feature}.
            Sets.SetView view = Sets.<String>difference(localBranchNames, remoteHeads);
            String mainBranchName = getContext().getMainBranchName();
            // The main branch itself is gone. The main branch name is refreshed and HEAD is
            // pointed at the new main branch before the stale branches are deleted below.
            if (mainBranchName != null & view.contains(mainBranchName)) {
                getContext().refreshMainBranchNameIfStale(true);
                mainBranchName = getContext().getMainBranchName();
                if (mainBranchName != null) {
                    command = new GitCommandBuilder("symbolic-ref", "HEAD", "refs/heads/" + mainBranchName);
                    getContext().executeCommand(command, handler);
                }
            }
            // Each stale branch is force-deleted. A failure is only logged, so the remaining
            // branches are still tried.
            for (String branch : (Set<String>)view) {
                removeLocalBranch(branch);
            }

            // Fetches branch heads once more with forced update after the stale branches are
            // removed. Tag pruning then follows.
            getContext().executeCommand(new GitCommandBuilder("fetch", getRemoteLocationWithCredentials(), "+refs/heads/*:refs/heads/*"), handler);

            fetchAndPruneTags();
            return;
        }
        catch (ProcessException e) {
            // The engine error and the thrown message include the handler's stderr and stdout,
            // each only when it is non-empty.
            String message = obfuscate("Unable to fetch from remote repository: " + getContext().getScmConfig().getRemoteLocation()
                    + (!StringUtil.nullOrEmpty(handler.getError()) ? "\n - " + handler.getError() : "")
                    + (!StringUtil.nullOrEmpty(handler.getStdOut()) ? "\n - " + handler.getStdOut() : ""));

            getStatus().setEngineError(message);
            throw new ConfigException(message, e);
        }
        catch (DvcsProcessException e) {
            // These failures are wrapped without setting an engine error on the status.
            throw new ConfigException(e);
        } catch (DbException e) {
            throw new ConfigException(e);
        }
    }

    /**
     * Runs "git branch -D", which deletes the branch even if it is unmerged. A process failure is
     * logged with the handler's stderr and is not rethrown.
     */
    private void removeLocalBranch(String branch) throws ConfigException {
        StatusProcessHandler handler = new StatusProcessHandler(getEncoding(), getStatus());
        try {
            GitCommandBuilder command = new GitCommandBuilder("branch", "-D", branch);
            getContext().executeCommand(command, handler);
        }
        catch (ProcessException e) {
            Logs.APP_LOG.error("Error removing local branch: " + handler.getError(), e);
        }
    }

    @Override
    protected void performClone(File cloneLocation) throws ConfigException {
        StatusProcessHandler handler = new StatusProcessHandler(getEncoding(), getStatus());
        try {
            GitCommandBuilder command = new GitCommandBuilder("clone", "--bare");
            if (context.getGitVersion().compareTo(GIT_161) >= 0)
                command.append("-v");

            command.append(getRemoteLocationWithCredentials()).append(getContext().getRepoLocation().getName());
            getContext().executeCommand(command, handler, cloneLocation.getParentFile());

            getContext().storeCloneDetails();
            updateMailMap(cloneLocation);
        }
        catch (ProcessException e) {
            FileUtils.deleteTree(cloneLocation);
            String message = obfuscate("Unable to clone remote repository: " + getContext().getScmConfig().getRemoteLocation()
                    + (!StringUtil.nullOrEmpty(handler.getError()) ? "\n - " + handler.getError() : "")
                    + (!StringUtil.nullOrEmpty(handler.getStdOut()) ? "\n - " + handler.getStdOut() : ""));

            getStatus().setEngineError(message);
            throw new ConfigException(message, e);
        }
    }

    /**
     * Refreshes the main branch name only when the context treats it as stale (force flag false)
     * before the base class scans revisions.
     */
    protected boolean processRevisions() throws DbException, RepositoryClientException {
        getContext().refreshMainBranchNameIfStale(false);
        return super.processRevisions();
    }

    /**
     * Uses the "ls-tree HEAD -- .mailmap" output as a change key. Empty output leaves any existing
     * file alone. Output equal to mailMapHash means nothing to do. Otherwise the .mailmap file in
     * cloneLocation is recreated from "git show HEAD:.mailmap". Command and IO failures are only
     * logged as warnings, and the stream is closed in every case.
     */
    private void updateMailMap(File cloneLocation) {
        final String message = "Could not create .mailmap file for git repository '" + getRepoName() + "'. Committers will not be mapped.";
        File mailMap = new File(cloneLocation, ".mailmap");
        OutputStream out = null;
        GitCommandBuilder command = new GitCommandBuilder("ls-tree", "HEAD", "--", ".mailmap");
        try {
            StringOutputHandler outputHandler = new StringOutputHandler(getEncoding());
            getContext().executeCommand(command, outputHandler);
            String mailMapHash = outputHandler.getOutput();

            // mailMapHash is updated before the file is written, so a write that fails here is not
            // retried until the ls-tree output changes.
            if (!StringUtils.isEmpty(mailMapHash) && !mailMapHash.equals(this.mailMapHash)) {
                this.mailMapHash = mailMapHash;
                command = new GitCommandBuilder("show", "HEAD:.mailmap");
                if (mailMap.exists()) {
                    IOHelper.deleteFile(mailMap);
                }
                IOHelper.createNewFile(mailMap);
                out = new BufferedOutputStream(new FileOutputStream(mailMap));
                getContext().executeCommand(command, new CopyOutputHandler(out));
            }
        } catch (DvcsProcessException e) {
            Logs.APP_LOG.warn(message, e);
        } catch (java.io.IOException e) {
            Logs.APP_LOG.warn(message, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Collects the remote tag names; peeled "^{}" lines map to the same name through
     * TAGINFO_PATTERN. Every local tag missing from that set is removed from the cache and then
     * deleted from the clone with "git tag -d".
     */
    private void fetchAndPruneTags() throws DvcsProcessException, DbException {
        final Set<String> remoteTags = new HashSet<String>();
        context.executeCommand(new GitCommandBuilder("ls-remote", "--tags", getRemoteLocationWithCredentials()), new LineOutputHandler(getEncoding()) {
            protected void processLine(int lineNum, String line) {
                Matcher matcher = TAGINFO_PATTERN.matcher(line);
                if (matcher.matches()) {
                    remoteTags.add(matcher.group(2));
                }
            }
        });

        for (Tag tag : getTagsInRepo()) {
            if (!remoteTags.contains(tag.getName())) {
                getCache().removeTag(tag);
                context.executeCommand(new GitCommandBuilder("tag", "-d", tag.getName()), new StringOutputHandler());
            }
        }
    }

    /**
     * Tags are keyed by name, so when both the tag line and its peeled line appear, the later
     * line's hash replaces the earlier one. The returned values carry no order.
     */
    private Collection<Tag> getTagsInRepo() throws DvcsProcessException {
        final Map<String, Tag> tags = new HashMap<String, Tag>();
        try {
            context.executeCommand(new GitCommandBuilder("show-ref", "-d", "--tags"), new LineOutputHandler(getEncoding()) {
                protected void processLine(int lineNum, String line) {
                    Matcher matcher = TAGINFO_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        tags.put(matcher.group(2), new Tag(matcher.group(2), matcher.group(1)));
                    }
                }
            });
        } catch (DvcsProcessException e) {
            // For some reason git show-ref returns an exit code of 1 when there are not tags. go figure
            if (!e.isExitCode(1)) {
                throw e;
            }
        }
        return tags.values();
    }

    /**
     * Applies the tags of the repository to the indexed commits. Once a tag has been applied after
     * MAX_TAG_PROCESSING_TIME has passed, the remaining tags are left for a later run.
     *
     * @return true if at least one tag was added
     * @throws DvcsProcessException on error
     * @throws DbException on error
     */
    protected boolean processTags() throws DvcsProcessException, DbException {
        // When a stop is requested, every remaining tag is skipped, but the loop still runs to its
        // end and the finishing message is set.
        getStatus().setMessage("Processing tags");
        boolean updated = false;
        long startTime = System.currentTimeMillis();
        for (Tag tag : getTagsInRepo()) {
            if (isStopRequested()) {
                continue;
            }
            if (processTag(tag)) {
                updated = true;
                if (System.currentTimeMillis() - startTime > MAX_TAG_PROCESSING_TIME) {
                    break;
                }
            }
        }
        getStatus().setMessage("Finished processing tags");
        return updated;
    }

    /**
     * A stored tag with the same name that is not equal to this one has moved, so its
     * file-revision and changeset records are removed first. The tag is then applied only if its
     * commit is already indexed and it differs from the stored tag; after a move that always
     * holds. Returns true only when applyTag ran. A moved tag whose new commit is not indexed ends
     * up removed and not re-added.
     */
    private boolean processTag(Tag tag) throws DbException {
        String tagName = tag.getName();
        String taggedCommit = tag.getChangesetId();

        boolean updated = false;

        Tag currentTag = csDAO.getTag(tagName);
        if (currentTag != null && !tag.equals(currentTag)) {
            getStatus().setMessage("Tag has moved. Removing tag " + tagName + " (" + taggedCommit + ")");
            fileRevDAO.removeTag(tagName);
            csDAO.removeTag(currentTag);
        }
        if (csDAO.exists(taggedCommit)) {
            if (!tag.equals(currentTag)) {
                getStatus().setMessage("Adding tag " + tagName + " (" + taggedCommit + ")");
                applyTag(tag);
                updated = true;
            }
        } else {
            if (Logs.APP_LOG.isDebugEnabled()) {
                Logs.APP_LOG.debug("Tag " + tag.getName() + " points to " + taggedCommit + ", which has not been indexed. Is the commit reachable from the current branch heads? Skipping tag.");
            }
        }
        return updated;
    }

    /**
     * "ls-tree -r --full-name <tag>" lists every blob in the tagged tree with its full path. Each
     * blob inside the watched path is resolved through the cache to the file revision with that
     * path and blob hash at the tagged commit, and that revision gets the tag name. Blobs with no
     * resolved revision are passed over. A git failure is logged and the tag is not recorded.
     */
    private void applyTag(Tag tag) throws DbException {
        Timer timer = new Timer("applying tag " + tag);
        try {
            final Tag t = tag;
            context.executeCommand(new GitCommandBuilder("ls-tree", "-r", "--full-name", tag.getName()), new LineOutputHandler(getEncoding()) {
                protected void processLine(int lineNum, String line) {
                    if (!isStopRequested()) {
                        Matcher matcher = TREEINFO_PATTERN.matcher(line);
                        if (matcher.matches()) {
                            String destHash = matcher.group(2);
                            Path path = getContext().getLocalPath(matcher.group(3));
                            if (!getContext().isPathInRepo(path)) {
                                // skip file
                                return;
                            }
                            GitRevInfo revision = getCache().getFileRevisionAtManifest(path, destHash, t.getChangesetId(), true);
                            if (revision != null) {
                                fileRevDAO.getCommonRevInfoDAO().addTagData(revision.getRevID(), t.getName());
                            }
                        }
                    }
                }
            });
            // Recorded only after the whole listing succeeded without a stop request. Otherwise the
            // tag stays unknown to the changeset table and is tried again on a later run.
            if (!isStopRequested()) {
                csDAO.addTag(tag);
            }
        } catch (DvcsProcessException e) {
            Logs.APP_LOG.warn("Unable to get info for tag " + tag, e);
        } finally {
            timer.end();
        }
    }

    /**
     * Returns the live set itself, so callers see later additions and the clearing done by
     * resetCommitsProcessed.
     */
    protected Set<String> getUpdatedCommits() {
        return commitsUpdated;
    }

    protected void resetCommitsProcessed() {
        super.resetCommitsProcessed();
        commitsUpdated.clear();
    }

    /**
     * A new head updates the ancestry marks between the old and new heads. A null new head with a
     * non-null old head means the branch is gone, so all its ancestry marks are removed and the
     * branch is deleted from the cache. When both are null nothing happens. The changed commit
     * hashes are added to commitsUpdated.
     */
    protected void onBranchHeadUpdated(Branch oldBranchHead, Branch newBranchHead) {
        Set<String> modified = null;
        if (newBranchHead != null) {
            modified = getChangeSetDAO().updateBranchAncestry(oldBranchHead, newBranchHead);
        } else if (oldBranchHead != null) {
            modified = getChangeSetDAO().unmarkAllAsAncestorOfBranch(oldBranchHead.getName());
            getCache().deleteBranch(oldBranchHead);
        }

        if (modified != null) {
            commitsUpdated.addAll(modified);
        }
    }

    /**
     * Indexes the content of the given blobs.
     *
     * The sizes of all blobs are looked up with "git cat-file --batch-check"; blobs that are too big to
     * be indexed are dropped. The content of every remaining blob is read with "git cat-file -p" and
     * passed to the indexer.
     *
     * @param revisions the revisions to be indexed, keyed by blob hash
     * @throws DvcsProcessException
     */
    @Override
    protected void indexContentBlock(final Map<String, DvcsRevInfo> revisions) throws DvcsProcessException {
        // The caller's map is changed here: blobs judged too big are removed from it.
        Timer timer = new Timer("Indexing Content Block of " + context.getName());

        LineArrayOutputHandler linesHandler = new LineArrayOutputHandler(getEncoding());
        // Writes one blob hash per line to the stdin of "cat-file --batch-check" and resets the
        // watchdog after each hash, so a long list keeps the process alive. Closing the writer
        // ends the input, which lets git finish.
        InputHandler inputHandler = new BaseInputHandler() {
            public void process(OutputStream input) {
                try {
                    PrintWriter pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(input, GitScanner.this.getEncoding())), false);
                    for (String hash : revisions.keySet()) {
                        pw.println(hash);
                        resetWatchdog();
                    }
                    pw.close();
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeWrappedException(e);
                }
            }
        };
        try {
            context.executeWithInput(new GitCommandBuilder("cat-file", "--batch-check"), linesHandler, inputHandler);
        } catch (RuntimeWrappedException e) {
            Logs.APP_LOG.error("Problem getting content information", e.getCause());
        }
        List<String> blobInfos = linesHandler.getLines();

        for (String info : blobInfos) {
            Matcher matcher = BLOBINFO_PATTERN.matcher(info);
            if (matcher.matches()) {
                String blobHash = matcher.group(1);
                String sizeString = matcher.group(2);
                long size = Long.parseLong(sizeString);
                DvcsRevInfo revInfo = revisions.get(blobHash);

                // For example, a line "<hash> blob 52428800" gives size 52428800. The config
                // decides from the path, size and display revision whether that blob stays in the
                // map.
                if (!context.getConfig().isOfIndexableSize(revInfo.getPath(), size, revInfo.getDisplayRevision())) {
                    // skip indexing updates within this blob as it seems too big.
                    revisions.remove(blobHash);
                }
            }
        }

        for (Map.Entry<String, DvcsRevInfo> entry : revisions.entrySet()) {
            String blobHash = entry.getKey();

            if (blobHash.equals("0000000000000000000000000000000000000000")) {
                // this blob hash is empty content - skip it
                continue;
            }

            final DvcsRevInfo revInfo = entry.getValue();
            // Streams the "cat-file -p" output straight to the content indexer in the repository
            // encoding. An interrupted read is swallowed, and any other IO error becomes a
            // ProcessException.
            OutputHandler indexerHandler = new BaseOutputHandler() {
                public void process(InputStream output) throws ProcessException {
                    try {
                        getRepositoryIndexer().indexContent(revInfo, new InputStreamReader(output, GitScanner.this.getEncoding()));
                    }
                    catch (InterruptedIOException e) {
                        //swallow
                    }
                    catch (IOException e) {
                        throw new ProcessException(e);
                    }
                }
            };
            // A failure for one blob is logged, at warn without the stack and at debug with it,
            // and the loop moves on to the next blob.
            try {
                context.executeCommand(new GitCommandBuilder("cat-file", "-p", blobHash), indexerHandler);
            } catch (DvcsProcessException e) {
                Logs.APP_LOG.warn("Unable to get content for " + revInfo.getRevInfoKey() + ", hash = " + blobHash);
                Logs.APP_LOG.debug("Unable to get content for " + revInfo.getRevInfoKey() + ", hash = " + blobHash, e);
            }
        }
        timer.end();
    }

    /**
     * Delegates to getListCommitsCommand with the indexed commit as start and the branch head as
     * end.
     */
    private GitCommandBuilder getListBranchCommitsCommand(String currentIndexed, String branchHead, String branch) {
        GitCommandBuilder command;
        command = getListCommitsCommand(currentIndexed, branchHead);
        return command;
    }

    /**
     * Builds "rev-list --reverse --date-order", which lists commits oldest first. With a start
     * commit the range "start..end" leaves out everything reachable from start; with a null start
     * the full history of end is listed. For example, start a1 and end b2 with watched path "src"
     * gives "rev-list --reverse --date-order a1..b2 -- src".
     */
    private GitCommandBuilder getListCommitsCommand(String startCommit, String endCommit) {
        GitCommandBuilder command = new GitCommandBuilder("rev-list", "--reverse", "--date-order");
        if (startCommit != null) {
            command.append(startCommit + ".." + endCommit);
        }
        else {
            command.append(endCommit);
        }
        // add -- to separate the path from the revisions
        if (StringUtils.isNotBlank(context.getPath()))
            command.append("--", context.getPath());
        return command;
    }

    @Override
    protected DvcsChangeParser getChangeParser() {
        return changeParser;
    }

    /**
     * The destination blob hash of the revision, the same key the content-block map in
     * indexContentBlock is keyed by.
     */
    @Override
    protected String getRevisionContentKey(DvcsRevInfo revision) {
        return ((GitRevInfo)revision).getDestHash();
    }

    /**
     * Already stored commits return false before any git call. Diff info must be gathered before
     * processFileRevisions, because that step reads the per-path diff infos from the commit
     * details. File revisions are inserted before the changeset is stored. Only a stored changeset
     * is recorded as processed for its branch and returns true. The timer ends on every path out.
     */
    protected boolean processGitCommit(GitCommitDetails commitDetails) throws DvcsProcessException, DbException, LicensePolicyException {
        String commitHash = commitDetails.getCommitHash();
        Timer timer = new Timer("Processing commit " + commitHash);
        try {
            if (csDAO.exists(commitHash)) {
                // already done!
                return false;
            }
            getDiffInfo(commitDetails);

            processFileRevisions(commitDetails);

            if (!processChangeSet(commitDetails)) {
                return false;
            }

            addProcessedCommit(commitDetails.getBranch(), commitHash);
            return true;
        }
        finally {
            timer.end();
        }
    }

    /**
     * Empty commits and commits with two or more parents are always indexed. Otherwise the commit
     * is indexed only if at least one changed path lies in the watched path.
     */
    protected boolean shouldIndexChangeSet(GitCommitDetails commitDetails) throws DbException {
        if (commitDetails.getPaths().isEmpty()) {
            // no files -- it was an empty commit or some other think - just bring it in
            return true;
        }
        if (commitDetails.getParents().size() > 1) {
            // it was a merge of some kind - who knows what changes were made to get here - just bring it in
            return true;
        }

        // ok - got some changes - see if they are in the repo location
        List<GitChangePath> paths = commitDetails.getPaths();
        for (GitChangePath path : paths) {
            if (context.isPathInRepo(path.getPath()))
                return true;
        }
        return false;
    }

    /**
     * The author is stored as the name followed by the wrapped email, and the date as epoch
     * milliseconds. For a skipped commit no changeset is stored, but its parent links are still
     * written with updateParentGraph.
     */
    private boolean processChangeSet(GitCommitDetails commitDetails) throws DbException, LicensePolicyException {
        if (shouldIndexChangeSet(commitDetails)) {
            GitChangeSet changeset = new GitChangeSet(commitDetails.getCommitHash(), fileRevDAO);
            changeset.setAuthor(commitDetails.getAuthor() + " " + EmailUtil.wrapEmail(commitDetails.getEmail()));
            changeset.setComment(getComment(commitDetails));
            changeset.setDate(commitDetails.getDate().getTime());
            changeset.setParents(commitDetails.getParents());
            changeset.setBranch(commitDetails.getBranch());
            csDAO.store(changeset);
            return true;
        }
        else {
            // still need to put the parents in for merged commits
            csDAO.updateParentGraph(commitDetails.getCommitHash(),commitDetails.getParents());
            if (Logs.APP_LOG.isDebugEnabled()) {
                Logs.APP_LOG.debug(String.format("[%s]: Ignoring changeset %s; it does not contain any changes in the watched area", getCache().getRepositoryName(), commitDetails.getCommitHash()));
            }
            return false;
        }
    }

    /**
     * Creates the file revisions for the paths changed in the commit.
     */
    private void processFileRevisions(GitCommitDetails commitDetails) throws DbException, LicensePolicyException {
        List<GitChangePath> paths = commitDetails.getPaths();
        int nCommitParents = commitDetails.getParents().size();

        for (GitChangePath path : paths) {
            try {
                if (getStatus().isStopRequested())
                    break;
                if (!context.isPathInRepo(path.getPath())) {
                    // this is out of context
                    continue;
                }
                int nFileRevParents = 0;
                // getDiffInfo runs one diff per parent, so this count is the number of parents
                // whose diff touched the path.
                if (commitDetails.getDiffInfo(path.getPath()) != null)
                    nFileRevParents = commitDetails.getDiffInfo(path.getPath()).size();
                if (nCommitParents > 1) { // merge commit
                    if (nCommitParents > nFileRevParents) {
                        // unless this path also exists in other parents we dont want to process it (itll be processed in the other parent's commit
                        continue;
                    }
                }

                // These are git's diff status letters. A type change (T) is treated as a
                // modification, and renames and copies share processCopyMove.
                switch (path.getAction()) {
                    case 'A':
                        processAddition(commitDetails, path);
                        break;
                    case 'M':
                    case 'T':
                        processModification(commitDetails, path);
                        break;
                    case 'R':
                        processRename(commitDetails, path);
                        break;
                    case 'C':
                        processCopy(commitDetails, path);
                        break;
                    case 'D':
                        processDeletion(commitDetails, path);
                        break;
                    default:
                        throw new DbException("Unhandled change type " + path.getAction());
                }
            } catch (Exception e) {
                throw new RuntimeException("Error processing path " + path.toDebugString(), e);
            }
        }

        // clean out tmp files from this commit
        diffParser.diffTextCache.ensureTmpFilesDeleted();
    }

    /**
     * Method that given a bunch of diffInfos, resolves the parents of the filerevisions for the left-hand side of each diff, constructing a map of diffs -> parent revids
     * Defined separately, in case we need to use it in copy operations.
     *
     * @param diffInfos the diffInfos for a diff, could be multiple if merge commit, or any of the other operations
     * @throws DbException on error
     * @return a map of the diff infos -> parent revids
     */
    private OrderedMap getParentRevIdsForDiffInfos(List<GitDiffInfo> diffInfos) throws DbException {
        // The insertion-ordered map makes its first entry the first diff info that resolved, which
        // DiffInfoContext takes as the primary parent. Diffs whose source path is outside the
        // watched path or whose source hash is the all-zero hash are left out. So is any diff
        // whose parent revision is not in the cache, with a warning. The map can therefore be
        // smaller than the list, or empty.
        OrderedMap map = new ListOrderedMap();
        for (GitDiffInfo diffInfo : diffInfos) {
            String parentContentHash = diffInfo.getFromContentHash();
            Path parentPath = getContext().getLocalPath(diffInfo.getFromPath());
            boolean pathInRepo = getContext().isPathInRepo(parentPath);
            if (pathInRepo && !"0000000000000000000000000000000000000000".equals(parentContentHash)) {
                // An unresolved parent changeset is only logged at debug level; the lookup below
                // still runs with the null id.
                String parentChangesetId = csDAO.resolveParent(diffInfo.getParentChangesetId());
                if (parentChangesetId == null) {
                    Logs.APP_LOG.debug("could not resolve changeset " + diffInfo.getParentChangesetId());
                }
                GitRevInfo parentRev = getCache().getFileRevisionAtManifest(parentPath, parentContentHash, parentChangesetId, false);
                if (parentRev != null) {
                    map.put(diffInfo, parentRev.getRevID());
                }
                else {
                    String msg = "Could not find parent file revision in fisheye index: path " + parentPath + " at commit " + parentChangesetId;
                    if (parentContentHash != null) {
                        msg += " (content hash " + parentContentHash + ")";
                    }
                    msg += ". Out of order scanning going on?";
                    Logs.APP_LOG.warn(msg);
                }
            }
        }
        return map;
    }


    private void processRename(GitCommitDetails commitDetails, GitChangePath path) throws DbException, LicensePolicyException {
        processCopyMove(commitDetails, path);
    }

    private void processCopy(GitCommitDetails commitDetails, GitChangePath path) throws DbException, LicensePolicyException {
        processCopyMove(commitDetails, path);
    }

    /**
     * Context object to hold some information about a diff so we don't have to query it multiple times.
     * see getDiffInfoContext()
     */
    private class DiffInfoContext {
        /**
         * Diff info to parent revision id, in diff order. It may be empty.
         */
        public OrderedMap resolvedParents;
        public GitDiffInfo diffParentDiffInfo;
        /**
         * Revision id of the primary parent, or -1 when none resolved. In that case ancestorLink
         * stays null and ancestorLineCount stays 0.
         */
        public int diffParentRevId;
        private AncestorLink ancestorLink;
        private int ancestorLineCount;

        /**
         * With resolved parents, the first entry becomes the primary parent, and every resolved id
         * goes into one DIRECT ancestor link. For example, parent revisions 12 and 34 give the
         * primary id 12, the link DIRECT [12, 34], and the line count of revision 12.
         */
        private DiffInfoContext(List<GitDiffInfo> diffInfos) throws DbException {
            resolvedParents = getParentRevIdsForDiffInfos(diffInfos);
            if (resolvedParents.isEmpty()) {
                // we could not find a parent diffinfo for a parent revision, just use the first to avoid crashing
                diffParentDiffInfo = diffInfos.get(0);
                diffParentRevId = -1;
            } else {
                IntList parentRevIds = new IntArrayList(resolvedParents.values());
                Map.Entry<GitDiffInfo, Integer> entry = (Map.Entry<GitDiffInfo, Integer>) resolvedParents.entrySet().iterator().next();
                diffParentDiffInfo = entry.getKey();
                diffParentRevId = entry.getValue();
                ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, parentRevIds);
                ancestorLineCount = fileRevDAO.getLineCount(diffParentRevId);
            }
        }
    }

    /**
     * Constructs a list of diff infos for the commit passed in, if a parent change path exists that is "above" this repository.
     * This can occur if this repository has been attached without full history (partial repository). In which case, we may have
     * a file added/copied in a parent that is not above us in the repository. We can relate that change path with the commit we
     * are currently processing and "manufacture" a diff info to reference it, despite the fact it is not in the diff text of the
     * commit we're looking at.
     *
     * This method returns either a list with a single manufactured diff info or an empty list.
     *
     * @param commitDetails the commit being processed
     * @param changePath the change path being processed
     * @return a list of zero or one GitDiffInfo objects for this change path
     * @throws DbException on error
     */
    private List<GitDiffInfo> constructDiffInfos(GitCommitDetails commitDetails, GitChangePath changePath) throws DbException {
        List<GitDiffInfo> diffs = new ArrayList<GitDiffInfo>();
        if (changePath.getSrcHash() == null || "0000000000000000000000000000000000000000".equals(changePath.getSrcHash()))
            return diffs;

        GitDiffInfo diffInfo = new GitDiffInfo(changePath.getSrcPath(), changePath.getPath());
        diffInfo.setBinary(true);
        diffInfo.setFromContentHash(changePath.getSrcHash());
        diffInfo.setToContentHash(changePath.getDestHash());
        if (changePath.getAction() == 'C') {
            diffInfo.setCopyFromPath(changePath.getSrcPath());
            diffInfo.setSimilarityValue(COPYMOVE_SIMILARITY_THRESHOLD);
        }
        else if (changePath.getAction() == 'R') {
            diffInfo.setRenameFromPath(changePath.getSrcPath());
            diffInfo.setSimilarityValue(COPYMOVE_SIMILARITY_THRESHOLD);
        }
        // need to find a suitable parent commit to fulfill this diff. There can be many if there are several parents. find the first one in which the content hash exists
        if (commitDetails.getParents().size() == 1) {
            diffInfo.setParentChangesetId(commitDetails.getParents().get(0));
        }
        else if (commitDetails.getParents().size() > 1) {
            Path parentPath = context.getLocalPath(changePath.getSrcPath());
            for (String parentId : commitDetails.getParents()) {
                GitRevInfo revInfo = getCache().getFileRevisionAtManifest(parentPath, changePath.getSrcHash(), parentId, false);
                if (revInfo != null) {
                    diffInfo.setParentChangesetId(parentId);
                    break;
                }
            }
        }
        diffs.add(diffInfo);

        return diffs;
    }

    /**
     * Gets the diff infos for a change path and resolves their parent file revisions. When the diff parser
     * produced no diff info for the path (for example in a partial repository), one is manufactured from the
     * change path instead.
     *
     * @param commitDetails the commit detail
     * @param changePath the change path being processed
     * @return diff info context object or null if no diff info could be found
     * @throws DbException on error
     */
    private DiffInfoContext getDiffInfoContext(GitCommitDetails commitDetails, GitChangePath changePath) throws DbException {
        DiffInfoContext context = null;

        List<GitDiffInfo> diffInfos = commitDetails.getDiffInfo(changePath.getPath());
        if (diffInfos == null || diffInfos.isEmpty()) {
            // the diff parser produced nothing for this path, e.g. in a partial repository
            diffInfos = constructDiffInfos(commitDetails, changePath);
        }
        // constructDiffInfos returns an empty list when the change path has no usable source hash.
        // In that case the callers get null and insert no revision for this path.
        if (diffInfos == null || diffInfos.isEmpty()) {
            Logs.APP_LOG.error("No Diff Info for path " + changePath + " in commit " + commitDetails.getCommitHash());
        }
        else {
            context = new DiffInfoContext(diffInfos);
        }
        return context;
    }

    /**
     * The line count comes from the added lines of the primary diff. For example, a new file with
     * 25 lines gives line count 25, 25 added and 0 removed. No ancestor link is stored.
     */
    private void processAddition(GitCommitDetails commitDetails, GitChangePath changePath) throws DbException, LicensePolicyException {
        DiffInfoContext context = getDiffInfoContext(commitDetails, changePath);
        if (context != null) {
            GitDiffInfo diffInfo = context.diffParentDiffInfo;

            GitRevInfo revInfo = createRevInfo(commitDetails, changePath, diffInfo);
            int linesAdded = diffInfo.getNumAdded();

            revInfo.setAdded(true);

            revInfo.setLineCount(linesAdded);
            revInfo.setLinesAdded(linesAdded);
            revInfo.setLinesRemoved(0);
            revInfo.createAdditionHunk();
            revInfo.setSrcHash("0000000000000000000000000000000000000000");

            insertNewRevision(revInfo, null);
        }
    }

    /**
     * The new line count is the source lines plus added lines minus removed lines. For example,
     * 100 + 5 - 3 = 102. When the similarity is below 0.7 or no parent revision resolved, the
     * result is stored as an addition with all 102 lines added and no ancestor link. Otherwise it
     * is linked as MOVE or COPY to every resolved parent. When no parent resolved, the source line
     * count is 0, so the total is just added minus removed.
     */
    private void processCopyMove(GitCommitDetails commitDetails, GitChangePath changePath) throws DbException, LicensePolicyException {
        DiffInfoContext context = getDiffInfoContext(commitDetails, changePath);
        if (context != null) {
            GitDiffInfo diffInfo = context.diffParentDiffInfo;
            GitRevInfo revInfo = createRevInfo(commitDetails, changePath, diffInfo);
            AncestorLink ancestorLink = null;

            int srcLineCount = context.ancestorLineCount;
            int linesAdded = diffInfo.getNumAdded();
            int linesRemoved = diffInfo.getNumRemoved();
            int totalLines = srcLineCount + linesAdded - linesRemoved;

            if (diffInfo.getSimilarityValue() < COPYMOVE_SIMILARITY_THRESHOLD || context.diffParentRevId == -1) {
                // there wasn't a parent found for the copy in the diff or the similarity is too low, deal with this like an addition.
                revInfo.setAdded(true);
                revInfo.setLineCount(totalLines);
                revInfo.setLinesAdded(totalLines);
                revInfo.setLinesRemoved(0);
                revInfo.createAdditionHunk();
                revInfo.setSrcHash("0000000000000000000000000000000000000000");
            } else {
                revInfo.setLineCount(totalLines);
                revInfo.setLinesAdded(linesAdded);
                revInfo.setLinesRemoved(linesRemoved);
                revInfo.setCopy(diffInfo.isCopy());
                revInfo.setMove(diffInfo.isMove());
                revInfo.setBinary(fileRevDAO.isBinary(context.diffParentRevId));
                IntList parentRevIds = new IntArrayList(context.resolvedParents.values());
                ancestorLink = new AncestorLink(revInfo.isMove() ? AncestorLink.Type.MOVE : AncestorLink.Type.COPY , parentRevIds);
            }

            insertNewRevision(revInfo, ancestorLink);

            // isMove is set from the diff info only in the copy/move branch above. A move then
            // also inserts a dead revision at the old path, linked DIRECT to the primary parent
            // revision, after the new revision has been inserted.
            if (revInfo.isMove()) {
                // delete old path revision
                GitChangePath deletePath = new GitChangePath(diffInfo.getFromPath());
                deletePath.setSrcHash(diffInfo.getFromContentHash());
                deletePath.setAction('D');
                deletePath.setDestHash("0000000000000000000000000000000000000000");

                // A null diff info leaves hunks, temporary diff files and the binary flag unset by
                // createRevInfo; the binary flag is copied from the parent revision right after.
                GitRevInfo deleteRevInfo = createRevInfo(commitDetails, deletePath, null);
                deleteRevInfo.setDead(true);
                deleteRevInfo.setLineCount(0);
                deleteRevInfo.setLinesAdded(0);
                deleteRevInfo.setLinesRemoved(context.ancestorLineCount);
                deleteRevInfo.setBinary(fileRevDAO.isBinary(context.diffParentRevId));
                AncestorLink deleteLink = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{context.diffParentRevId});
                insertNewRevision(deleteRevInfo, deleteLink);
            }
        }
    }

    /**
     * For example, a parent with 40 lines plus 3 added and 1 removed gives 42. When no parent
     * resolved, the base is 0 and the ancestor link is null, so the same diff gives 2.
     */
    private void processModification(GitCommitDetails commitDetails, GitChangePath changePath) throws DbException, LicensePolicyException {
        DiffInfoContext context = getDiffInfoContext(commitDetails, changePath);
        if (context != null) {
            GitRevInfo revInfo = createRevInfo(commitDetails, changePath, context.diffParentDiffInfo);
            revInfo.setModify(true);
            int lineCount = context.ancestorLineCount + context.diffParentDiffInfo.getNumAdded() - context.diffParentDiffInfo.getNumRemoved();

            revInfo.setLineCount(lineCount);
            revInfo.setLinesAdded(context.diffParentDiffInfo.getNumAdded());
            revInfo.setLinesRemoved(context.diffParentDiffInfo.getNumRemoved());
            insertNewRevision(revInfo, context.ancestorLink);
        }
    }

    /**
     * A deletion stores line count 0 and counts every line of the resolved parent revision as
     * removed; with no resolved parent that count is 0.
     */
    private void processDeletion(GitCommitDetails commitDetails, GitChangePath changePath) throws DbException, LicensePolicyException {
        DiffInfoContext context = getDiffInfoContext(commitDetails, changePath);
        if (context != null) {
            GitRevInfo revInfo = createRevInfo(commitDetails, changePath, context.diffParentDiffInfo);
            revInfo.setDead(true);
            revInfo.setLineCount(0);
            revInfo.setLinesAdded(0);
            revInfo.setLinesRemoved(context.ancestorLineCount);
            insertNewRevision(revInfo, context.ancestorLink);
        }
    }

    /**
     * Directory entries for the parent path are created before the revision is inserted. The
     * revision id returned by the insert is needed to index the diff text, which only happens when
     * the store-diffs feature is on.
     */
    private void insertNewRevision(GitRevInfo revInfo, AncestorLink ancestorLink) throws DbException, LicensePolicyException {
        createParentDir(revInfo.getPath().getParent());
        int revid = fileRevDAO.insertNew(revInfo, ancestorLink, getFeatures().isStoreDiffs());
        if (getFeatures().isStoreDiffs()) {
            getRepositoryIndexer().indexDiffText(revInfo, revid, getDiffTextCache(), getCache().getCommonRevInfoDAO());
        }
    }

    /**
     * The subject alone when there is no body, otherwise the subject and body joined by a newline.
     */
    private String getComment(GitCommitDetails commitDetails) {
        if (commitDetails.getBody() == null) {
            return commitDetails.getSubject();
        } else {
            return commitDetails.getSubject() + "\n" + commitDetails.getBody();
        }
    }

    /**
     * Fills the fields shared by every kind of revision. The branch must be non-null, since equals
     * is called on it to set the trunk-like flag against the main branch name. With a null diff
     * info, the hunks, temporary diff files and binary flag are left unset for the caller.
     */
    private GitRevInfo createRevInfo(GitCommitDetails commitDetails, GitChangePath changePath, GitDiffInfo diffInfo) {
        GitRevInfo revInfo = new GitRevInfo();
        revInfo.setComment(getComment(commitDetails));
        revInfo.setAuthor(commitDetails.getAuthor() + " " + EmailUtil.wrapEmail(commitDetails.getEmail()));
        revInfo.setEmail(commitDetails.getEmail());
        revInfo.setDate(commitDetails.getDate().getTime());
        revInfo.setPath(context.getLocalPath(changePath.getPath()));
        revInfo.setRevision(commitDetails.getCommitHash());
        revInfo.setFileType(1);
        revInfo.addBranch(commitDetails.getBranch());
        revInfo.setTrunkLike(commitDetails.getBranch().equals(context.getMainBranchName()));
        revInfo.setDestHash(changePath.getDestHash());
        revInfo.setDestMode(changePath.getDestMode());
        revInfo.setSrcHash(changePath.getSrcHash());
        if (diffInfo != null) {
            revInfo.setHunks(diffInfo.getHunks());
            revInfo.setTmpDiffAddedFile(diffInfo.getTmpDiffAddedFile());
            revInfo.setTmpDiffRemovedFile(diffInfo.getTmpDiffRemovedFile());
            revInfo.setBinary(diffInfo.isBinary());
        }

        return revInfo;
    }

    /**
     * Gets the commit details and indexes file revisions.
     *
     *
     * @param currentIndexedHead the last indexed commit on the branch, may be null
     * @param commits the unseen commits of the branch; changes are processed up to the last of them
     * @return always true
     * @throws DvcsProcessException on error
     */
    protected boolean slurpCommits(String currentIndexedHead, final List<String> commits) throws DvcsProcessException, LicensePolicyException {
        // The .mailmap is refreshed before each block of commits, so the author names in the log
        // below follow the current HEAD mapping.
        updateMailMap(getContext().getRepoLocation());
        // commits must not be empty; only its last element is used, as the end of the log range.
        String lastCommit = commits.get(commits.size()-1);
        // "--always" keeps commits without file changes in the output, "-m" shows merge changes
        // against each parent, "--reverse --date-order" lists oldest first, and "--no-abbrev"
        // gives full hashes.
        GitCommandBuilder command = new GitCommandBuilder("whatchanged", "--always", "--reverse", "--date-order", "-m", "--no-abbrev");

        command.append(renameOption);

        // exclude commits reachable from the main branch and a limited number of other active branch heads
        if (currentIndexedHead == null) {
            command.append(lastCommit);
            Branch mainBranch = getCache().getBranch(getContext().getMainBranchName());
            if (mainBranch != null && mainBranch.getLatestChangeSetId() != null) {
                // With no indexed head, history already reachable from the main branch head is
                // left out of the listing.
                command.append("^" + mainBranch.getLatestChangeSetId());
            }
            
            final Set<Branch> branches = ((GitCache)getCache()).getBranches();

            int branchCount = 0;
            for (Branch branch : branches) {
                if (!branch.equals(mainBranch) && branch.getState() == BranchState.ACTIVE && branch.getLatestChangeSetId() != null) {
                    command.append("^" + branch.getLatestChangeSetId());
                    // The counter is checked after each exclusion is appended, so the loop stops
                    // after the eleventh non-main head. For example, 15 qualifying active branches
                    // give 11 "^<head>" arguments.
                    if (++branchCount > BRANCH_LIMIT) {
                        break;
                    }
                }
            }

        } else {
            // With an indexed head, only commits reachable from lastCommit and not from that head
            // are listed.
            command.append(currentIndexedHead + ".." + lastCommit);
        }

        // One record per commit for the change parser: C hash, P parent hashes, A and E author
        // name and email, R and F committer name and email, D author Unix timestamp, S subject, B
        // body. The body is closed by a fixed end marker line, so multi-line bodies can be found.
        command.append("--pretty=format:C:%H%nP:%P%nA:%aN%nE:%aE%nR:%cN%nF:%cE%nD:%at%nS:%s%nB:%b%n@@fe_body_end@@");
        // add -- to separate the path from the revisions
        if (StringUtils.isNotBlank(context.getPath()))
            command.append("--", context.getPath());
        
        processChanges(command);
        // covers the problem that git "whatchanged <parents>.." from "head" will not provide any output
        if (!getCommitsProcessed().contains(lastCommit)) {
            getSingleCommitDetails(lastCommit);
        }
        return true;
    }

    @Override
    protected DvcsRevInfoDAO<GitRevInfo, GitStringTables> getDvcsRevInfoDAO() {
        return fileRevDAO;
    }

    /**
     * get the contents of a single commit, mostly in case the head commit is already equal to the lastKnownChangeSetId
     * @param commit the commit to process
     * @throws DvcsProcessException on error
     * @throws LicensePolicyException on error
     */
    private void getSingleCommitDetails(String commit) throws DvcsProcessException, LicensePolicyException {
        // Logs exactly one commit ("-1") with the same record format as slurpCommits. "--" is
        // always appended, and the watched path follows it only when one is set.
        GitCommandBuilder command = new GitCommandBuilder("log", "-m", "-1", "--no-abbrev");
        command.append(commit);
        command.append("--pretty=format:C:%H%nP:%P%nA:%aN%nE:%aE%nR:%cN%nF:%cE%nD:%at%nS:%s%nB:%b%n@@fe_body_end@@");
        command.append("--");
        if (StringUtils.isNotBlank(context.getPath()))
            command.append(context.getPath());
        processChanges(command);
    }

    /**
     * A LicensePolicyException carried as the cause is rethrown as itself; any other failure is
     * rethrown unchanged. The parser's watchdogs are cleared on every path out.
     */
    private void processChanges(GitCommandBuilder command) throws LicensePolicyException, DvcsProcessException{
        try {
            context.executeCommand(command, changeParser);
        } catch (DvcsProcessException e) {
            e.rethrowCauseIfItsA(LicensePolicyException.class);
            throw e;
        } finally {
            changeParser.clearWatchdogs();
        }
    }

    /**
     * The diff parser must be given this commit's details before each run, because it adds every
     * diff info to them. The change parser's watchdog is added as an outer watchdog for these
     * nested git calls. Both are cleared in the finally block even on failure.
     */
    protected void getDiffInfo(GitCommitDetails commitDetails) throws DvcsProcessException, DbException {
        diffParser.setCommitDetails(commitDetails);
        diffParser.addOuterWatchdog(changeParser.getWatchdog());

        try {
            List<String> parents = commitDetails.getParents();
            if (parents.isEmpty()) {
                diffParser.setParentChangesetId(null);
                // A root commit has no parent to diff against. whatchanged on the commit itself
                // lists only that commit, and the empty pretty format leaves just the diff, with
                // zero context lines and full hashes.
                GitCommandBuilder command = new GitCommandBuilder("whatchanged", "--always").append(renameOption).append("--no-abbrev", "--full-index", "-U0", "--pretty=format:").append(commitDetails.getCommitHash());
                context.executeCommand(command, diffParser);
            }
            else {
                for (String parent : parents) {
                    diffParser.setParentChangesetId(parent);

                    // Each run is tagged with its parent id, so the diff infos record which parent
                    // they compare against. For example, a merge with parents p1 and p2 runs "diff
                    // ... p1..c" and then "diff ... p2..c".
                    GitCommandBuilder command = new GitCommandBuilder("diff").append(renameOption).append("--no-abbrev", "--full-index", "-U0").append(parent + ".." + commitDetails.getCommitHash());
                    context.executeCommand(command, diffParser);
                }
            }
        }
        finally {
            diffParser.clearWatchdogs();
        }
    }

    protected GitContext getContext() {
        return context;
    }

    /**
     * Commits already in the changeset table are skipped. At most blockSize unseen commits are
     * collected, oldest first, and the git process is cancelled once an unseen commit arrives
     * after the list is full. For example, with block size 3 and unseen u1 to u5, the result is
     * [u1, u2, u3] and the cancel happens on u4, only once.
     */
    @Override
    protected List<String> getUnseenBranchCommits(String currentIndexed, String branchHead, String branch) throws DvcsProcessException {
        GitCommandBuilder command = getListBranchCommitsCommand(currentIndexed, branchHead, branch);
        Logs.APP_LOG.debug("Getting branch commits for branch " + branch + ": head in SCM " + branchHead + ", last indexed head " + currentIndexed);
        final List<String> result = new ArrayList<String>();
        final int blockSize = getContext().getScmConfig().getBlockSize();
        LineOutputHandler handler = new LineOutputHandler(getEncoding()) {
            private boolean cancelled = false;

            protected void processLine(int lineNum, String commit) throws DbException {
                if (!getChangeSetDAO().exists(commit)) {
                    if (result.size() >= blockSize && !cancelled) {
                        Logs.APP_LOG.debug("Fetched up to block size commits: " + blockSize);
                        cancelProcess();
                        cancelled = true;
                    }
                    if (result.size() < blockSize) {
                        result.add(commit);
                    }
                }
            }
        };
        getContext().executeCommand(command, handler);
        return result;
    }

    protected void createChangeParser() {

        // Parents that cannot be resolved are only warned about before the commit is processed.
        // processCommit declares only DbException, so the checked process and license exceptions
        // are wrapped in DvcsProcessRuntimeException to get out of the parser.
        changeParser = new GitChangeParser(getEncoding(), getStatus()) {
            @Override
            protected boolean processCommit(GitCommitDetails commitDetails) throws DbException {
                try {
                    List<String> parents = commitDetails.getParents();
                    for (String parent : parents) {
                        if (csDAO.resolveParent(parent) == null) {
                            Logs.APP_LOG.warn("Parent not found: commit " + commitDetails.getCommitHash() + ", parent " + parent);
                        }
                    }
                    return processGitCommit(commitDetails);
                } catch (DvcsProcessException e) {
                    throw new DvcsProcessRuntimeException(e);
                } catch (LicensePolicyException e) {
                    throw new DvcsProcessRuntimeException(e);
                }
            }
        };
    }

    /**
     * Must run before any scanning: the base class starts first, then the DAOs and the
     * updated-commit set are taken from the cache, and finally the parsers are built. The parser
     * callbacks use csDAO and fileRevDAO when they run.
     */
    public void start(GitCache cache) throws DbException, ConfigException {
        super.start(cache);
        fileRevDAO = cache.getFileRevisionDAO();
        csDAO = cache.getChangeSetDAO();
        commitsUpdated = new PersistentStringSet(cache.getInfDb(), DvcsSchema.E_CHANGESET_UPDATED);
        createChangeParser();
        createDiffParser();
    }

    /**
     * git repos do not support rescanning presently
     */
    public void updateRevisions(String start, String end) throws RepositoryClientException, DbException {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException("Git Repositories do not support rescanning presently");
    }

    protected GitChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    @Override
    protected void updateBranchManifest(Branch from, Branch to) throws DvcsProcessException {
        // With no previous head, the whole branch manifest is rebuilt instead of being compared.
        if (from == null || from.getLatestChangeSetId() == null) {
            // just rebuild
            rebuildBranchManifest(to);
            return;
        }

        // Maps each path at the new head commit to its blob hash. Entries are removed as they are
        // matched, so this map is changed in place below.
        Map<Path, String> newHeadManifest = getContext().getManifestContentHashesForChangeset(to.getLatestChangeSetId());
        
        try {
            // get the revisions which are currently at the head of the branch, for each path in the manifest, update the previous head flag
            // for that revision, or its descendant if the content hash has changed
            CommonRevInfoDAO commonDAO = fileRevDAO.getCommonRevInfoDAO();
            // For example, old heads {a: h1, b: h2} and new manifest {a: h1, b: h3, c: h4}. a
            // keeps its head marker. b's marker moves to the revision with h3 at the new head. c
            // is left in the map and gets a marker in the second loop.
            for (GitRevInfo rev : fileRevDAO.getRevisionsAtBranchHead(to.getName())) {
                Path path = rev.getPath();
                String newHeadContentHash = newHeadManifest.get(path);
                if (newHeadContentHash != null) {
                    // path in manifest
                    if (!newHeadContentHash.equals(rev.getDestHash())) {
                        // contenthash differs, need to update the tombstone
                        commonDAO.deleteBranchHeadInfo(rev.getRevID(), to.getName());
                        GitRevInfo headRevInfo = getCache().getFileRevisionAtManifest(path, newHeadContentHash, to.getLatestChangeSetId(), true);
                        if (headRevInfo != null) {
                            commonDAO.updateBranchHead(headRevInfo.getRevID(), null, null, to.getName());
                        } else {
                            Logs.APP_LOG.warn("Could not resolve contenthash " + newHeadContentHash + " for " + path + " at commit " + to.getLatestChangeSetId());
                        }
                    }
                    // Removing each matched path leaves only the paths that had no head revision
                    // on the branch for the loop that follows.
                    newHeadManifest.remove(path);
                } else {
                    // A path that is missing from the new manifest and whose head revision is
                    // already dead keeps that revision's head info unchanged.
                    if (rev.isDead()) {
                        // theres no head here for this path, we don't need to worry about it
                        continue;                                                   
                    }
                    // we have to delete it
                    fileRevDAO.getCommonRevInfoDAO().deleteBranchHeadInfo(rev.getRevID(), to.getName());
                }
            }
            // now create a tombstone for anything left in newHeadManifest as if they were missing above, it means they were added but weren't in old branch head
            for (Map.Entry<Path, String> entry : newHeadManifest.entrySet()) {
                // A path that cannot be resolved to a revision at the new head commit gets no head
                // marker and no warning here.
                GitRevInfo headRevInfo = getCache().getFileRevisionAtManifest(entry.getKey(), entry.getValue(), to.getLatestChangeSetId(), true);
                // update tombstone rev for this path or create a new tombstone
                if (headRevInfo != null) {
                    commonDAO.updateBranchHead(headRevInfo.getRevID(), null, null, to.getName());
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
