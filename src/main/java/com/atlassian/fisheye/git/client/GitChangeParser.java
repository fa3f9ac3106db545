/*
 * Parses git log output, one line at a time, into GitCommitDetails objects and passes each
 * finished commit to the subclass's processCommit. The log is formatted with LOG_FORMAT, and each
 * commit's raw change lines follow it. A state machine moves from START to HEADER on a "C:<hash>"
 * line, from HEADER to IN_BODY on "B:", and from IN_BODY to PATHS on the body separator. In PATHS
 * it collects change paths until a C: line either ends the commit or opens the next pathset of the
 * same commit. state and commitDetails are instance fields, so an instance follows one log stream,
 * and complete() must be called at the end to flush the last commit.
 */
package com.atlassian.fisheye.git.client;

import com.atlassian.fisheye.dvcs.client.DvcsChangeParser;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class GitChangeParser extends DvcsChangeParser
{
    /**
     * Marks where the body ends, because a commit body can run over many lines of arbitrary text.
     */
    public static final String LOG_BODY_SEPERATOR = "@@fe_body_end@@";
    /**
     * Each commit prints one line per field with a fixed one-letter prefix; D holds the author
     * time in epoch seconds (%at).
     */
    public static final String LOG_FORMAT =
            "C:%H" + "%n" + // commit hash
            "P:%P" + "%n" + // parent hashes
            "A:%aN" + "%n" + // author name
            "E:%aE" + "%n" + // email address
            "R:%cN" + "%n" + // committer name
            "F:%cE" + "%n" + // committer email
            "D:%at" + "%n" + // date
            "S:%s" + "%n" + // subject
            "B:%b" + "%n" + // body
            GitChangeParser.LOG_BODY_SEPERATOR;

    /**
     * Matches only a full 40-hex-digit hash, so abbreviated hashes are not taken as commit lines.
     */
    private static final String COMMIT_REGEX = "C:([0-9a-fA-F]{40})";
    private static final Pattern COMMIT_PATTERN = Pattern.compile(COMMIT_REGEX);
    /**
     * Covers every field prefix except C; HEADER lines that do not match are ignored.
     */
    private static final Pattern HEADER_PATTERN = Pattern.compile("^[PAERFDSB]:.*");
    /**
     * Raw diff line groups are: 1 source mode, 2 destination mode, 3 and 4 blob hashes, 5 status
     * letter, 6 optional score, 7 first path, 8 optional second path. Example: ":100644 100644
     * <hash> <hash> R086\told\tnew" gives R, 086, old and new.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile(":([0-9]+) ([0-9]+) ([0-9a-fA-F]{40}) ([0-9a-fA-F]{40}) ([ACDMRTUXB])([0-9]*)\\t([^\\t]+)\\t?(.*)");
    /**
     * Combined two-parent merge lines, which start with "::"; parseChangePath only logs them.
     */
    private static final Pattern MERGE_PATH_PATTERN = Pattern.compile("::([0-9]+) ([0-9]+) ([0-9]+) ([0-9a-fA-F]{40}) ([0-9a-fA-F]{40}) ([0-9a-fA-F]+) ([ACDMRTUXB])([ACDMRTUXB])([0-9]*)\\t([^\\t]+)(\\t(.*)|)");

    public GitChangeParser(final Charset encoding, final RepositoryStatus status)
    {
        super(encoding, status, true);
    }

    private enum ParserState
    {
        START,
        HEADER,
        IN_BODY,
        PATHS, // we use a single state for all the different changed paths sections and rely on good parsing and the order of output to get the different sets of changes
    }

    private ParserState state = ParserState.START;
    /**
     * The commit being built; it is null before the first C: line and after handleCommit.
     */
    private GitCommitDetails commitDetails;

    protected void processLine(int lineNum, String line) throws DbException
    {
        // Checked on every line. It cancels the running process, drops the partial commit and
        // throws to unwind the caller's read loop.
        if (getStatus().isStopRequested())
        {
            cancelProcess();
            commitDetails = null;
            throw new RuntimeException("Repository is stopping");
        }

        // A C: line while in HEADER or IN_BODY means the previous record was cut short. Resetting
        // to START makes the switch below start a new commit from this same line, so the partial
        // commit is replaced without being passed to processCommit. A body line that is exactly
        // "C:<hash>" also takes this path.
        if (line.matches(COMMIT_REGEX) && state != ParserState.START && state != ParserState.PATHS)
        {
            if (commitDetails != null)
            {
                Logs.APP_LOG.error("Unexpected commit statement " + line + " while in state " + state + ", existing commit " + commitDetails.getCommitHash());
            }
            else
            {
                Logs.APP_LOG.debug("Unexpected commit statement " + line + " while in state " + state + ", existing commit null");
            }

            /*
             * a commit statement turned up in the middle of an existing commit rather than between commits;
             * resets the parser state to skip the previously observed information
             */
            state = ParserState.START;
        }

        switch (state)
        {
            case START:
                scanForCommit(line);
                break;
            case HEADER:
                processHeaderLine(line);
                break;
            case IN_BODY:
                inBody(line);
                break;
            case PATHS:
                scanPaths(line);
                break;
            default:
                throw new RuntimeException("Unexpected parser state: " + state);
        }
    }

    private void processHeaderLine(String line)
    {
        final Matcher headerMatcher = HEADER_PATTERN.matcher(line);
        if (headerMatcher.matches())
        {
            char field = line.charAt(0);
            // Drops the "X:" prefix; HEADER_PATTERN guarantees the line is at least two characters
            // long.
            String content = line.substring(2);
            switch (field)
            {
                case 'P':
                    processParents(content);
                    break;
                case 'A':
                    commitDetails.setAuthor(content);
                    break;
                case 'E':
                    commitDetails.setEmail(content);
                    break;
                case 'R':
                    commitDetails.setCommitter(content);
                    break;
                case 'F':
                    commitDetails.setCommitterEmail(content);
                    break;
                case 'S':
                    commitDetails.setSubject(content);
                    break;
                case 'D':
                    processDate(content);
                    break;
                case 'B':
                    state = ParserState.IN_BODY;
                    // The text after "B:" is the first body line. An empty %b adds "" as the body
                    // and leaves the parser waiting for the separator.
                    inBody(content);
                    break;
                default:
                    throw new IllegalStateException("Unexpected field on line [" + line + "]");
            }
        }
    }

    private void scanForCommit(String line)
    {
        Matcher matcher = COMMIT_PATTERN.matcher(line);
        if (matcher.matches())
        {
            startCommit(matcher);
        }
    }

    private void startCommit(Matcher matcher)
    {
        commitDetails = new GitCommitDetails(getBranch(), matcher.group(1));
        state = ParserState.HEADER;
    }

    private void processParents(String content)
    {
        if (content.trim().length() > 0)
        {
            // Splits on single spaces, so "a b" gives two parents; a root commit prints an empty
            // P: line and gets none.
            String[] parentHashes = content.split(" ");
            for (String parentHash : parentHashes)
            {
                commitDetails.addParentCommit(parentHash);
            }
        }
    }

    private void processDate(String content)
    {
        try
        {
            // Converts seconds to milliseconds, so "1300000000" becomes 1300000000000. A
            // non-numeric value is logged and the date is left unset.
            long millis = Long.parseLong(content) * 1000;
            Date date = new Date(millis);
            commitDetails.setDate(date);
        }
        catch (NumberFormatException e)
        {
            // log and eat exception
            Logs.APP_LOG.warn("Invalid date [" + content + "] for commit " + commitDetails.getCommitHash());
        }
    }

    private void inBody(String line)
    {
        // Any line that starts with the separator ends the body and the line itself is not stored;
        // every other line, even an empty one, is added to the body.
        if (line.length() > 0 && line.startsWith(LOG_BODY_SEPERATOR))
        {
            state = ParserState.PATHS;
        }
        else
        {
            commitDetails.addBodyLine(line);
        }
    }

    private void scanPaths(String line) throws DbException
    {
        final GitChangePath changePath = parseChangePath(line);
        // Gitlink (submodule) entries are not stored. They, and lines that are not paths, fall
        // through to the commit check below.
        if (changePath != null && !changePath.isGitLinkPath())
        {
            commitDetails.addPath(changePath);
        }
        else
        {
            Matcher matcher = COMMIT_PATTERN.matcher(line);
            if (matcher.matches()) // commit still
            {
                String commitHash = matcher.group(1);
                // A C: line with a different hash, or with no commit open, finishes the current
                // commit and starts a new one. The same hash again opens the next pathset, one for
                // each parent in order. Header lines that follow in PATHS match neither pattern
                // and are ignored.
                if (commitDetails == null || !commitDetails.getCommitHash().equals(commitHash)) // end of old commit
                {
                    // start new commit
                    handleCommit();
                    startCommit(matcher);
                }
                else
                {
                    // start a new set of paths
                    commitDetails.newPathset();
                }
            }
        }
    }

    /**
     * Used in this class for normal processing of the log and also in the cache to construct GitChangeset objects from a stored log line.
     *
     * @param line the commit line information from a file
     * @return this line parsed into a GitChangePath object
     */
    public static GitChangePath parseChangePath(String line)
    {
        // Stays null for any line that PATH_PATTERN does not match, including merge lines.
        GitChangePath changePath = null;
        Matcher matcher = PATH_PATTERN.matcher(line);
        if (matcher.matches())
        {
            String path = null;
            String srcPath = null;
            // A second path means a copy or rename: group 7 is the source and group 8 the
            // destination.
            if (StringUtils.isNotBlank(matcher.group(8)))
            {
                // copied or renamed
                path = GitEscape.unescapeQuoted(matcher.group(8));
                srcPath = GitEscape.unescapeQuoted(matcher.group(7));
            }
            else
            {
                // straight add or modification
                path = GitEscape.unescapeQuoted(matcher.group(7));
            }
            changePath = new GitChangePath(srcPath, path);
            // Only the status letter is used; the similarity score digits in group 6 are dropped.
            GitAction action = GitAction.fromChar(matcher.group(5).charAt(0));
            if (action == GitAction.UNKNOWN)
            {
                Logs.APP_LOG.warn("Unknown file operation on line: " + line);
            }
            changePath.setAction(action);
            changePath.setSrcHash(matcher.group(3));
            changePath.setDestHash(matcher.group(4));

            // Parsed in base 8: "100644" gives 33188 and "160000" gives 57344, which isGitLinkPath
            // detects.
            int destMode = Integer.parseInt(matcher.group(2), 8); //gotta covert from octal to int
            changePath.setDestMode(destMode);
        }
        else
        {
            matcher = MERGE_PATH_PATTERN.matcher(line);
            if (matcher.matches())
            {
                Logs.APP_LOG.debug("Did not process merge pattern from - " + line);
            }
        }

        return changePath;
    }

    /**
     * Subclass hook that receives each finished commit; handleCommit ignores the return value.
     */
    protected abstract boolean processCommit(final GitCommitDetails changeset) throws DbException;

    public void complete() throws DbException
    {
        // Needed because a commit is normally finished only when the next C: line arrives, so
        // without this call the last commit is never processed.
        handleCommit();
    }

    private void handleCommit() throws DbException
    {
        synchronized (this)
        {
            if (commitDetails != null)
            {
                // commitDetails is cleared after processing, so a second call, such as complete()
                // after the final handleCommit, does nothing.
                processCommit(commitDetails);
                commitDetails = null;
            }
        }
    }
}
