package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.dvcs.client.DvcsChangeParser;
import com.atlassian.fisheye.git.client.GitDiffInfo;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.AllowRules;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.util.StringUtil;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Feeds hg change output line by line through the ParserState machine and hands each finished
 * HgCommitDetails to processCommit.
 */
public abstract class HgChangeParser extends DvcsChangeParser
{
    private static final String HASH_REGEX = "([0-9a-fA-F]{40})";
    private static final String COMMIT_REGEX = "C:" + HASH_REGEX;
    /**
     * Zero or more 40-hex hashes, each optionally followed by a space, so a bare "P:" also matches
     * with an empty group.
     */
    private static final String PARENTS_REGEX = "((" + HASH_REGEX + "( |))*)";
    private static final String FILE_PARENTS_REGEX = HASH_REGEX + " (.*)$";
    /**
     * Stripped from each diff line before the line is handed to HgDiffParser.
     */
    private static final String IN_GIT_DIFF_PREFIX = "FD:";

    private ParserState state = ParserState.COMMIT;
    private String previousLine = null;
    private HgCommitDetails commitDetails = new HgCommitDetails();
    private DiffTextCache diffTextCache;

    /**
     * An F: line during a diff marks the start of the next file block. FD: lines never match F:,
     * so diff content cannot trigger this.
     */
    private static final ParserState FIRST_LINE_OF_FILE_BLOCK = ParserState.FILES;
    private HgDiffParser hgDiffParser;
    private final AllowRules allowRules;

    public HgChangeParser(Charset encoding, RepositoryStatus status, DiffTextCache diffTextCache, AllowRules allowRules)
    {
        super(encoding, status, false);
        this.diffTextCache = diffTextCache;
        this.allowRules = allowRules;
    }

    /** This class represents the top level grammar used to parse {@link HgCommitDetails commit details}.
     * The idea is each instance represents a connected node in a finite state machine, used to parse the details
     * of a particular changeset. Each instance must know:
     * <ul>
     *      <li>The pattern it's trying to match. It must be able to return the results of this match to the
     *      {@link #processMatch(com.atlassian.fisheye.hg.client.HgCommitDetails, java.util.regex.Matcher)} method.
     *      This method must also extract/transform the relevant data for this match and apply it to the supplied
     *      {@link HgCommitDetails}</li>
     *      <li>The next node in the state machine - once the processMatch method has applied the latest line's data
     *      to the change set details, the machine needs to know where to proceed next.</li>
     *      <li>If the pattern is an optional one or not. If it's not, it MUST be matched before the state machine
     *      can advance to the next node.</li>
     * </ul>
     */
    private enum ParserState
    {
        /**
         * Parses a git diff line; the lines themselves are handed to HgDiffParser
         */
        IN_GIT_DIFF(Pattern.compile(IN_GIT_DIFF_PREFIX + "(.*)", Pattern.DOTALL)) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                // do nothing - we pass the subsequent lines to HgDiffParser
                // we get triggered into the subsequent FILES -> PARENT cycle by a new set of file lines
            }
        },
        /**
         * Captures parent overrides from file lines (they look like FP1:parentChangeset filePath
         */
        FP1(Pattern.compile("FP1:" + FILE_PARENTS_REGEX), IN_GIT_DIFF, true) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                processFileParentMatch(commitDetails, matcher);
            }
        },
        /**
         * Captures parent overrides from file lines (they look like FP0:parentChangeset filePath
         */
        FP0(Pattern.compile("FP0:" + FILE_PARENTS_REGEX), FP1, true) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                processFileParentMatch(commitDetails, matcher);
            }
        },
        /**
         * Captures whether a file is 'binary' or not. This is used to determine whether the file can/should have
         * a diff generated for it.
         */
        FB(Pattern.compile("FB:(.*)", Pattern.DOTALL), FP0, true) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setBinary(Boolean.parseBoolean(matcher.group(1)));
            }
        },
        /**
         * This pattern is matched and discarded, its sole purpose is to read past the FF line.
         */
        FF(Pattern.compile("FF:(.*)", Pattern.DOTALL), FB, true)
        {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                // do nothing
            }
        },
        /**
         * Captures the file size
         */
        FS(Pattern.compile("FS:(.*)", Pattern.DOTALL), FF, true)
        {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setFileSize(Long.parseLong(matcher.group(1)));
            }
        },
        /**
         * This may be used to detect merge replacements
         */
        FE(Pattern.compile("FE:(.*)", Pattern.DOTALL), FS, true)
        {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setMergeReplaceCommit(matcher.group(1));
            }
        },
        /**
         * This is the name of the parent the file revision refers to when this is committed in a merge
         */
        FM(Pattern.compile("FM:(.*)", Pattern.DOTALL), FE, true)
        {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setMergeParent(matcher.group(1));
            }
        },
        /**
         * FT is not optional: a file block whose line fails FT: after an absent FR: line throws.
         */
        FT(Pattern.compile("FT:(.*)", Pattern.DOTALL), FM)
        {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setFileType(matcher.group(1));
            }
        },
        /**
         * This is the file revision a merge file revision is either the same as, or marked as replacing 
         */
        FR(Pattern.compile("FR:(.*)", Pattern.DOTALL), FT, true)
        {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setMergedFileRevision(matcher.group(1));
            }
        },
        /**
         * Captures files from lines that look like "F:filepath"
         */
        FILES(Pattern.compile("F:(.*)", Pattern.DOTALL), FR) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.addPath(matcher.group(1));
            }
        },
        PARENTS(Pattern.compile("P:" + PARENTS_REGEX), FILES) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                String parents = matcher.group(1);
                if (!StringUtil.nullOrEmpty(parents))
                {
                    // Hashes are separated by single spaces, matching PARENTS_REGEX.
                    commitDetails.setParents(parents.split(" "));
                }
            }
        },
        /**
         * Captures multi-line descriptions
         */
        IN_DESC(Pattern.compile("M:(.*)", Pattern.DOTALL)) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.addDescriptionLine(matcher.group(1));
            }
        },
        /**
         * Captures first line description
         */
        DESC(Pattern.compile("M:(.*)", Pattern.DOTALL), IN_DESC) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setDescription(matcher.group(1));
            }
        },
        /**
         * Captures tags
         */
        TAGS(Pattern.compile("T:(.*)", Pattern.DOTALL), DESC) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setTags(matcher.group(1));
            }
        },
        /**
         * Captures date
         */
        DATE(Pattern.compile("D:([0-9]*)(\\.[0-9]*(-[0-9]*|))?"), TAGS) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                // Only the whole seconds are kept; the fraction and the offset are dropped. For
                // example, "D:1300000000.0-3600" gives 1300000000000 ms.
                commitDetails.setDate(Long.parseLong(matcher.group(1)) * 1000);
            }
        },
        /**
         * Captures author
         */
        AUTHOR(Pattern.compile("A:(.*)", Pattern.DOTALL), DATE) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setAuthor(matcher.group(1));
            }
        },
        /**
         * Captures branches
         */
        BRANCHES(Pattern.compile("B:(.*)", Pattern.DOTALL), AUTHOR) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setBranch(matcher.group(1));
            }
        },
        /**
         * Captures revision number
         */
        REV(Pattern.compile("R:(-?[0-9]*)", Pattern.DOTALL), BRANCHES) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setRev(Integer.parseInt(matcher.group(1)));
            }
        },
        /**
         * Captures commit hash
         */
        COMMIT(Pattern.compile(COMMIT_REGEX), REV) {
            @Override
            void processMatch(final HgCommitDetails commitDetails, final Matcher matcher)
            {
                commitDetails.setCommitHash(matcher.group(1));
            }
        };

        private final Pattern pattern;
        private final ParserState nextState;
        private final boolean isOptional;

        /**
         * With no next state, a state loops to itself. IN_GIT_DIFF and IN_DESC work this way and
         * are left only through the checks in processLine.
         */
        ParserState(final Pattern pattern)
        {
            this(pattern, null);
        }

        ParserState(final Pattern pattern, final ParserState rev)
        {
            this(pattern, rev, false);
        }

        /**
         * nextState must already exist when a constant is built, because Java forbids forward
         * references among enum constants. That is why the constants are declared from the last
         * state to the first.
         */
        ParserState(final Pattern pattern, final ParserState rev, final boolean isOptional)
        {
            this.pattern = pattern;
            if(rev == null)
            {
                this.nextState = this;
            }
            else
            {
                this.nextState = rev;
            }
            this.isOptional = isOptional;
        }

        /**
         * Applies the changes in the matcher to the current node state.
         *
         * @param commitDetails the current commit details object
         * @param matcher the matcher associated with this node state (usually by calling {@link Matcher#matches()} upon
         *                {@link #pattern}). The groups used in the matcher and their locations are dependent on the
         *                target pattern - refer to
         *                {@link Pattern#compile(java.lang.String, int) the pattern's} values
         */
        abstract void processMatch(HgCommitDetails commitDetails, final Matcher matcher);

        void processFileParentMatch(final HgCommitDetails commitDetails, final Matcher matcher)
        {
            final String parentHash = matcher.group(1);
            final String parentPath = matcher.group(2);

            // A file parent is added only when both the hash and the path are present.
            if (!StringUtil.nullOrEmpty(parentHash) && !StringUtil.nullOrEmpty(parentPath))
            {
                // FileParent takes the path first, the reverse of the line's hash-then-path order.
                final HgDiffInfo.FileParent parent = new HgDiffInfo.FileParent(parentPath, parentHash);
                commitDetails.addFileParent(parent);
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + "(r:\"" + pattern.pattern() + "\";next:" + nextState.name();
        }
    }

    /**
     * Parses one line of hg change output. Each changeset is a sequence of prefixed lines, in this order:
     * C: (commit hash), R: (revision number), B: (branch), A: (author), D: (date), T: (tags), M: (description,
     * possibly over several lines) and P: (parent hashes). Then, for each file, a block of F:, FR:, FT:, FM:, FE:,
     * FS:, FF:, FB:, FP0: and FP1: lines (the optional ones may be missing) followed by FD: lines holding the git
     * style diff.
     *
     * A P: line ends the description, an F: line ends a diff, and a C: line always starts a new changeset.
     */
    @Override
    protected void processLine(final int lineNum, final String line) throws DbException
    {
        // A stop request kills the hg process and aborts parsing by throwing.
        if (getStatus().isStopRequested())
        {
            cancelProcess();
            throw new RuntimeException("Repository is stopping");
        }
        if (Logs.APP_LOG.isTraceEnabled())
        {
            Logs.APP_LOG.trace(line);
        }

        // a parents line ends a (possibly multi-line) description
        if (state == ParserState.DESC || state == ParserState.IN_DESC)
        {
            // Needed because IN_DESC only accepts M: lines and is not optional, so without this
            // switch a P: line would throw. The switch also covers state DESC, which lets a
            // changeset have no M: line at all.
            if (line.matches(ParserState.PARENTS.pattern.pattern()))
            {
                state = ParserState.PARENTS;
            }
        }
        // the first line of a new file block ends the current diff
        if(line.matches(FIRST_LINE_OF_FILE_BLOCK.pattern.pattern()) && state == ParserState.IN_GIT_DIFF)
        {
            if(state == ParserState.IN_GIT_DIFF && hgDiffParser != null)
            {
                hgDiffParser.complete();
                hgDiffParser = null;
            }
            state = FIRST_LINE_OF_FILE_BLOCK;
        }

        // non recursive, just in case
        if(line.matches(COMMIT_REGEX) && state != ParserState.COMMIT)
        {
            Logs.APP_LOG.error("Missed commit statement " + line + " while in state " + state );
            handleCommit();
        }

        if(state == ParserState.IN_GIT_DIFF)
        {
            if(hgDiffParser == null)
            {
                // Created on the first FD: line of each file. Paths that allowRules ignores get no
                // DiffTextCache.
                hgDiffParser = new HgDiffParser(getStatus(), getEncodingCharset(), allowRules.isIgnored(new Path(commitDetails.getCurrentPath())) ? null : diffTextCache) {
                    @Override
                    protected void processDiffInfo(final GitDiffInfo diffInfo)
                    {
                        commitDetails.addGitDiffInfo(diffInfo);
                    }
                };
            }
            // Only the text after the FD: prefix goes to the diff parser.
            hgDiffParser.processLine(lineNum, line.substring(IN_GIT_DIFF_PREFIX.length()));
        }
        else
        {
            Matcher matcher = state.pattern.matcher(line);
            if (!matcher.matches())
            {
                // A failed optional state passes the same line on to its next state. For example,
                // an FD: line right after FB: falls through FP0 and FP1 into IN_GIT_DIFF. The
                // recursion depth is bounded by the length of the optional chain.
                if (state.isOptional)
                {
                    state = state.nextState;
                    processLine(lineNum, line);
                    return;
                }
	            else
                {
                    throw new RuntimeException("Match failed: string [" + line + "], pattern [" + state.pattern + "]");
                }

            }

            state.processMatch(commitDetails, matcher);
            // A state that matched always advances, even to itself for the looping states.
            state = state.nextState;
        }

        if (Logs.APP_LOG.isTraceEnabled())
        {
            Logs.APP_LOG.trace("final state: " +  state);
        }
    }

    /**
     * The open diff is completed before processCommit, so the last file's diff is part of the
     * commit. Only commits whose rev is not -1 are passed on, and the parser is reset in both
     * cases.
     */
    private void handleCommit() throws DbException
    {
        if(hgDiffParser != null) {
            hgDiffParser.complete();
            hgDiffParser = null;
        }
        if(commitDetails != null && commitDetails.getRev() != -1)
        {
            processCommit(commitDetails);
        }
        resetParser();
    }

    public void resetParser()
    {
        state = ParserState.COMMIT;
        commitDetails = new HgCommitDetails();
    }


    protected abstract boolean processCommit(HgCommitDetails commitDetails) throws DbException;

    @Override
    protected void processInputEnd(final int lineCount) throws DbException
    {
        // End of input flushes the last changeset, which no following C: line closes.
        handleCommit();
    }

    @Override
    protected void processEndByException(int lineCount) throws DbException
    {
        // After an exception, the pending commit is flushed only if the failure came during a
        // diff. Otherwise it is dropped.
        if(state == ParserState.IN_GIT_DIFF)
        {
            handleCommit();
        }
    }
}
