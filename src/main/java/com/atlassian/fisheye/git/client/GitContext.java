/*
 * Runs git command-line tools against one configured repository and turns their output into the
 * values the rest of the program needs: the git version, the latest revision of a file at a
 * commit, the branches holding a commit, the remote's default branch, blob hashes in a commit's
 * tree, and empty path sets for merge parents. Every command is built with GitCommandBuilder and
 * run through the inherited executeCommand, with an anonymous or dedicated output handler
 * collecting results. The overridden processBuilder adds a GIT_SSH variable when the repository
 * uses SSH authentication. State shared across calls is the cast git config from the constructor,
 * gitVersion (set only by determineGitVersion), and the main branch name with its determination
 * time, which refreshMainBranchNameIfStale keeps and getMainBranchName returns, null until a
 * refresh has run with the repository location present.
 */
package com.atlassian.fisheye.git.client;

import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.fisheye.dvcs.client.DvcsCommandBuilder;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.dvcs.handler.LineArrayOutputHandler;
import com.atlassian.fisheye.git.GitScanner;
import com.atlassian.fisheye.git.GitScmConfig;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.LineOutputHandler;
import com.atlassian.utils.process.ProcessHandler;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.Version;
import com.evbevex.fisheye.rep.VersionHandler;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

public class GitContext extends DvcsContext
{
    /**
     * Handed to VersionHandler; the text after "git version " is the captured part that becomes
     * the Version.
     */
    private static final String GIT_VERSION_PATTERN_STRING = "git version (.*)";
    /**
     * Pattern matching a line of "git branch --contains" output.
     * group 2: the name of the branch
     */
    private static final Pattern COMMIT_BRANCH_PATTERN = Pattern.compile("(\\*|) +([^ ]+)");
    private static final String DEFAULT_MAINBRANCH = "master";
    /**
     * One minute, in milliseconds, for the "git --version" call.
     */
    private static final long TIMEOUT_VERSION_COMMAND = 60 * 1000l;
    private GitScmConfig gitConfig;
    private Version gitVersion;
    /**
     * Stays null until refreshMainBranchNameIfStale succeeds in reaching the command step, and is
     * returned unchanged by getMainBranchName.
     */
    private String mainBranch = null; // default
    /**
     * Time of the last attempt, not the last success; it is set before the git command runs.
     */
    private Date mainBranchDeterminationTime;
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long MAIN_BRANCH_CACHE_TIME_MS = 60 * 60 * 1000L;

    /**
     * Prefix of the line in "git remote show" output that names the remote's default branch.
     */
    private static final String GIT_REMOTE_SHOW_HEAD_BRANCH_PREFIX = "HEAD branch: ";

    /**
     * Leaves gitConfig null, so getScmConfig returns null for objects built this way.
     */
    protected GitContext()
    {
    }

    public GitContext(RepositoryConfig config)
    {
        super(config);
        // The cast requires the repository's SCM config to be a GitScmConfig; any other type
        // throws ClassCastException here.
        gitConfig = (GitScmConfig) config.getScmConfig();
    }

    public Charset getEncoding()
    {
        return getScmConfig().getEncoding();
    }

    public Version determineGitVersion() throws ConfigException
    {
        // Stores the result so getGitVersion can return it later; getGitVersion returns null
        // before this has run.
        gitVersion = determineGitVersion(getScmConfig().getExecutable());
        Logs.APP_LOG.debug("Git Version: " + gitVersion);
        return gitVersion;
    }

    /**
     * Runs "<executable> --version" with a 60 s timeout. A successful run whose output matched the
     * pattern yields a Version. A successful run with no matching line, or a failed run (wrapping
     * the handler's exception), both throw ConfigException.
     */
    public static Version determineGitVersion(String gitExecutable) throws ConfigException
    {
        VersionHandler handler = new VersionHandler(GIT_VERSION_PATTERN_STRING);
        ExternalProcess process = new ExternalProcessBuilder()
            .command(Arrays.asList(gitExecutable, "--version"))
            .timeout(TIMEOUT_VERSION_COMMAND)
            .handlers(handler)
            .log(Logs.APP_LOG, Level.DEBUG)
            .build();
        process.execute();
        if (process.getHandler().succeeded())
        {
            if (handler.getVersionString() != null)
            {
                return new Version(handler.getVersionString());
            }
            throw new ConfigException("No version string found in output of " + process.getCommandLine());
        }
        else
        {
            throw new ConfigException("Unable to get git version", process.getHandler().getException());
        }
    }

    /**
     * rev-list lists commits reachable from csid that touched the path, and --max-count=1 is
     * applied before --reverse, so the single line is the newest such commit. Returns null when
     * csid is null or git prints nothing.
     */
    public String getFileRevisionAtManifest(Path path, String csid) throws DvcsProcessException
    {
        if (csid != null)
        {
            GitCommandBuilder command = new GitCommandBuilder("rev-list", "--reverse", "--max-count=1", csid, "--", getServerPath(path));
            final StringBuilder result = new StringBuilder();
            executeCommand(command, new LineOutputHandler(getEncoding())
            {
                protected void processLine(int lineNum, String line)
                {
                    // At most one hash arrives because of --max-count=1; trimming drops
                    // surrounding whitespace.
                    result.append(line.trim());
                }
            });
            if (result.length() == 0)
            {
                Logs.APP_LOG.warn("Could not find any changes for " + path + " in the ancestry of " + csid);
                return null;
            }
            return result.toString();
        }
        else
        {
            return null;
        }
    }

    /**
     * Lists local branches whose history contains the commit. Example: "* master" gives "master"
     * and "  topic" gives "topic". A line whose name has spaces, such as "* (HEAD detached at
     * abc)", fails the full match and is dropped.
     */
    public List<String> getCommitBranches(String commit) throws DvcsProcessException {
        LineArrayOutputHandler handler = new LineArrayOutputHandler(getEncoding());
        executeCommand(new GitCommandBuilder("branch", "--contains", commit), handler);
        List<String> lines = handler.getLines();
        List<String> branches = new ArrayList<String>(lines.size());
        for (String line : lines)
        {
            Matcher matcher = COMMIT_BRANCH_PATTERN.matcher(line);
            if (matcher.matches())
            {
                branches.add(matcher.group(2));
            }
        }
        return branches;
    }

    @Override
	public GitScmConfig getScmConfig()
    {
        return gitConfig;
    }

    public Version getGitVersion()
    {
        return gitVersion;
    }

    /**
     * Update the cached {@link #mainBranch} if it has never been determined or is stale (i.e. older
     * than {@link #MAIN_BRANCH_CACHE_TIME_MS}), or unconditionally if forceRefresh is true.
     * Nothing is done if the repository location does not exist.
     *            <p>This updates the <pre>mainBranch</pre> cache to the HEAD branch in this repository
     * as reported by "git remote show", falling back to "master".
     * @param forceRefresh refresh even if the cached value is not stale
     */
    public void refreshMainBranchNameIfStale(boolean forceRefresh)
    {
        // Three triggers: a forced refresh, no earlier attempt, or an attempt older than an hour.
        // Example: an attempt 61 minutes ago is 3,660,000 ms old, which is over 3,600,000, so it
        // refreshes.
        if (forceRefresh || mainBranchDeterminationTime == null
                || (new Date().getTime() - mainBranchDeterminationTime.getTime()) > MAIN_BRANCH_CACHE_TIME_MS)
        {
            // Returns before touching the timestamp, so the next call checks again instead of
            // waiting an hour.
            if (!getRepoLocation().exists())
            {
                return;
            }

            // Setting the time before running means a failed command also suppresses retries for
            // an hour unless forceRefresh is passed.
            mainBranchDeterminationTime = new Date();
            final StringBuilder result = new StringBuilder();
            try
            {
                // Queries the remote using the location that includes credentials; only the "HEAD
                // branch:" line is kept from the output.
                executeCommand(new GitCommandBuilder("remote", "show", getScmConfig().getRemoteLocationWithCredentials()), new LineOutputHandler(getEncoding())
                {
                    @Override
					protected void processLine(int lineNum, String line)
                    {
                        line = line.trim();
                        if (line.startsWith(GIT_REMOTE_SHOW_HEAD_BRANCH_PREFIX))
                        {
                            // Example: "  HEAD branch: develop" is trimmed, the prefix is cut, and
                            // "develop" is appended.
                            result.append(line.substring(GIT_REMOTE_SHOW_HEAD_BRANCH_PREFIX.length()).trim());
                        }
                    }
                });
                if (result.length() == 0)
                {
                    Logs.APP_LOG.debug("No current branch found in git repo " + getName());
                    mainBranch = DEFAULT_MAINBRANCH;
                }
                else
                {
                    String branchName = result.toString();
                    // A reported "(unknown)" is treated like no answer and falls back to "master".
                    mainBranch = branchName.equals("(unknown)") ? DEFAULT_MAINBRANCH : branchName;
                }
            }
            catch (DvcsProcessException e)
            {
                // Failures are logged and swallowed, so callers never see an exception from this
                // method.
                Logs.APP_LOG.error("Error getting current branch for git repo " + getName(), e);
                // set main branch to "master"
                mainBranch = DEFAULT_MAINBRANCH;
            }
        }
    }

    @Override
	public String getMainBranchName()
    {
        return mainBranch;
    }

	public Set<Branch> getBranchesInRepo() throws DvcsProcessException
    {
        // --no-abbrev keeps full commit hashes in each branch line for
        // GitListBranchesOutputHandler to parse.
        GitCommandBuilder listBranches = new GitCommandBuilder("branch", "--verbose", "--no-abbrev");
        GitListBranchesOutputHandler handler = new GitListBranchesOutputHandler();
        executeCommand(listBranches, handler);
        return handler.getBranches();
    }

    @Override
    protected ExternalProcessBuilder processBuilder(DvcsCommandBuilder command, ProcessHandler handler, File workingDir)
    {
        // Takes the inherited builder and only adds to it, so every command this context runs
        // through it gets the same environment.
        ExternalProcessBuilder builder = super.processBuilder(command, handler, workingDir);
        GitScmConfig scmConfig = getScmConfig();
        if (scmConfig.isSshAuthenticatedRepo())
        {
            // GIT_SSH makes git call the wrapper command instead of plain ssh for
            // SSH-authenticated repositories.
            builder.env("GIT_SSH", SshWrapper.getSshWrapperCmd(true));
        }
        return builder;
    }

    /**
     * Walks the whole tree of csid recursively with paths from the repository root, and maps each
     * path inside this repository's path to its blob hash.
     */
    public Map<Path, String> getManifestContentHashesForChangeset(String csid) throws DvcsProcessException {
        final Map<Path, String> result = new HashMap<Path, String>();
        executeCommand(new GitCommandBuilder("ls-tree", "-r", "--full-name", csid), new LineOutputHandler(getEncoding()){
            @Override
            protected void processLine(int lineNum, String line) throws DbException {
                Matcher treeInfo = GitScanner.TREEINFO_PATTERN.matcher(line);
                if (treeInfo.matches())
                {
                    String contentHash = treeInfo.group(2);
                    // Group 3 may be a quoted, escaped path; it is unescaped before being
                    // converted to a local path.
                    String pathString = GitEscape.unescapeQuoted(treeInfo.group(3));
                    Path path = GitContext.this.getLocalPath(pathString);
                    // Paths outside the configured repository path are left out of the map.
                    if (GitContext.this.isPathInRepo(path))
                    {
                        result.put(path, contentHash);
                    }
                }
            }
        });
        return result;
    }

    /**
     * git leaves out the changes of a merge commit against a parent it does not differ from (within
     * this repository's path), so no path set was read for that parent. Adds an empty path set for
     * each parent the commit has no differences with, so there is one path set per parent.
     */
    public void addEmptyPathSets(GitCommitDetails commitDetails) {
        // Iterates over a copy of the parent list, so the loop does not depend on the list held by
        // commitDetails.
        for (String parent : new ArrayList<String>(commitDetails.getParents())) {
            // Stops as soon as every parent has a path set, so no more git processes are started.
            if (commitDetails.hasAllPathSets()) {
                return;
            }
            // --quiet suppresses output and makes git report through its exit status whether the
            // two trees differ.
            GitCommandBuilder command = new GitCommandBuilder("diff-tree", "--quiet", parent, commitDetails.getCommitHash());
            // Limits the comparison to the repository's path, so differences outside it do not
            // count as differences.
            if (getPath() != null && getPath().trim().length() > 0) {
                command.append("--", getPath());
            }
            try {
                executeCommand(command, new LineArrayOutputHandler(getEncoding()));
                // exit code 0: no differences with this parent
                commitDetails.addEmptyPathSet(parent);
            } catch (DvcsProcessException e) {
                // exit code 1: there are differences, and git gave their path set
                if (!e.isExitCode(1)) {
                    // Any other exit code or failure is rethrown unchecked, because the method
                    // declares no checked exceptions.
                    throw new RuntimeWrappedException(e);
                }
            }
        }
    }
}
