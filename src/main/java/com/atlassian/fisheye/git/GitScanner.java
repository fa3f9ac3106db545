/*
 * Indexes a Git repository into the scanner's cache by running the git command line against a
 * local bare clone. fetchLatest syncs that clone with the remote, prunes removed branches and
 * tags, and reports whether anything changed. slurpCommits streams `git whatchanged` output
 * through the change parser, whose processCommit callback calls processGitCommit for each commit.
 * For each commit, getDiffInfo feeds per-parent diffs to the diff parser, which attaches diff info
 * to the shared commit details. processFileRevisions then turns each change path into a file
 * revision linked to its parent revisions and saves a manifest, and processChangeSet stores the
 * changeset last. start must run before any of this, because it creates the DAOs, the manifest
 * processor and both parsers that every later step uses.
 */
package com.atlassian.fisheye.git;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.Visitor;
import com.atlassian.fisheye.db.PersistentStringSet;
import com.atlassian.fisheye.dvcs.DvcsScanner;
import com.atlassian.fisheye.dvcs.client.BaseLineOutputHandler;
import com.atlassian.fisheye.dvcs.client.DvcsChangeParser;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfo;
import com.atlassian.fisheye.dvcs.db.DvcsRevInfoDAO;
import com.atlassian.fisheye.dvcs.db.DvcsSchema;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessRuntimeException;
import com.atlassian.fisheye.dvcs.handler.LineArrayOutputHandler;
import com.atlassian.fisheye.dvcs.handler.StatusProcessHandler;
import com.atlassian.fisheye.git.client.GitAction;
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
import com.atlassian.fisheye.manifest.CommonManifest;
import com.atlassian.fisheye.manifest.CommonManifestDAO;
import com.atlassian.fisheye.manifest.ManifestEntry;
import com.atlassian.fisheye.manifest.ManifestProcessor;
import com.atlassian.fisheye.manifest.ManifestUpgrader;
import com.atlassian.utils.process.BaseInputHandler;
import com.atlassian.utils.process.BaseOutputHandler;
import com.atlassian.utils.process.CopyOutputHandler;
import com.atlassian.utils.process.InputHandler;
import com.atlassian.utils.process.LineOutputHandler;
import com.atlassian.utils.process.OutputHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.StringOutputHandler;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.IndexingConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.Tag;
import com.evbevex.fisheye.rep.Version;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.util.EmailUtil;
import com.evbevex.fisheye.util.FileUtils;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.Timer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
     * Minimum git version for which performClone adds the -v flag to `git clone`.
     */
    public static final Version GIT_161 = new Version("1.6.1");
    /**
     * Time budget in milliseconds for one processTags pass (600000 ms is 10 minutes); it is only
     * checked after a tag that changed something.
     */
    private static final long MAX_TAG_PROCESSING_TIME = 600000;
    /**
     * Matches one `git cat-file --batch-check` output line: group 1 is the object hash and group 2
     * its size in bytes. Lines for other object types or for missing objects do not match and are
     * ignored.
     */
    private static final Pattern BLOBINFO_PATTERN = Pattern.compile("([0-9a-fA-F]{40}) blob ([0-9]+)");
    /**
     * Matches `show-ref -d` and `ls-remote --tags` lines. The lazy name group leaves out an
     * optional ^{} suffix, so an annotated tag's own line and its peeled line yield the same name
     * in group 2.
     */
    private static final Pattern TAGINFO_PATTERN = Pattern.compile("([0-9a-fA-F]{40})\\srefs/tags/(.*?)(\\^\\{\\})?");
    /**
     * Matches a blob line of `git ls-tree` output: file mode, blob hash (group 2) and
     * repository-relative path after the tab (group 3). Tree and submodule entries do not match.
     */
    public static final Pattern TREEINFO_PATTERN = Pattern.compile("([0-9]+) blob ([0-9a-fA-F]{40})\t(.*)");

    /**
     * Copies and renames below this similarity are recorded as plain additions. constructDiffInfos
     * assigns exactly this value, so the copies and renames it builds pass the `<` test in
     * processCopyMove.
     */
    private static final double COPYMOVE_SIMILARITY_THRESHOLD = 0.7;
    /**
     * Matches `git ls-remote --heads` lines; group 2 is the branch name without the refs/heads/
     * prefix.
     */
    public static final Pattern LSREMOTE_PATTERN = Pattern.compile("([0-9a-fA-F]{40})\trefs/heads/(.*)");

    private GitContext context;
    private GitChangeParser changeParser;
    private GitDiffParser diffParser;
    private GitRevInfoDAO fileRevDAO;
    private GitChangeSetDAO csDAO;
    /**
     * Rename and copy detection flags chosen in createDiffParser. They are reused by whatchanged,
     * by diff and by the manifest upgrader, so all three detect renames the same way.
     */
    private String[] renameOption;
    /**
     * Persistent set of changeset ids whose branch ancestry changed. It is created in start,
     * filled by onBranchHeadUpdated, exposed by getUpdatedCommits and cleared in
     * resetCommitsProcessed.
     */
    private Set<String> commitsUpdated;
    /**
     * Last `ls-tree` line seen for .mailmap at HEAD. It is held only in memory, so the first
     * updateMailMap call after construction always rewrites the file.
     */
    private String mailMapHash;
    /**
     * Caps how many already-indexed branch heads slurpCommits excludes when there is no indexed
     * head yet.
     */
    private static final int BRANCH_LIMIT = 10;
    private ManifestProcessor manifestProcessor;
    /**
     * Created lazily by doManifestUpgrade and kept across calls until the cache records the
     * upgrade as finished.
     */
    private ManifestUpgrader upgrader;

    public GitScanner(GitRepositoryEngine gitRepositoryEngine) {
        super(gitRepositoryEngine);
        this.context = gitRepositoryEngine.getContext();
    }

    private void createDiffParser() {
        // Attaches only diff infos whose target path lies inside the configured repository path.
        // processChangePath later counts these per path to decide whether a merge changed a file.
        diffParser = new GitDiffParser(getStatus(), getEncoding(), getDiffTextCache()) {
            @Override
            protected void processDiffInfo(GitDiffInfo diffInfo) {
                if (getContext().isPathInRepo(diffInfo.getToPath())) {
                    getCommitDetails().addDiffInfo(diffInfo);
                }
            }
        };

        // Maps the configured rename mode to git flags: 2 gives -C (copy detection), 3 gives -M
        // (rename detection), 4 gives -C plus --find-copies-harder. Any other value, including 1,
        // disables rename detection.
        switch (context.getScmConfig().getRenameMode().intValue()) {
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
                renameOption = new String[]{"-C", "--find-copies-harder"};
                break;
            default:
                renameOption = new String[]{"--no-renames"};
        }
    }

    @Override
    protected boolean fetchLatest() throws ConfigException {
        // Fails fast on a pending stop before any network command runs.
        status.throwOnStopRequested();

        // One handler is shared by the symbolic-ref and fetch commands, so a ProcessException
        // message shows the stderr and stdout of whichever command failed.
        final StatusProcessHandler handler = new StatusProcessHandler(getRepoName(), getEncoding(), getStatus());

        try {
            // Branches and tags are captured before fetching so they can be compared afterwards
            // when the cache itself was not changed.
            final Set<Branch> oldBranches = context.getBranchesInRepo();
            final Set<Tag> oldTags = getTagsInRepo();
            final Set<String> remoteHeads = getRemoteHeads();

            // With no remote heads and no local branches the repository is empty: the first call
            // marks initial indexing complete and returns true, and later calls return false. If
            // local branches exist, the empty answer is ignored rather than used to delete every
            // branch.
            if (remoteHeads.isEmpty()) {
                if (oldBranches.isEmpty()) {
                    if (getCache().isInitialIndexingComplete()) {
                        return false;
                    } else {
                        getCache().setInitialIndexingComplete(true);
                        return true;
                    }
                } else {
                    Logs.APP_LOG.warn("Empty remote heads list returned, which makes no sense. Skipping this fetch.");
                    return false;
                }
            }

            Set<String> localBranchNames = ImmutableSet.copyOf(Iterables.transform(oldBranches, Branch.TO_NAME));
            // Local branch names absent on the remote; for example, local {main, feature} and
            // remote {main} give {feature}. Sets.difference returns a live view over both sets.
            Set<String> removedBranches = Sets.difference(localBranchNames, remoteHeads);
            String mainBranchName = getContext().getMainBranchName();

            if (mainBranchName != null) {
                // update the HEAD sym ref if the branch it points to has been removed.
                // This makes sure HEAD points to a sane location regardless of the repo state
                if (removedBranches.contains(mainBranchName)) {
                    // Passing true forces the main branch name to be resolved again. If it is
                    // still null afterwards, HEAD is left as it was.
                    getContext().refreshMainBranchNameIfStale(true);
                    mainBranchName = getContext().getMainBranchName();
                    if (mainBranchName != null) {
                        GitCommandBuilder cmd = new GitCommandBuilder("symbolic-ref", "HEAD", "refs/heads/" + mainBranchName);
                        getContext().executeCommand(cmd, handler);
                    }
                }
            }

            // Deletes each vanished branch from the local clone; removeLocalBranch only logs
            // failures, so one bad branch does not stop the fetch.
            for (String branch : removedBranches) {
                removeLocalBranch(branch);
            }

            boolean updateOccured = false;
            if (!removedBranches.isEmpty()) {
                // Marks cache branches missing from the remote as REMOVED. It returns true only
                // when at least one branch changed state.
                updateOccured = updateRemovedBranches(remoteHeads);
            }

            // Runs after local deletions because a forced fetch of every ref updates and adds refs
            // but does not delete refs that vanished on the remote.
            fetchRemoteHeads(handler);

            // The |= keeps a true result from the branch update even when no tag was pruned.
            updateOccured |= fetchAndPruneTags();
            // The cache is committed only when branch or tag records were changed in it.
            if (updateOccured)
                getCache().commit();

            // When the cache was not touched, the branch and tag sets from before and after the
            // fetch are compared with the equals of Branch and Tag to detect refs that the fetch
            // added or changed.
            if (!updateOccured) {
                Set<Branch> newBranches = context.getBranchesInRepo();
                if (!newBranches.equals(oldBranches)) {
                    updateOccured = true;
                }
            }

            if (!updateOccured) {
                Set<Tag> newTags = getTagsInRepo();
                if (!newTags.equals(oldTags)) {
                    updateOccured = true;
                }
            }

            return updateOccured;

        } catch (ProcessException e) {
            // The message names the configured remote location rather than the credentialed URL
            // used in the command, appends stderr and stdout when they are non-empty, and is also
            // recorded as the engine error before being rethrown.
            final String message = obfuscate("Unable to fetch from remote repository: " +
                    getContext().getScmConfig().getRemoteLocation() +
                    (!StringUtil.nullOrEmpty(handler.getError()) ? "\n - " + handler.getError() : "") +
                    (!StringUtil.nullOrEmpty(handler.getStdOut()) ? "\n - " + handler.getStdOut() : ""));
            getStatus().setEngineError(message);
            throw new ConfigException(message, e);
        } catch (DvcsProcessException e) {
            throw new ConfigException(e);
        } catch (DbException e) {
            throw new ConfigException(e);
        }
    }

    private void fetchRemoteHeads(StatusProcessHandler handler) throws ProcessException {
        // The leading + in the refspec forces updates, so remote refs that were rewritten replace
        // the local ones; all refs, not only heads, are mirrored into the bare clone.
        GitCommandBuilder cmd = new GitCommandBuilder("fetch", getRemoteLocationWithCredentials(), "+refs/*:refs/*");
        getContext().executeCommand(cmd, handler);
    }


    /**
     * Returns the names of the heads (refs/heads/...) of the remote repository
     *
     * @return set of branch names
     * @throws DvcsProcessException if for some reason the git process invocation fails
     */
    private Set<String> getRemoteHeads() throws DvcsProcessException {
        // Asks the remote directly, so branches deleted remotely can be detected before the fetch.
        // Lines that do not match LSREMOTE_PATTERN are ignored.
        GitCommandBuilder cmd = new GitCommandBuilder("ls-remote", "--heads", getRemoteLocationWithCredentials());
        @SuppressWarnings({"UnnecessaryLocalVariable"})
        final Set<String> remoteHeads = new HashSet<String>();

        getContext().executeCommand(cmd, new BaseLineOutputHandler(getEncoding()) {
            protected void processLine(int lineNum, String line) {
                Matcher matcher = LSREMOTE_PATTERN.matcher(line);
                if (matcher.matches()) {
                    String remoteRef = matcher.group(2);
                    remoteHeads.add(remoteRef);
                }
            }
        });
        return remoteHeads;
    }

    private boolean updateRemovedBranches(Set<String> remoteHeads) {
        // Walks the branches known to the cache rather than to git, so a branch already deleted
        // from the clone is still handled. Each branch absent on the remote and not yet REMOVED
        // gets a REMOVED record with no head, and its changesets lose their ancestry marks.
        final Set<Branch> indexBranches = getCache().getBranches();
        final Set<Branch> branchesRemovedFromCache = Sets.newHashSet();
        for (Branch indexBranch : indexBranches) {
            if (!remoteHeads.contains(indexBranch.getName())) {
                if (indexBranch.getState() != BranchState.REMOVED) {
                    Branch removedBranch = new Branch(indexBranch.getName(), null, BranchState.REMOVED);
                    getCache().getBranchDAO().store(removedBranch, true);
                    branchesRemovedFromCache.add(removedBranch);
                    onBranchHeadUpdated(indexBranch, null);
                }
            }
        }
        // Only the newly removed branches go to the cross-repository branch indexer. Returning
        // true makes fetchLatest commit the cache.
        if (!branchesRemovedFromCache.isEmpty()) {
            getBranchCrossRepoIndexer().indexBranches(branchesRemovedFromCache, getCache(), getStatus());
            return true;
        } else {
            return false;
        }
    }

    /**
     * A failure here is logged and swallowed, so fetchLatest continues with the remaining
     * branches.
     */
    private void removeLocalBranch(String branch) throws ConfigException {
        final StatusProcessHandler handler = new StatusProcessHandler(getRepoName(), getEncoding(), getStatus());
        try {
            GitCommandBuilder cmd = new GitCommandBuilder("branch", "-D", branch);
            getContext().executeCommand(cmd, handler);
        } catch (ProcessException e) {
            Logs.APP_LOG.error("Error removing local branch: " + handler.getError(), e);
        }
    }


    @Override
    protected void performClone(File cloneLocation) throws ConfigException {

        final StatusProcessHandler handler = new StatusProcessHandler(getRepoName(), getEncoding(), getStatus());
        try {
            // Creates a bare clone; the -v flag is added only for git 1.6.1 or later.
            GitCommandBuilder cmd = new GitCommandBuilder("clone", "--bare");
            if (context.getGitVersion().compareTo(GIT_161) >= 0) {
                cmd.append("-v");
            }
            cmd.append(getRemoteLocationWithCredentials());
            cmd.append(getContext().getRepoLocation().getName());


            // The clone runs in the parent directory of cloneLocation, with the repository
            // location's name as the target directory.
            getContext().executeCommand(cmd, handler, cloneLocation.getParentFile());
            getContext().storeCloneDetails();
        } catch (ProcessException e) {
            // A failed clone has its partial directory deleted, so the next attempt starts from
            // scratch, and is then reported as a ConfigException.
            FileUtils.deleteTree(cloneLocation);
            final String message = obfuscate("Unable to clone remote repository: " +
                    getContext().getScmConfig().getRemoteLocation() +
                    (!StringUtil.nullOrEmpty(handler.getError()) ? "\n - " + handler.getError() : "") +
                    (!StringUtil.nullOrEmpty(handler.getStdOut()) ? "\n - " + handler.getStdOut() : ""));
            getStatus().setEngineError(message);
            throw new ConfigException(message, e);
        }

        try {
            // .mailmap is read from HEAD, so it is only copied when the clone has at least one
            // branch.
            if (getBranchesToSlurp().isEmpty()) {
                Logs.APP_LOG.warn("Repository " + getRepoName() + " has no heads. Possibly empty repository");
            } else {
                updateMailMap(cloneLocation);
            }
        } catch (DvcsProcessException e) {
            throw new ConfigException(e);
        }
    }

    @Override
    protected boolean processRevisions() throws DbException, RepositoryClientException {
        // The main branch name is refreshed without forcing, then the inherited revision
        // processing runs.
        getContext().refreshMainBranchNameIfStale(false);
        return super.processRevisions();
    }

    @Override
    protected Set<Branch> getBranchesToSlurp() throws DvcsProcessException, DbException {
        @SuppressWarnings({"unchecked"})
        Set<Branch> branches = getContext().getBranchesInRepo();
        return branches;
    }

    /**
     * Copies the .mailmap blob at HEAD into the clone directory. The file is rewritten only when
     * the `ls-tree` line changes; that line includes the blob hash, so edits to .mailmap are
     * picked up. An empty listing, meaning no .mailmap at HEAD, leaves any existing file as it is.
     * Failures are only logged.
     */
    private void updateMailMap(File cloneLocation) {
        final String errorMessage = "Could not create .mailmap file for git repository '" + getRepoName() + "'. Committers will not be mapped.";
        File mailMap = new File(cloneLocation, ".mailmap");
        OutputStream out = null;
        GitCommandBuilder cmd = new GitCommandBuilder("ls-tree", "HEAD", "--", ".mailmap");
        try {

            StringOutputHandler outputHandler = new StringOutputHandler(getEncodingName());
            getContext().executeCommand(cmd, outputHandler);

            String mailMapHash = outputHandler.getOutput();
            if (StringUtils.isEmpty(mailMapHash) || mailMapHash.equals(this.mailMapHash)) {
                return;
            }
            this.mailMapHash = mailMapHash;
            cmd = new GitCommandBuilder("show", "HEAD:.mailmap");
            // The old file is deleted and recreated so the `git show` output replaces it
            // completely instead of being written over its old contents.
            if (mailMap.exists()) {
                IOHelper.deleteFile(mailMap);
            }
            IOHelper.createNewFile(mailMap);
            out = new BufferedOutputStream(new FileOutputStream(mailMap));
            getContext().executeCommand(cmd, new CopyOutputHandler(out));
        } catch (DvcsProcessException e) {
            Logs.APP_LOG.warn(errorMessage, e);
        } catch (IOException e) {
            Logs.APP_LOG.warn(errorMessage, e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Deletes tags that no longer exist on the remote from both the cache and the local clone, and
     * returns true if any were deleted. An annotated tag appears twice in ls-remote output, but
     * the set keeps one name.
     */
    private boolean fetchAndPruneTags() throws DvcsProcessException, DbException {
        boolean updateOccurred = false;
        final Set<String> remoteTags = new HashSet<String>();
        context.executeCommand(
                new GitCommandBuilder("ls-remote", "--tags", getRemoteLocationWithCredentials()), new BaseLineOutputHandler(getEncoding()) {
            protected void processLine(int lineNum, String line) {
                Matcher matcher = TAGINFO_PATTERN.matcher(line);
                if (matcher.matches()) {
                    remoteTags.add(matcher.group(2));                           // get the tag name
                }
            }
        });

        // getTagsInRepo reads the local clone, so each local tag is checked against the remote
        // names collected above.
        for (Tag tag : getTagsInRepo()) {
            if (!remoteTags.contains(tag.getName())) {
                getCache().removeTag(tag);
                context.executeCommand(new GitCommandBuilder("tag", "-d", tag.getName()), new StringOutputHandler());
                updateOccurred = true;
            }
        }
        return updateOccurred;
    }

    /**
     * Builds the local tags, keyed by name, from `git show-ref -d --tags`. For an annotated tag
     * the peeled ^{} line follows the tag's own line and overwrites it in the map, so the Tag
     * holds the tagged commit hash rather than the tag object hash.
     */
    private Set<Tag> getTagsInRepo() throws DvcsProcessException {
        final Map<String, Tag> tags = new HashMap<String, Tag>();
        try {
            BaseLineOutputHandler outputHandler = new BaseLineOutputHandler(getEncoding()) {
                protected void processLine(int lineNum, String line) {

                    Matcher matcher = TAGINFO_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        tags.put(matcher.group(2), new Tag(matcher.group(2), matcher.group(1)));
                    }
                }
            };
            context.executeCommand(new GitCommandBuilder("show-ref", "-d", "--tags"), outputHandler);
        } catch (DvcsProcessException e) {
            // `show-ref` exits with code 1 when no tag refs exist; that case yields an empty set,
            // and any other failure propagates.
            if (e.isExitCode(1)) {
                // no tags to be found
            } else {
                throw e;
            }
        }

        return ImmutableSet.copyOf(tags.values());
    }

    @Override
    protected boolean processTags() throws DvcsProcessException, DbException {
        // Applies every local tag to the indexed data. A stop request makes each remaining
        // iteration skip its tag. The time budget is checked only after a tag was applied; for
        // example, once 10 minutes have passed the loop breaks after the next applied tag, and the
        // remaining tags are handled on a later pass.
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
        return updated;  //TODO Be smarter about detecting tag updates
    }

    /**
     * Reconciles one tag with what is stored. A tag stored under the same name but not equal to
     * this one is removed from file revisions and changesets first. The tag is then applied only
     * if its target changeset is already stored. If it is not, nothing is recorded, so a later
     * pass sees no stored tag and applies it once the commit has been indexed.
     */
    private boolean processTag(Tag tag) throws DbException {
        String tagName = tag.getName();
        String taggedCommit = tag.getChangesetId();
        boolean updated = false;

        //Check if we have the same tag with a different changeset id
        Tag currentTag = csDAO.getTag(tagName);
        if ((currentTag != null) && !tag.equals(currentTag)) {
            getStatus().setMessage("Tag has moved. Removing tag " + tagName + " (" + taggedCommit + ")");
            fileRevDAO.removeTag(tagName);
            csDAO.removeTag(currentTag);
        }

        if (!csDAO.exists(taggedCommit)) {
            // Targeted changeset was probably not yet processed - wait for it
        }

        if (csDAO.exists(taggedCommit) && !tag.equals(currentTag)) {
            getStatus().setMessage("Adding tag " + tagName + " (" + taggedCommit + ")");
            applyTag(tag);
            updated = true;
        }

        return updated;
    }

    /**
     * Applies the specified tag to all files in the repository.
     *
     * @param tag to apply
     */
    private void applyTag(final Tag tag) throws DbException {
        // Tags every live file in the tagged commit's stored manifest and then records the tag on
        // the changeset. When no manifest exists for that commit, it falls back to listing the
        // tag's tree with git.
        Timer timer = new Timer("applying tag " + tag);
        try {
            CommonManifestDAO manifestDAO = manifestProcessor.getManifestDAO();
            CommonManifest manifest = manifestDAO.load(tag.getChangesetId());

            if (manifest != null) {
                manifest.visitPaths(new Visitor<ManifestEntry>() {
                    @Override
                    public void visit(ManifestEntry manifestEntry) {
                        // Deleted manifest entries are skipped, so only files present at the
                        // tagged commit receive the tag.
                        if (!manifestEntry.isDeleted()) {
                            RevInfoKey key = manifestEntry.getRevInfoKey();
                            fileRevDAO.addTag(fileRevDAO.getRevId(key), tag.getName());
                        }
                    }
                });
                csDAO.addTag(tag);
            } else {
                applyTagOnContentTree(tag);
            }
        } finally {
            timer.end();
        }
    }

    /**
     * Lists every blob in the tag's tree and looks up the indexed revision by path, blob hash and
     * tagged commit, adding tag data for each match. Paths outside the repository path and
     * unresolved blobs are skipped. A failed git command is only logged and the tag is not stored.
     */
    private void applyTagOnContentTree(final Tag tag) {
        Timer timer = new Timer("applying tag based on content tree " + tag);
        try {
            context.executeCommand(new GitCommandBuilder("ls-tree", "-r", "--full-name", tag.getName()),
                    new BaseLineOutputHandler(getEncoding()) {
                        protected void processLine(int lineNum, String line) {
                            if (!isStopRequested()) {
                                Matcher matcher = TREEINFO_PATTERN.matcher(line);
                                if (matcher.matches()) {
                                    String destHash = matcher.group(2);
                                    Path path = getContext().getLocalPath(matcher.group(3));

                                    if (getContext().isPathInRepo(path)) {
                                        GitRevInfo revision = getCache().getFileRevisionAtManifest(path, destHash, tag.getChangesetId(), true);
                                        if (revision != null) {
                                            fileRevDAO.getCommonRevInfoDAO().addTagData(revision.getRevID(), tag.getName());
                                        }
                                    }
                                }
                            }
                        }
                    });
            // The tag is stored on the changeset only after a pass that was not stopped. A stopped
            // pass leaves the tag unrecorded, so processTag applies it again later.
            if (!isStopRequested()) {
                csDAO.addTag(tag);
            }
        } catch (DvcsProcessException e) {
            Logs.APP_LOG.warn("Unable to get info for tag " + tag, e);
        } finally {
            timer.end();
        }

    }

    @Override
    protected Set<String> getUpdatedCommits() {
        return commitsUpdated;
    }

    @Override
    protected void resetCommitsProcessed() {
        // The persistent updated-commits set is cleared along with the inherited processed-commit
        // state.
        super.resetCommitsProcessed();
        commitsUpdated.clear();
    }

    @Override
    protected void onBranchHeadUpdated(Branch oldBranchHead, Branch newBranchHead) {
        Set<String> modified = null;
        if (newBranchHead != null) {
            modified = getChangeSetDAO().updateBranchAncestry(oldBranchHead, newBranchHead);
        } else if (oldBranchHead != null) {
            modified = getChangeSetDAO().unmarkAllAsAncestorOfBranch(oldBranchHead.getName());
        }
        if (modified != null) {
            commitsUpdated.addAll(modified);
        }
    }

    /**
     * Given a list of lines, which each represent the first part of the output of <code>git cat-file --batch-check</code>
     * (a blob's hash followed by its type and length (i.e. `ff012f64b3bc6675f4931bbbd7bca329d223c939 blob 227617`),
     * removes from <code>revisionsByHash</code> any revisionInfo that corresponds to a blob whose size
     * exceeds the one configured in the provided <code>indexingConfig</code>.
     * This is slightly complicated by things like FE.excludes only matching on paths...
     */
    protected static void removeOversizedBlobsFromRevisions(Multimap<String, DvcsRevInfo> revisionsByHash, List<String> blobInfos, IndexingConfig indexingConfig) {
        // For example, the line "ff01…39 blob 227617" gives hash ff01…39 and size 227617. Each
        // revision sharing that blob is checked with its own path and display revision, because
        // size limits can depend on the path. Removal goes through the iterator of Multimap.get,
        // which is a live view, so it changes the caller's multimap.
        for (String info : blobInfos) {
            Matcher matcher = BLOBINFO_PATTERN.matcher(info);
            if (matcher.matches()) {
                String blobHash = matcher.group(1);
                String sizeString = matcher.group(2);
                long size = Long.parseLong(sizeString);
                Collection<DvcsRevInfo> associatedRevisions = revisionsByHash.get(blobHash);
                Iterator<DvcsRevInfo> dvcsRevInfoIterator = associatedRevisions.iterator();
                while (dvcsRevInfoIterator.hasNext()) {
                    DvcsRevInfo revInfo = dvcsRevInfoIterator.next();
                    if (!indexingConfig.isOfIndexableSize(revInfo.getPath(), size, revInfo.getDisplayRevision())) {
                        dvcsRevInfoIterator.remove();
                    }
                }
            }
        }
    }

    @Override
    protected void indexContentBlock(final Multimap<String, DvcsRevInfo> revisions) throws DvcsProcessException {
        Timer timer = new Timer("Indexing Content Block of " + context.getName());
        LineArrayOutputHandler linesHandler = new LineArrayOutputHandler(getEncoding());
        InputHandler inputHandler = new BaseInputHandler() {
            public void process(OutputStream input) {
                // Autoflush is off. Closing the writer flushes the hashes and closes git's stdin,
                // which git needs in order to see end of input and exit.
                PrintWriter pw = new PrintWriter(
                        new BufferedWriter(
                                new OutputStreamWriter(input, getEncoding())), false
                );

                for (String hash : revisions.keySet()) {
                    pw.println(hash);
                    // The watchdog is reset per hash so a large block of input is not timed out
                    // while it is being written.
                    resetWatchdog();
                }
                pw.close();
            }
        };

        try {
            context.executeWithInput(new GitCommandBuilder("cat-file", "--batch-check"), linesHandler, inputHandler);
        } catch (RuntimeWrappedException re) {
            Logs.APP_LOG.error("Problem getting content information", re.getCause()); // Don't do full exception handling. It's not worth it here
        }

        removeOversizedBlobsFromRevisions(revisions, linesHandler.getLines(), context.getConfig());

        // Guava's keySet omits hashes whose revisions were all removed above, so oversized blobs
        // are never read.
        for (String blobHash : revisions.keySet()) {
            if (!blobHash.equals("0000000000000000000000000000000000000000")) {
                Collection<DvcsRevInfo> revs = revisions.get(blobHash);
                for (DvcsRevInfo revInfo : revs) {
                    final DvcsRevInfo finalRevInfo = revInfo;

                    // The blob content is decoded with the repository encoding as git streams it.
                    // An IOException becomes a ProcessException, and a failure for one revision is
                    // logged while the loop moves on.
                    OutputHandler indexerHandler = new BaseOutputHandler() {
                        public void process(InputStream output) throws ProcessException {
                            try {
                                getRepositoryIndexer().indexContent(finalRevInfo, new InputStreamReader(output, getEncoding()));
                            } catch (InterruptedIOException e) {
                                // ignore since this is what we want to happen
                            } catch (IOException e) {
                                throw new ProcessException(e);
                            }
                        }
                    };
                    try {
                        context.executeCommand(new GitCommandBuilder("cat-file", "-p", blobHash), indexerHandler);
                    } catch (DvcsProcessException e) {
                        Logs.APP_LOG.warn("Unable to get content for " + finalRevInfo.getRevInfoKey() + ", hash = " + blobHash);
                        Logs.APP_LOG.debug("Unable to get content for " + finalRevInfo.getRevInfoKey() + ", hash = " + blobHash, e);
                    }
                }
            }
        }

        timer.end();
    }

    private GitCommandBuilder getListBranchCommitsCommand(String currentIndexed, String branchHead) {
        return getListCommitsCommand(currentIndexed, branchHead);
    }

    private GitCommandBuilder getListCommitsCommand(String startCommit, String endCommit) {
        // --reverse with --date-order lists the oldest commit first. "start..end" excludes
        // everything reachable from start, and a null start lists the whole history of end. A
        // configured repository path limits the list to commits touching it.
        GitCommandBuilder command = new GitCommandBuilder("rev-list", "--reverse", "--date-order");
        if (startCommit != null) {
            command.append(startCommit + ".." + endCommit);
        } else {
            command.append(endCommit);
        }
        if (StringUtils.isNotBlank(context.getPath())) {
            command.append("--", context.getPath());
        }
        return command;
    }

    @Override
    protected DvcsChangeParser getChangeParser() {
        return changeParser;
    }

    @Override
    protected String getRevisionContentKey(DvcsRevInfo revision) {
        // Revisions are keyed by their destination blob hash, so revisions with identical content
        // share a key.
        return ((GitRevInfo) revision).getDestHash();
    }

    /**
     * Processes one parsed commit in a fixed order: diffs are collected first because path
     * processing reads them from the commit details, file revisions come next, and the changeset
     * is stored last. Because the changeset is stored last, csDAO.exists only becomes true for a
     * commit once its paths were handled. An already stored commit returns false at once.
     */
    protected boolean processGitCommit(GitCommitDetails commitDetails) throws DvcsProcessException, DbException, LicensePolicyException {
        String commitHash = commitDetails.getCommitHash();
        Timer timer = new Timer("Processing commit " + commitHash);
        try {
            if (csDAO.exists(commitHash)) {
                return false;           // avoid re-processing commits (i.e. when branching)
            }

            getDiffInfo(commitDetails);

            processFileRevisions(commitDetails);

            // A stop during path processing leaves the changeset unstored, so the commit is
            // processed again on a later pass.
            if (getStatus().isStopRequested()) {
                return false;
            }

            if (!processChangeSet(commitDetails)) {
                return false;
            }

            // Only commits whose changeset was actually stored are recorded as processed for their
            // branch.
            addProcessedCommit(commitDetails.getBranch(), commitHash);

            return true;

        } finally {
            timer.end();
        }

    }

    /**
     * Decides whether the commit gets a changeset record. Commits with no paths and all merges are
     * always indexed. Otherwise at least one path must lie inside the repository path; for
     * example, with path "src", a commit touching only "docs/a.txt" is skipped.
     */
    protected boolean shouldIndexChangeSet(GitCommitDetails commitDetails) throws DbException {
        if (commitDetails.getPaths().isEmpty()) {
            return true;
        } else if (commitDetails.getParents().size() > 1) {
            return true;
        } else {
            Collection<GitChangePath> paths = commitDetails.getPaths();
            for (GitChangePath path : paths) {
                if (context.isPathInRepo(path.getPath())) {
                    return true;
                }
            }
            return false;
        }

    }

    private boolean processChangeSet(GitCommitDetails commitDetails) throws DbException, LicensePolicyException {
        if (shouldIndexChangeSet(commitDetails)) {
            GitChangeSet changeset = new GitChangeSet(commitDetails.getCommitHash(), csDAO, fileRevDAO);
            // The author field is the author name followed by the wrapped email. The date is
            // stored in milliseconds.
            changeset.setAuthor(commitDetails.getAuthor() + " " + EmailUtil.wrapEmail(commitDetails.getEmail()));
            changeset.setComment(getComment(commitDetails));
            changeset.setDate(commitDetails.getDate().getTime());
            changeset.setParents(commitDetails.getParents());
            changeset.setBranch(commitDetails.getBranch());

            csDAO.store(changeset);

            return true;
        } else {
            // A skipped commit still has its parents recorded, so ancestry stays connected through
            // commits outside the watched area.
            csDAO.updateParentGraph(commitDetails.getCommitHash(), commitDetails.getParents());

            if (Logs.APP_LOG.isDebugEnabled()) {
                Logs.APP_LOG.debug(String.format("[%s]: Ignoring changeset %s; it does not contain any changes in the watched area",
                        getCache().getRepositoryName(), commitDetails.getCommitHash()));
            }
            return false;
        }
    }


    /**
     * Creates file revisions for every change path and then saves a manifest. A stop request
     * returns before the manifest is saved, which matches the unstored changeset in
     * processGitCommit. The diff text cache is cleared per commit.
     */
    private void processFileRevisions(final GitCommitDetails commitDetails) throws DbException, LicensePolicyException {

        Collection<GitChangePath> paths = commitDetails.getPaths();
        int nCommitParents = commitDetails.getParents().size();

        for (final GitChangePath path : paths) {
            if (getStatus().isStopRequested()) {
                return;
            }
            processChangePath(commitDetails, nCommitParents, path, false);
        }

        diffParser.diffTextCache.clear();       // clear the diff text cache so we don't store every change for the repo in memory
        boolean saveManifest = true;

        // Don't save the manifest if we don't have manifests for all the parents.
        for (String parent : commitDetails.getParents()) {
            if (!manifestProcessor.exists(parent)) {
                saveManifest = false;
                break;
            }
        }

        if (saveManifest) {
            if (nCommitParents > 1) {
                // For merges, paths the manifest processor finds deleted in the merge are fed back
                // through processChangePath with force set, so they get revisions even though the
                // parent-count test would skip them.
                manifestProcessor.saveMergeManifest(commitDetails, new ManifestProcessor.MergeDeleteCallback() {
                    @Override
                    public void deleteInMerge(String deletedFromParent, GitChangePath path) {
                        processChangePath(commitDetails, nCommitParents, path, true);
                    }

                });
            } else {
                String parentCommit = (nCommitParents == 1) ? commitDetails.getParents().get(0) : null;
                manifestProcessor.saveSimpleManifest(commitDetails.getCommitHash(), parentCommit);
            }
        }

    }

    /**
     * Dispatches one change path by action. Paths outside the repository path are ignored.
     * nFileRevParents counts the parents the path's content differs from. For a two-parent merge,
     * a file changed relative to only one parent gives 1 < 2 and is skipped, because its content
     * came unchanged from the other parent; a file changed relative to both is processed. Root
     * commits give 0 <= n and always pass. Any exception is rethrown unchecked with the path's
     * debug string.
     */
    private void processChangePath(GitCommitDetails commitDetails, int nCommitParents, GitChangePath path, boolean force) {
        try {
            if (!context.isPathInRepo(path.getPath())) {
                return;
            }
            int nFileRevParents = 0;
            if (commitDetails.getDiffInfo(path.getPath()) != null) {
                nFileRevParents = commitDetails.getDiffInfo(path.getPath()).size();
            }
            if (force || nCommitParents == 1 || nCommitParents <= nFileRevParents) {
                switch (path.getAction()) {
                    case ADD:
                        processAddition(commitDetails, path);
                        break;
                    case COPY:
                        processCopy(commitDetails, path);
                        break;
                    case DELETE:
                        processDeletion(commitDetails, path);
                        break;
                    case MODIFY:
                        processModification(commitDetails, path);
                        break;
                    case RENAME:
                        processRename(commitDetails, path);
                        break;
                    case TYPE:
                        // type changes are treated as modifications
                        processModification(commitDetails, path);
                        break;
                    default:
                        Logs.APP_LOG.error("Unhandled change type " + path.getAction());
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Error processing path " + path.toDebugString(), e);
        }
    }

    /**
     * Maps each diff info to the revision id of its source file at its parent changeset. Insertion
     * order follows the diff infos, which follow the parent order used in getDiffInfo. Entries are
     * skipped when the source path is outside the repository path, when the parent cannot be
     * resolved through csDAO, or when the file is not found in that parent's manifest.
     */
    private OrderedMap getParentRevIdsForDiffInfos(Collection<GitDiffInfo> diffInfos) throws DbException {
        ListOrderedMap map = new ListOrderedMap();
        for (GitDiffInfo diffInfo : diffInfos) {
            String parentContentHash = diffInfo.getFromContentHash();

            Path parentPath = getContext().getLocalPath(diffInfo.getFromPath());
            boolean pathInRepo = getContext().isPathInRepo(parentPath);
            if (pathInRepo && !"0000000000000000000000000000000000000000".equals(parentContentHash)) {

                String parentChangesetId = null;

                if (diffInfo.getParentChangesetId() == null) {
                    //We only want to look at the parent changeset id if it is set in the diff info. otherwise (i.e. for a root commit) we will simply not resolve this parent
                    Logs.APP_LOG.debug("Diff Information is missing parent changeset id for " + diffInfo.getFromPath());
                } else {
                    parentChangesetId = csDAO.resolveParent(diffInfo.getParentChangesetId());
                }

                if (parentChangesetId == null) {
                    Logs.APP_LOG.warn("could not resolve parent changeset " + diffInfo.getParentChangesetId());
                } else {

                    // Only parents that can be found in the manifest are returned, so that their place in the graph is known
                    GitRevInfo parentRev = getCache().getFileRevisionAtManifest(parentPath, parentChangesetId);
                    if (parentRev != null) {
                        map.put(diffInfo, parentRev.getRevID());
                    } else {
                        String msg = "Could not find parent file revision in fisheye index: path " + parentPath
                                + " at commit " + parentChangesetId;
                        if (parentContentHash != null) {
                            msg += " (content hash " + parentContentHash + ")";
                        }
                        msg += ". Out of order scanning going on?";
                        Logs.APP_LOG.warn(msg);
                    }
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

    public void setMaxManifestDepth(int maxManifestDepth) {
        manifestProcessor.setMaxManifestDepth(maxManifestDepth);
    }

    public ManifestProcessor getManifestProcessor() {
        return manifestProcessor;
    }

    /**
     * Per-path summary of the resolved parents. The first resolved entry is the diff parent that
     * supplies hunks and line counts, and all resolved revision ids form a DIRECT ancestor link.
     */
    private class DiffInfoContext {
        public OrderedMap resolvedParents;
        public GitDiffInfo diffParentDiffInfo;
        public int diffParentRevId;
        private AncestorLink ancestorLink;
        private int ancestorLineCount;

        private DiffInfoContext(Collection<GitDiffInfo> diffInfos) throws DbException {
            resolvedParents = getParentRevIdsForDiffInfos(diffInfos);
            // With no resolved parent, the first diff info is still used for hunks and counts, the
            // revision id is -1, the link stays null and ancestorLineCount stays 0.
            if (resolvedParents.isEmpty()) {
                this.diffParentDiffInfo = diffInfos.iterator().next();
                diffParentRevId = -1;
            } else {
                IntList parentRevIds = new IntArrayList(resolvedParents.values());

                // The cast is needed because the commons-collections map is untyped. Its first
                // entry is the earliest diff info that resolved.
                Map.Entry<GitDiffInfo, Integer> entry = (Map.Entry<GitDiffInfo, Integer>) resolvedParents.entrySet().iterator().next();
                this.diffParentDiffInfo = entry.getKey();
                this.diffParentRevId = entry.getValue();
                this.ancestorLink = new AncestorLink(AncestorLink.Type.DIRECT, parentRevIds);
                this.ancestorLineCount = fileRevDAO.getLineCount(diffParentRevId);
            }
        }
    }

    /**
     * Builds a single binary diff info from the change path's hashes when the diff parser supplied
     * none for the path. Copies and renames get the similarity threshold exactly. The parent is
     * the only parent, or for merges the first parent whose manifest holds the source path. A root
     * commit or an unfound source leaves the parent id null, so getParentRevIdsForDiffInfos
     * resolves nothing.
     */
    private List<GitDiffInfo> constructDiffInfos(GitCommitDetails commitDetails, GitChangePath changePath) throws DbException {
        List<GitDiffInfo> diffs = new ArrayList<GitDiffInfo>();

        // A change path without a usable source hash produces an empty list; getDiffInfoContext
        // then logs an error and the path gets no revision.
        if (changePath.getSrcHash() != null && !"0000000000000000000000000000000000000000".equals(changePath.getSrcHash())) {
            GitDiffInfo diffInfo = new GitDiffInfo(changePath.getSrcPath(), changePath.getPath());
            diffInfo.setBinary(true);
            diffInfo.setFromContentHash(changePath.getSrcHash());
            diffInfo.setToContentHash(changePath.getDestHash());
            if (changePath.getAction() == GitAction.COPY) {
                diffInfo.setCopyFromPath(changePath.getSrcPath());
                diffInfo.setSimilarityValue(COPYMOVE_SIMILARITY_THRESHOLD);
            } else if (changePath.getAction() == GitAction.RENAME) {
                diffInfo.setRenameFromPath(changePath.getSrcPath());
                diffInfo.setSimilarityValue(COPYMOVE_SIMILARITY_THRESHOLD);
            }
            if (commitDetails.getParents().size() == 1) {
                diffInfo.setParentChangesetId(commitDetails.getParents().get(0));
            } else if (commitDetails.getParents().size() > 1) {
                // need to determine the parent from which the src path came.
                Path srcPath = context.getLocalPath(changePath.getSrcPath());
                for (String parentId : commitDetails.getParents()) {
                    GitRevInfo revInfo = getCache().getFileRevisionAtManifest(srcPath, parentId);
                    if (revInfo != null) {
                        diffInfo.setParentChangesetId(parentId);
                        break;
                    }
                }
            }
            diffs.add(diffInfo);
        }

        return diffs;
    }

    /**
     * Prefers the parser's diff infos and falls back to constructed ones. A null return means the
     * path produces no revision in any of the process methods.
     */
    private DiffInfoContext getDiffInfoContext(GitCommitDetails commitDetails, GitChangePath changePath) throws DbException {
        DiffInfoContext context = null;
        Collection<GitDiffInfo> diffInfos = commitDetails.getDiffInfo(changePath.getPath());
        if (diffInfos == null || diffInfos.isEmpty()) {
            diffInfos = constructDiffInfos(commitDetails, changePath);
        }

        if (diffInfos != null && !diffInfos.isEmpty()) {
            context = new DiffInfoContext(diffInfos);
        } else {
            Logs.APP_LOG.error("No Diff Info for path " + changePath + " in commit " + commitDetails.getCommitHash());
        }
        return context;
    }

    /**
     * A new file's line count equals its added lines; for example, a 120-line file gets lineCount
     * 120, added 120, removed 0. It gets no ancestor link even when parents resolved.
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
     * totalLines applies the diff to the source length; for example, a 100-line source with +5 and
     * -3 gives 102. Below the threshold, or with no resolved parent, it is recorded as an addition
     * with all lines counted as added; with no parent ancestorLineCount is 0, so the total is
     * added minus removed. Otherwise it is linked to every resolved parent as a MOVE or COPY.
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
                //The copy/move doesn't pass the similarity threshold or has no resolved parent: treat it as an addition
                revInfo.setAdded(true);
                revInfo.setLineCount(totalLines);
                revInfo.setLinesAdded(totalLines);
                revInfo.setLinesRemoved(0);
                revInfo.createAdditionHunk();
                revInfo.setSrcHash("0000000000000000000000000000000000000000");
            } else {
                //It's a similarity copy
                revInfo.setLineCount(totalLines);
                revInfo.setLinesAdded(linesAdded);
                revInfo.setLinesRemoved(linesRemoved);
                revInfo.setCopy(diffInfo.isCopy());
                revInfo.setMove(diffInfo.isMove());
                revInfo.setBinary(fileRevDAO.isBinary(context.diffParentRevId));       // in git, once it's binary it stays binary
                IntList parentRevIds = new IntArrayList(context.resolvedParents.values());
                ancestorLink = new AncestorLink(revInfo.isMove() ? AncestorLink.Type.MOVE : AncestorLink.Type.COPY, parentRevIds);
            }
            insertNewRevision(revInfo, ancestorLink);

            // Only the similarity branch sets the move flag, so a separate dead revision at the
            // source path, linked DIRECT to the diff parent and removing all of its lines, is
            // added only for recognised moves.
            if (revInfo.isMove()) {
                GitChangePath deletePath = new GitChangePath(diffInfo.getFromPath());
                deletePath.setSrcHash(diffInfo.getFromContentHash());
                deletePath.setAction(GitAction.DELETE);
                deletePath.setDestHash("0000000000000000000000000000000000000000");
                // Passing a null diff info leaves the deletion revision without hunks or temporary
                // diff files.
                GitRevInfo deleteRevInfo = createRevInfo(commitDetails, deletePath, null);
                deleteRevInfo.setDead(true);
                deleteRevInfo.setLineCount(0);
                deleteRevInfo.setLinesAdded(0);
                deleteRevInfo.setLinesRemoved(context.ancestorLineCount);
                deleteRevInfo.setBinary(fileRevDAO.isBinary(context.diffParentRevId));     // in git, once it's binary it stays binary

                AncestorLink deleteLink = new AncestorLink(AncestorLink.Type.DIRECT, new int[]{context.diffParentRevId});
                insertNewRevision(deleteRevInfo, deleteLink);
            }
        }
    }

    /**
     * The new line count applies the diff to the parent length; for example, 50 lines with +4 and
     * -10 gives 44. With no resolved parent the base is 0 and the ancestor link is null.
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
     * A deletion keeps no lines and counts every line of the resolved parent revision as removed;
     * with no resolved parent that count is 0.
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

    private void insertNewRevision(GitRevInfo revInfo, AncestorLink ancestorLink) throws DbException, LicensePolicyException {
        // The parent directory entry is created before the file revision is inserted.
        createParentDir(revInfo.getPath().getParent());
        int revid = fileRevDAO.insertNew(revInfo, ancestorLink, getFeatures().isStoreDiffs());

        // Diff text is indexed only when the store-diffs feature is on, using the revision id that
        // insertNew just returned.
        if (getFeatures().isStoreDiffs()) {
            getRepositoryIndexer().indexDiffText(revInfo, revid, getDiffTextCache(), getCache().getCommonRevInfoDAO());
        }
    }

    private String getComment(GitCommitDetails commitDetails) {
        // Without a body the comment is just the subject line; otherwise the subject and body are
        // joined by a newline.
        if (commitDetails.getBody() == null) {
            return commitDetails.getSubject();
        }
        return commitDetails.getSubject() + "\n" + commitDetails.getBody();
    }

    /**
     * Fills the fields shared by every kind of file revision from the commit and the change path.
     * The commit's branch must be non-null, and a revision counts as trunk-like only when that
     * branch equals the current main branch name. Hunks, temporary diff files and the binary flag
     * are copied only when a diff info is given.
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

        Optional<Integer> revisionSize = getRevisionSize(changePath.getDestHash());
        if (revisionSize.isPresent() && revisionSize.get() > getRepositoryConfig().getMaxIndexableSize()) {
            revInfo.setOversize(true);
        }

        return revInfo;
    }

    private Optional<Integer> getRevisionSize(String revision) {
        return Optional.absent();
    }

    @Override
    protected boolean slurpCommits(String currentIndexedHead, List<String> commits) throws DvcsProcessException, LicensePolicyException {
        updateMailMap(getContext().getRepoLocation());             // always update the .mailmap file
        String lastCommit = commits.get(commits.size() - 1);

        // -m shows merge diffs per parent, --always keeps commits that have no diff, --no-abbrev
        // gives full hashes, and oldest-first ordering lets parents be processed before their
        // children.
        GitCommandBuilder command = new GitCommandBuilder("whatchanged", "--always", "--reverse", "--date-order", "-m", "--no-abbrev");
        command.append(renameOption);

        // With no indexed head, the heads of the active main branch and of other active indexed
        // branches are excluded with ^, so already indexed history is not replayed. The counter
        // breaks once it exceeds BRANCH_LIMIT, so at most 11 other branch heads are excluded.
        if (currentIndexedHead == null) {
            command.append(lastCommit);
            Branch mainBranch = getCache().getBranch(getContext().getMainBranchName());
            if (mainBranch != null && mainBranch.getLatestChangeSetId() != null && mainBranch.getState() == BranchState.ACTIVE) {
                Logs.APP_LOG.debug("Excluding main branch: '" + mainBranch.getName() + "' state " + mainBranch.getState());
                command.append("^" + mainBranch.getLatestChangeSetId());
                // not checking to see if branch head is an ancestor of the main - leaving it to fisheye to resolve
            }

            Set<Branch> branches = getCache().getBranches();
            int branchCount = 0;
            for (Branch branch : branches) {
                if (!branch.equals(mainBranch) && branch.getState() == BranchState.ACTIVE
                        && branch.getLatestChangeSetId() != null) {
                    Logs.APP_LOG.debug("Excluding branch: " + branch.getName());
                    command.append("^" + branch.getLatestChangeSetId());
                    if (++branchCount > BRANCH_LIMIT) {
                        break;
                    }
                }
            }
        } else {
            // With an indexed head, only commits reachable from lastCommit but not from that head
            // are listed.
            command.append(currentIndexedHead + ".." + lastCommit);
        }

        // Each commit field is printed on its own line with a letter prefix. The body can span
        // several lines, so a fixed marker line follows it.
        command.append("--pretty=format:C:%H%nP:%P%nA:%aN%nE:%aE%nR:%cN%nF:%cE%nD:%at%nS:%s%nB:%b%n@@fe_body_end@@");
        if (StringUtils.isNotBlank(context.getPath())) {
            command.append("--", context.getPath());
        }

        processChanges(command);

        // processGitCommit records a commit as processed only after storing it, so this catches a
        // head commit the whatchanged range did not return.
        if (!getCommitsProcessed().contains(lastCommit)) {
            getSingleCommitDetails(lastCommit);
        }


        return true;
    }

    @Override
    protected DvcsRevInfoDAO<GitRevInfo, GitStringTables> getDvcsRevInfoDAO() {
        return fileRevDAO;
    }

    private void getSingleCommitDetails(String commit) throws DvcsProcessException, LicensePolicyException {
        GitCommandBuilder command;// If the head commit is new, it is possible that the commit won't have appeared in the
        // list returned above since it would be both on the main branch and reachable
        // from the new branch, so we have to check for it separately.
        command = new GitCommandBuilder("log", "-m", "-1", "--no-abbrev");
        // -1 limits output to the named commit and -m includes its per-parent diffs. The --
        // separator is always appended, and the repository path follows only when it is
        // configured.
        command.append(commit);

        command.append("--pretty=format:C:%H%nP:%P%nA:%aN%nE:%aE%nR:%cN%nF:%cE%nD:%at%nS:%s%nB:%b%n@@fe_body_end@@");
        command.append("--");
        if (StringUtils.isNotBlank(context.getPath())) {
            command.append(context.getPath());
        }
        processChanges(command);
    }

    /**
     * Runs a command through the change parser. processCommit wraps LicensePolicyException in a
     * runtime exception, so both catch blocks give such a license failure the chance to surface as
     * LicensePolicyException before anything else is rethrown. Parser watchdogs are cleared
     * whether or not the command fails.
     */
    private void processChanges(GitCommandBuilder command) throws LicensePolicyException, DvcsProcessException {
        try {
            context.executeCommand(command, changeParser);
        } catch (DvcsProcessException e) {
            e.rethrowCauseIfItsA(LicensePolicyException.class);
            throw e;
        } catch (RuntimeException e) {
            // the parser's exception can also arrive as thrown, not wrapped by the process runner
            new DvcsProcessException(e).rethrowCauseIfItsA(LicensePolicyException.class);
            throw e;
        } finally {
            changeParser.clearWatchdogs();
        }
    }

    /**
     * Collects diff info for a commit into its commit details through the diff parser. A root
     * commit is diffed with `whatchanged` on that commit alone, with an empty pretty format and no
     * parent id. Otherwise one `git diff` runs per parent, with that parent set on the parser so
     * each diff info records which parent it came from. -U0 omits context lines and --full-index
     * gives full blob hashes.
     */
    protected void getDiffInfo(GitCommitDetails commitDetails) throws DvcsProcessException, DbException {
        diffParser.setCommitDetails(commitDetails);
        diffParser.addOuterWatchdog(changeParser.getWatchdog());

        try {
            List<String> parents = commitDetails.getParents();
            if (parents.isEmpty()) {
                diffParser.setParentChangesetId(null);

                GitCommandBuilder command = new GitCommandBuilder("whatchanged", "--always").append(renameOption).
                        append("--no-abbrev", "--full-index", "-U0", "--pretty=format:").
                        append(commitDetails.getCommitHash());

                context.executeCommand(command, diffParser);
            } else {
                for (String parent : parents) {
                    diffParser.setParentChangesetId(parent);
                    GitCommandBuilder command = new GitCommandBuilder("diff").append(renameOption).
                            append("--no-abbrev", "--full-index", "-U0").
                            append(parent + ".." + commitDetails.getCommitHash());


                    context.executeCommand(command, diffParser);
                }
            }

        } finally {
            diffParser.clearWatchdogs();
        }
    }

    @Override
    protected GitContext getContext() {
        return context;
    }

    @Override
    protected List<String> getUnseenBranchCommits(String currentIndexed, String branchHead, String branch) throws DvcsProcessException {
        // Returns commits on the branch that have no stored changeset, oldest first, up to the
        // configured block size. For example, with block size 3 and unseen commits c1..c5, the
        // result is [c1, c2, c3] and the git process is cancelled when c4 arrives. Stored commits
        // are skipped, not counted.
        GitCommandBuilder command = getListBranchCommitsCommand(currentIndexed, branchHead);

        Logs.APP_LOG.debug("Getting branch commits for branch " + branch + ": head in SCM " + branchHead + ", last indexed head " + currentIndexed);

        final List<String> result = new ArrayList<String>();
        final int blockSize = getContext().getScmConfig().getBlockSize();

        LineOutputHandler handler = new BaseLineOutputHandler(getEncoding()) {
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
        // Each parsed commit is checked for parents that csDAO cannot resolve. Such parents are
        // only warned about, and the commit is processed anyway. Checked exceptions are wrapped as
        // DvcsProcessRuntimeException so they can pass through the parser; processChanges handles
        // them on the other side.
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

    @Override
    public void start(GitCache cache) throws DbException, ConfigException {
        super.start(cache);
        fileRevDAO = cache.getFileRevisionDAO();
        csDAO = cache.getChangeSetDAO();
        manifestProcessor = new ManifestProcessor(cache, context, fileRevDAO);
        commitsUpdated = new PersistentStringSet(cache.getInfDb(), DvcsSchema.E_CHANGESET_UPDATED);
        createChangeParser();
        createDiffParser();
    }

    @Override
    public String updateRevisions(String start, String end) throws RepositoryClientException, DbException {
        throw new UnsupportedOperationException("Git Repositories do not support rescanning presently");
    }

    @Override
    protected GitChangeSetDAO getChangeSetDAO() {
        return csDAO;
    }

    @Override
    protected void slurpRepository(boolean priorUpdateOccurred) throws DbException, ConfigException, IOException, RepositoryClientException {
        long timeLimit = System.currentTimeMillis() + getEngine().getEffectivePollPeriod();
        if (FishEyeSysProps.forceManifestUpgrade &&
                !cache.hasScanProperty(CommonProperties.GIT_MANIFEST_UPGRADE.value))
            doManifestUpgrade(0);
        super.slurpRepository(priorUpdateOccurred);
        if (!cache.hasScanProperty(CommonProperties.GIT_MANIFEST_UPGRADE.value)) {
            doManifestUpgrade(timeLimit);
        }
    }

    private void doManifestUpgrade(long timeLimit) throws RepositoryClientException {
        // The same upgrader instance is reused across scans, so work left by a time-limited run
        // continues on the next call.
        if (upgrader == null) {
            upgrader = new ManifestUpgrader(getRepoName(), cache, status, getChangesetIndexer(), getPathCrossRepoIndexer(), getPathMatcher(), manifestProcessor, renameOption, context);
        }

        try {
            upgrader.doUpgrade(timeLimit);
            // we've set this to null only if the upgrader has finished along with all side tasks
           if (cache.hasScanProperty(CommonProperties.GIT_MANIFEST_UPGRADE.value))
                upgrader = null;
        } catch (DvcsProcessException e) {
            throw new RepositoryClientException(e);
        }
    }

    @Override
    protected void updateBranchManifest(Branch from, Branch to) throws DvcsProcessException {
        if (from == null || from.getLatestChangeSetId() == null) {
            cache.rebuildHeadsOnBranch(to);
        } else {
            // check if it's been migrated - backward compatibility
            if (manifestProcessor.exists(to.getLatestChangeSetId()))
                super.updateBranchManifest(from, to);
            else
            	oldBranchManifestUpdate(to);
        }
    }

	private void oldBranchManifestUpdate(Branch to) throws DvcsProcessException {
		// Compares git's path-to-blob-hash listing at the new head with the revisions currently
		// marked as heads on the branch. Each path is handled at most once: matched paths are
		// removed from the map, and the paths left over are those with no current head revision.
		Map<Path, String> newHeadManifest = getContext().getManifestContentHashesForChangeset(to.getLatestChangeSetId());
		try {
		    CommonRevInfoDAO commonDAO = fileRevDAO.getCommonRevInfoDAO();
		    for (GitRevInfo rev : fileRevDAO.getRevisionsAtBranchHead(to.getName())) {
		        Path path = rev.getPath();
		        String newHeadContentHash = newHeadManifest.get(path);
		        if (newHeadContentHash != null) {
		            // A changed hash moves the head marker to the revision found by path, hash and
		            // new head commit. An unresolved hash is only logged, which leaves the path
		            // without a head.
		            if (!newHeadContentHash.equals(rev.getDestHash())) {
		                commonDAO.deleteBranchHeadInfo(rev.getRevID(), to.getName());
		                GitRevInfo headRevInfo = getCache().getFileRevisionAtManifest(path, newHeadContentHash, to.getLatestChangeSetId(), true);
		                if (headRevInfo != null) {
		                    commonDAO.updateBranchHead(headRevInfo.getRevID(), null, null, to.getName());
		                } else {
		                    Logs.APP_LOG.warn("Could not resolve contenthash " + newHeadContentHash + " for " + path + " at commit " + to.getLatestChangeSetId());
		                }
		            }
		            newHeadManifest.remove(path);
		        } else {
		            // It's not there, just make sure it's deleted. It might not be, if the new HEAD is actually one commit BEFORE it.
		            if (rev.isDead()) continue;
		            fileRevDAO.getCommonRevInfoDAO().deleteBranchHeadInfo(rev.getRevID(), to.getName());
		        }
		    }
		    // At this point, we've eliminated everything that we had as a head on the old branch, but are still missing stuff
		    // that the new branch head should have had.
		    // So we need to update stuff using path/contenthash/changeset->revid
		    for (Map.Entry<Path, String> entry : newHeadManifest.entrySet()) {
		    	GitRevInfo headRevInfo = getCache().getFileRevisionAtManifest(entry.getKey(), entry.getValue(), to.getLatestChangeSetId(), true);
		        if (headRevInfo != null) {
		            commonDAO.updateBranchHead(headRevInfo.getRevID(), null, null, to.getName());
		        }
		    }
		} catch (IOException ioe) {
		    // I/O failures while reading head revisions are reported as DbException.
		    throw new DbException(ioe);
		}
	}
}
