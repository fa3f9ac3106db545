/*
 * Parses "git diff" style output line by line into GitDiffInfo objects, one per "diff --git"
 * header, using a small state machine. Each header line finishes the previous file by passing it
 * to the subclass's processDiffInfo. The following extended header lines set mode, copy or rename
 * flags, similarity and blob hashes. After that, "---"/"+++" and "@@" lines open hunks, whose
 * added and removed lines go to the optional DiffTextCache. complete() must be called after the
 * last line, or the final file is never handed on. setCommitDetails and setParentChangesetId set
 * the context used for diffs that follow.
 */
package com.atlassian.fisheye.git.client;

import com.atlassian.fisheye.dvcs.client.DvcsDiffParser;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.diff.UnifiedDiffSectionSpec;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class GitDiffParser extends DvcsDiffParser
{
    // the line contains two paths. The 'from' file name will have a leading a/ and trailing space
    // the 'to' file name will have a leading b/
    // Even worse is that we have to match when whole pathnames are quote marked.
    private static final Pattern DIFF_PATTERN = Pattern.compile("diff --git (\"|)a/([^\"]+)(\"|) (\"|)b/([^\"]+)(\"|)");
    private static final int DIFF_PATTERN_FROM_GROUP = 2;
    private static final int DIFF_PATTERN_TO_GROUP = 5;

    /**
     * Group 1 is the kind of mode line and group 2 the octal mode digits.
     */
    private static final Pattern FILE_MODE_PATTERN = Pattern.compile("(new file mode|new mode|old mode|deleted file mode) ([0-9]+)");
    private static final String COPY_FROM = "copy from";
    private static final String COPY_TO = "copy to";
    private static final String RENAME_FROM = "rename from";
    private static final String RENAME_TO = "rename to";
    private static final Pattern COPY_MOVE_PATTERN = Pattern.compile("(" + COPY_FROM + "|" + COPY_TO + "|" + RENAME_FROM + "|" + RENAME_TO + ") (.+)");
    private static final String SIMILARITY_INDEX = "similarity index";
    private static final String DISSIMILARITY_INDEX = "dissimilarity index";
    private static final Pattern SIMILARITY_PATTERN = Pattern.compile("(" + SIMILARITY_INDEX + "|" + DISSIMILARITY_INDEX + ") (.+)");
    /**
     * Example: "index 1a2b..3c4d 100644" gives hashes "1a2b" and "3c4d" and group 3 " 100644".
     * Without a mode, group 3 is empty.
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("index ([0-9a-fA-F]+)\\.\\.([0-9a-fA-F]+)(| [0-9]+)");


    /**
     * Example: "@@ -1,3 +1,4 @@ class Foo" puts "@@ -1,3 +1,4 @@" in group 1 and "class Foo" in
     * group 9. Because (.+) needs at least one character, a bare "@@ -1,3 +1,4 @@" does not match
     * and is left to UnifiedDiffSectionSpec.isValidSection instead.
     */
    private static final String COMBO_REGEX = "(@@ *-([0-9]*)(|,([0-9]*)) *(|\\+([0-9]*)(|,([0-9]*))) *@@)(.+)";
    private static final Pattern COMBO_SECTION_LINE = Pattern.compile(COMBO_REGEX);

    /**
     * The file being filled. It is null before the first header, after complete(), and after a
     * stop request.
     */
    private GitDiffInfo currentInfo;

    /**
     * May be null; every use below checks for null first.
     */
    public DiffTextCache diffTextCache;
    private GitCommitDetails commitDetails;
    private String parentChangesetId;
    private final boolean unescapePaths;

    private static final Pattern BINARY_PATCH_MATCHER = Pattern.compile("(GIT binary patch|Binary file .*)");

    /**
     * DIFF_SEARCH ignores lines until the next header, and is also used after a binary marker.
     * DIFF_HEADER reads extended header lines. DIFF_STARTED follows "---"/"+++" lines.
     * SEARCH_SECTION sits between hunks. IN_SECTION reads a hunk body.
     */
    private enum ParserState
    {
        DIFF_SEARCH,
        DIFF_HEADER,
        DIFF_STARTED,
        SEARCH_SECTION,
        IN_SECTION;
    }

    // set to the initial state at start and again whenever new commit details are set
    private ParserState state;

    /**
     * Header pattern and its from and to group numbers; the protected constructor lets a subclass
     * supply different ones.
     */
    private final Pattern diffPattern;
    private final int fromGroup;
    private final int toGroup;

    public GitDiffParser(RepositoryStatus status, Charset encoding, DiffTextCache diffTextCache)
    {
        this(status, encoding, diffTextCache, DIFF_PATTERN, DIFF_PATTERN_FROM_GROUP, DIFF_PATTERN_TO_GROUP, true);
    }

    public GitDiffParser(RepositoryStatus status, Charset encoding, DiffTextCache diffTextCache, boolean unescapePaths)
    {
        this(status, encoding, diffTextCache, DIFF_PATTERN, DIFF_PATTERN_FROM_GROUP, DIFF_PATTERN_TO_GROUP, unescapePaths);
    }

    protected GitDiffParser(RepositoryStatus status,
                            Charset encoding,
                            DiffTextCache diffTextCache,
                            Pattern diffPattern, int fromGroup, int toGroup, boolean unescapePaths)
    {
        super(status, encoding, true);
        this.diffTextCache = diffTextCache;
        this.diffPattern = diffPattern;
        this.fromGroup = fromGroup;
        this.toGroup = toGroup;
        this.unescapePaths = unescapePaths;
        state = ParserState.DIFF_SEARCH;
    }

    public void setCommitDetails(GitCommitDetails commitDetails)
    {
        this.commitDetails = commitDetails;
        // Resetting makes any lines before the next file header be ignored for the new commit.
        state = ParserState.DIFF_SEARCH;
    }

    public void processLine(int lineNum, String line) throws DbException
    {
        // On a stop request the process is cancelled and the current file is dropped without
        // reaching processDiffInfo. The RuntimeException then aborts the caller's line loop.
        if (!getStatus().isStopRequested())
        {
            Matcher diffMatcher = diffPattern.matcher(line);
            // The header is tested before the state, so a new "diff --git" line starts a new file
            // from any state. Hunk body lines always carry a '+', '-' or ' ' prefix and so cannot
            // match.
            if (diffMatcher.matches())
            {
                processDiffPattern(diffMatcher);
            }
            else
            {
                switch (state)
                {
                    case DIFF_SEARCH:
                        // doing nothing - searching
                        break;
                    case DIFF_HEADER:
                        // two types of header between diffs:
                        // a) regular, where we have no combo header

                        // --- a/b/cvsgit/git/GitAgentCommand.java 1970-01-01 06:00:00.000000000 +0600

                        // +++ b/b/cvsgit/git/GitAgentCommand.java 2006-10-11 19:09:13.000000000 +0600

                        // or

                        // b) combo header:

                        // --- a/.gitignore	(revision 48e17)
                        // +++ b/.gitignore	(revision 11cfd)
                        // @@ -1,3 +0,0 @@

                        processDiffStart(line);
                        // processDiffStart moves the state when it sees "---"/"+++", a hunk header
                        // or a binary marker; only a line it left unchanged is treated as an
                        // extended header line.
                        if (state == ParserState.DIFF_HEADER)
                        {
                            processDiffHeader(line);
                        }
                        break;
                    case DIFF_STARTED:
                        // look for next section
                        processDiffStart(line);
                        break;
                    case SEARCH_SECTION:
                        searchSection(line);
                        break;
                    case IN_SECTION:
                        processSection(line);
                        break;
                    default:
                        throw new DbException("Unhandled state: " + state);
                }
            }
        }
        else
        {
            cancelProcess();
            currentInfo = null;
            throw new RuntimeException("Repository is stopping");
        }
    }

    private void processDiffStart(String line)
    {
        if (line.startsWith("---"))
        {
            state = ParserState.DIFF_STARTED;
        }
        else if (line.startsWith("+++"))
        {
            state = ParserState.DIFF_STARTED;
        }
        else if (!line.matches(COMBO_REGEX) && !UnifiedDiffSectionSpec.isValidSection(line))
        {
            if (line.startsWith("Binary file") || line.startsWith("GIT binary patch"))
            {
                currentInfo.setBinary(true);
                // A binary file has no hunks, so parsing skips ahead to the next header.
                state = ParserState.DIFF_SEARCH;
            }
        }
        else
        {
            startSection(line);
        }
    }

    private void startSection(String line)
    {
        UnifiedDiffSectionSpec diffHunk = null;
        // For a combo line, only the "@@ ... @@" part is given to UnifiedDiffSectionSpec; the
        // trailing text is dropped.
        if (line.matches(COMBO_REGEX))
        {
            // use only the "@@ ... @@" part of the line
            Matcher sectionMatcher = COMBO_SECTION_LINE.matcher(line);
            if (sectionMatcher.matches())
            {
                diffHunk = new UnifiedDiffSectionSpec(sectionMatcher.group(1));
            }
        }
        else if (UnifiedDiffSectionSpec.isValidSection(line))
        {
            diffHunk = new UnifiedDiffSectionSpec(line);
        }
        // If neither form parses, no hunk is added and the state stays as it was.
        if (diffHunk != null)
        {
            Hunk hunk = new Hunk(diffHunk.getFrom(), diffHunk.getTo(), diffHunk.getFromCount(), diffHunk.getToCount());
            currentInfo.addHunk(hunk);
            state = ParserState.IN_SECTION;
        }
    }

    private void searchSection(String line)
    {
        // Non-header lines between hunks are skipped here without changing the state.
        if (line.matches(COMBO_REGEX) || UnifiedDiffSectionSpec.isValidSection(line))
        {
            startSection(line);
        }
        // else nothing, just keep searching
    }

    private void processDiffPattern(Matcher diffMatcher)
    {
        String p1 = diffMatcher.group(fromGroup);
        String p2 = diffMatcher.group(toGroup);
        // When enabled, both captured paths go through GitEscape.unescape before the GitDiffInfo
        // is created.
        if(this.unescapePaths)
        {
            p1 = GitEscape.unescape(p1);
            p2 = GitEscape.unescape(p2);
        }
        newDiffInfo(p1, p2);
        state = ParserState.DIFF_HEADER;
    }

    private void newDiffInfo(String fromPath, String toPath)
    {
        // The previous file is handed to processDiffInfo and its cache revision is closed first,
        // so each file's text lands in its own cache revision.
        if (currentInfo != null)
        {
            processDiffInfo(currentInfo);
            if (diffTextCache != null)
            {
                diffTextCache.finishFileRevision();
            }
        }
        currentInfo = new GitDiffInfo(fromPath, toPath);
        Logs.APP_LOG.debug("Processing diff from " + fromPath + " to " + toPath);
        // Takes the parent id current when the header is read, so setParentChangesetId affects
        // only files whose headers come after it.
        currentInfo.setParentChangesetId(parentChangesetId);
        if (diffTextCache != null)
        {
            diffTextCache.startFileRevision(false, currentInfo);
        }
    }

    private void processDiffHeader(String line)
    {
        Matcher matcher = FILE_MODE_PATTERN.matcher(line);

        if (matcher.matches())
        {
            String modeOperation = matcher.group(1);
            // Only new modes are recorded.
            if (modeOperation.equals("new mode") || modeOperation.equals("new file mode"))
            {
                currentInfo.setFileMode(matcher.group(2));
                // "old mode" and "deleted file mode" are ignored
            }
        }

        // Each later pattern is tried only if the previous one failed. Because matcher is
        // reassigned, each check tests the last pattern tried.
        if (!matcher.matches())
        {
            matcher = COPY_MOVE_PATTERN.matcher(line);
            if (matcher.matches())
            {
                String operator = matcher.group(1);
                String path = matcher.group(2);
                if (operator.equals(COPY_FROM))
                {
                    currentInfo.setCopyFromPath(path);
                }
                else if (operator.equals(RENAME_FROM))
                {
                    currentInfo.setRenameFromPath(path);
                }
            }
        }

        if (!matcher.matches())
        {
            matcher = SIMILARITY_PATTERN.matcher(line);
            if (matcher.matches())
            {
                // turn the similarity or dissimilarity percentage into a fraction
                double similarityValue = 0.0f;
                String similarityValueString = matcher.group(2).trim();
                if (similarityValueString.endsWith("%"))
                {
                    try
                    {
                        similarityValue = Double.parseDouble(StringUtils.stripEnd(similarityValueString, "%")) / 100.0;
                    }
                    catch (NumberFormatException e)
                    {
                        Logs.APP_LOG.warn("Unrecognized similarity value: " + similarityValueString);
                    }
                }
                String operator = matcher.group(1);
                if (operator.equals(DISSIMILARITY_INDEX))
                {
                    similarityValue = 1 - similarityValue;
                }
                currentInfo.setSimilarityValue(similarityValue);
            }
        }

        if (!matcher.matches())
        {
            matcher = INDEX_PATTERN.matcher(line);
            if (matcher.matches())
            {
                currentInfo.setFromContentHash(matcher.group(1));
                currentInfo.setToContentHash(matcher.group(2));
                // Group 3 is blank unless a mode follows the hashes; setFileMode trims its leading
                // space.
                if (matcher.group(3).trim().length() != 0)
                {
                    // the index line carries the file mode
                    currentInfo.setFileMode(matcher.group(3));
                }
            }
        }

        if (!matcher.matches())
        {
            matcher = diffPattern.matcher(line);
            if (matcher.matches())
            {
                processDiffPattern(matcher);
            }
        }

        if (!matcher.matches())
        {
            matcher = BINARY_PATCH_MATCHER.matcher(line);
            if (matcher.matches())
            {
                currentInfo.setBinary(true);
                // Binary content ends header parsing for this file; the next lines are ignored
                // until a new header.
                state = ParserState.DIFF_SEARCH;
            }
        }
        if (!matcher.matches())
        {
            // Unrecognised header lines are only logged at debug level and leave the state
            // unchanged.
            Logs.APP_LOG.debug("Unexpected line when processing diff header: " + line);
        }
    }

    /**
     * A '+' line goes to the cache as an added line and a '-' line as a removed line, each without
     * its prefix; context lines starting with a space are skipped. Any other line, such as a "\ No
     * newline at end of file" marker or the next "@@" header, ends the hunk and is rechecked as a
     * possible new hunk header.
     */
    private void processSection(final String line)
    {
        // added and removed lines go to the diff text cache
        if (line.startsWith("+"))
        {
            if (diffTextCache != null)
            {
                diffTextCache.addLine(line.substring(1));
            }
        }
        else if (line.startsWith("-"))
        {
            if (diffTextCache != null)
            {
                diffTextCache.removeLine(line.substring(1));
            }
        }
        else if (!line.startsWith(" "))
        {
            state = ParserState.SEARCH_SECTION;
            searchSection(line);
        }
    }

    /**
     * Flushes the last file the same way newDiffInfo flushes earlier ones, and nulls currentInfo
     * so a second call does nothing.
     */
    public void complete()
    {
        synchronized (this)
        {
            if (currentInfo != null)
            {
                processDiffInfo(currentInfo);
                if (diffTextCache != null)
                {
                    diffTextCache.finishFileRevision();
                }
                currentInfo = null;
            }
        }
    }

    protected GitCommitDetails getCommitDetails()
    {
        return commitDetails;
    }

    /**
     * Called once for each file: by newDiffInfo when the next header arrives, and by complete()
     * for the last file.
     */
    protected abstract void processDiffInfo(GitDiffInfo info);

    /**
     * Only GitDiffInfo objects created after this call get the new parent id.
     */
    public void setParentChangesetId(String parentChangesetId) {
        this.parentChangesetId = parentChangesetId;
    }
}
