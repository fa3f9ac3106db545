/*
 * Parses line-oriented Mercurial log output into HgCommitDetails, one commit at a time, and hands
 * each finished commit to processCommit. Each line starts with a tag, and the ParserState enum
 * holds, for each tag, its regex, a handler that copies the captured text into the shared
 * commitDetails, and the state to move to after a match. processLine walks these states in order,
 * skipping optional states whose pattern does not match, and passes FD: lines to a per-file
 * HgDiffParser. A commit ends when a new C: line arrives, when input ends, or when an exception
 * stops parsing during a diff. handleCommit then completes the diff parser, emits the commit and
 * resets to COMMIT.
 */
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HgChangeParser extends DvcsChangeParser
{
	/**
	 * matches a 40 char SHA1 hash
	 */
	private static final String HASH_REGEX = "([0-9a-fA-F]{40})";

	/**
	 * Also used on its own in processLine to detect the start of the next commit in any state.
	 */
	private static final String COMMIT_REGEX = "C:" + HASH_REGEX;

	/**
	 * Zero or more hashes, each followed by a space or by nothing, so a bare "P:" matches with an
	 * empty group, and "P:h1 h2" captures both hashes for PARENTS to split.
	 */
	private static final String PARENTS_REGEX = "((" + HASH_REGEX + "( |))*)";
	
	/** Match a HASH_REGEX, followed by a space, followed by the remainder of the file path */
	private static final String FILE_PARENTS_REGEX = HASH_REGEX + " (.*)$";
	
	public HgChangeParser(String encoding, RepositoryStatus repositoryStatus,
    		DiffTextCache diffTextCache, AllowRules allowRules)
    {
        super(encoding, repositoryStatus, false);
        this.diffTextCache = diffTextCache;
        this.allowRules = allowRules;
    }


	/**
	 * Current position in the state machine; it persists between processLine calls and returns to
	 * COMMIT in resetParser.
	 */
	private ParserState state = ParserState.COMMIT;

	private String previousLine = null;

	/**
	 * The prefix is stripped from each diff line before it reaches the HgDiffParser.
	 */
	private static final String IN_GIT_DIFF_PREFIX = "FD:";

	/*
	 * The parser runs a state machine, in which each state knows how to parse part of the change set description,
	 * and regexp to match it with, plus it knows which is the next state in the state machine.
	 */
	private enum ParserState
	{

		/**
		 * With no successor the constructor makes this state loop to itself; its processMatch is
		 * never reached because processLine sends lines in this state to the diff parser, and it
		 * is left only through an F: or C: line.
		 */
		IN_GIT_DIFF(Pattern.compile(IN_GIT_DIFF_PREFIX+"(.*)", Pattern.DOTALL))
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				// do nothing
			}
		},
		/**
		 * FP0 and FP1 carry the file parent for the first and second commit parent; both are
		 * optional, so either may be absent.
		 */
		FP1(Pattern.compile("FP1:" + FILE_PARENTS_REGEX), IN_GIT_DIFF, true)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				processFileParentMatch(commitDetails, matcher);
			}
		},
		FP0(Pattern.compile("FP0:" + FILE_PARENTS_REGEX), FP1, true)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				processFileParentMatch(commitDetails, matcher);
			}
		},
		/**
		 * Boolean.parseBoolean yields false for anything other than "true" in any letter case.
		 */
		FB(Pattern.compile("FB:(.*)", Pattern.DOTALL), FP0, true)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setBinary(Boolean.parseBoolean(matcher.group(1)));
			}
		},
		FF(Pattern.compile("FF:(.*)", Pattern.DOTALL), FB, true)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				// do nothing
			}
		},
		FS(Pattern.compile("FS:(.*)", Pattern.DOTALL), FF, true)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				// A non-numeric or empty size makes Integer.parseInt throw NumberFormatException,
				// which escapes processLine.
				commitDetails.setFileSize(Integer.parseInt(matcher.group(1)));
			}
		},
		FE(Pattern.compile("FE:(.*)", Pattern.DOTALL), FS, true)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setMergeReplaceCommit(matcher.group(1));
			}
		},
		FM(Pattern.compile("FM:(.*)", Pattern.DOTALL), FE, true)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setMergeParent(matcher.group(1));
			}
		},
		/**
		 * Mandatory: after an F: line and an optional FR: line, an FT: line must follow or the
		 * match fails.
		 */
		FT(Pattern.compile("FT:(.*)", Pattern.DOTALL), FM)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setFileType(matcher.group(1));
			}
		},
		FR(Pattern.compile("FR:(.*)", Pattern.DOTALL), FT, true)
		{
			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setMergedFileRevision(matcher.group(1));
			}
		},
		/**
		 * Each F: line opens a new HgDiffInfo through addPath, and every later file-level tag
		 * writes into that entry.
		 */
		FILES(Pattern.compile("F:(.*)", Pattern.DOTALL), FR)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.addPath(matcher.group(1));
			}

		},
		PARENTS(Pattern.compile("P:" + PARENTS_REGEX), FILES)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				String parents = matcher.group(1);
				if (!StringUtil.nullOrEmpty(parents))
					commitDetails.setParents(parents.split(" "));
			}

		},
		/**
		 * Self-looping: every further M: line is appended to the description with a newline, until
		 * processLine switches to PARENTS.
		 */
		IN_DESC(Pattern.compile("M:(.*)", Pattern.DOTALL))
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.addDescriptionLine(matcher.group(1));
			}
		},
		DESC(Pattern.compile("M:(.*)", Pattern.DOTALL), IN_DESC)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setDescription(matcher.group(1));
			}
		},

		TAGS(Pattern.compile("T:(.*)", Pattern.DOTALL), DESC)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setTags(matcher.group(1));
			}
		},
		/**
		 * Keeps only the whole seconds before the dot and drops the fraction and the optional
		 * negative offset; for example "D:12.5-60" sets 12000 ms.
		 */
		DATE(Pattern.compile("D:([0-9]*)\\.[0-9]*(-[0-9]*|)"), TAGS)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setDate(1000 * Long.parseLong(matcher.group(1)));
			}
		},

		AUTHOR(Pattern.compile("A:(.*)", Pattern.DOTALL), DATE)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setAuthor(matcher.group(1));
			}
		},

		BRANCHES(Pattern.compile("B:(.*)", Pattern.DOTALL), AUTHOR)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setBranch(matcher.group(1));
			}
		},
		/**
		 * "R:" with no digits matches the pattern, but Integer.parseInt then throws on the empty
		 * group.
		 */
		REV(Pattern.compile("R:([0-9]*)", Pattern.DOTALL), BRANCHES)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setRev(Integer.parseInt(matcher.group(1)));
			}
		},
		COMMIT(Pattern.compile(COMMIT_REGEX), REV)
		{

			@Override
			void processMatch(HgCommitDetails commitDetails, Matcher matcher)
			{
				commitDetails.setCommitHash(matcher.group(1));
			}
		};

		private final Pattern pattern;

		private final ParserState nextState;

		/**
		 * When true, a line that does not match is retried against nextState instead of raising an
		 * error.
		 */
		private final boolean isOptional;


		ParserState(Pattern pattern)
		{
			this(pattern, null);
		}


		ParserState(Pattern pattern, ParserState successState)
		{
			this(pattern, successState, false);
		}


		/**
		 * A null successor makes the state point at itself, which is how IN_DESC and IN_GIT_DIFF
		 * repeat.
		 */
		ParserState(Pattern pattern, ParserState successState, boolean isOptional)
		{
			this.pattern = pattern;
			if (successState == null)
				nextState = this;
			else
				nextState = successState;
			this.isOptional = isOptional;
		}

		/**
		 * Set data into given commit details
		 * @param commitDetails
		 * @param matcher
		 */
		abstract void processMatch(HgCommitDetails commitDetails, Matcher matcher);


		/**
		 * Shared by FP0 and FP1; a line whose path part is empty, such as "FP0:<hash> ", is
		 * matched but adds no parent.
		 */
		void processFileParentMatch(HgCommitDetails commitDetails, Matcher matcher)
		{
			String parentHash = matcher.group(1);
			String parentPath = matcher.group(2);
			if (!StringUtil.nullOrEmpty(parentHash) && !StringUtil.nullOrEmpty(parentPath))
			{
				HgDiffInfo.FileParent parent = new HgDiffInfo.FileParent(parentPath, parentHash);
				commitDetails.addFileParent(parent);
			}
		}


		@Override
		public String toString()
		{
			// Shown in the debug log of the initial and final state.
			return super.toString() + "(r:\"" + pattern.pattern() + "\";next:" + nextState.name();
		}
	}

	/**
	 * Filled in place by the state handlers and the diff callback, then replaced with a fresh
	 * instance by resetParser.
	 */
	private HgCommitDetails commitDetails = new HgCommitDetails();

	private DiffTextCache diffTextCache;

	/**
	 * Non-null only while a file's diff is being read; it is created on the first FD: line and
	 * cleared when the diff is completed.
	 */
	private HgDiffParser hgDiffParser;

	private static final ParserState FIRST_LINE_OF_FILE_BLOCK = ParserState.FILES;

	private final AllowRules allowRules;

    /**
     * Does not touch hgDiffParser; handleCommit completes and clears it before calling this.
     */
    public void resetParser()
	{
        state = ParserState.COMMIT;
        commitDetails = new HgCommitDetails();
    } 

	protected void processLine(int lineNum, String line) throws DbException
	{
		// Checked on every line, including each recursive retry, so a stop request ends parsing
		// within one line.
		if (getStatus().isStopRequested())
		{
			cancelProcess();
			throw new RuntimeException("Repository is stopping");
		}

		if (Logs.DEBUG_LOG.isDebugEnabled())
		{
			Logs.DEBUG_LOG.debug("\t\t>\t" + line);
			Logs.DEBUG_LOG.debug("initial state: " + state);
		}
		
		// HACK: while reading the description, a line that looks like the parents line ends the description
		if((state == ParserState.DESC || state == ParserState.IN_DESC)
		&& line.matches(ParserState.PARENTS.pattern.pattern()))
		{
			// Without this the non-optional IN_DESC state would fail on the P: line; description
			// lines always carry the M: prefix, so only a real parents line can trigger the
			// switch.
			state = ParserState.PARENTS;
		}

		// HACK: a new file block starting while in a diff finishes the current diff,
		// and the line is then parsed as the first line of the file block
		if (line.matches(FIRST_LINE_OF_FILE_BLOCK.pattern.pattern()) && state == ParserState.IN_GIT_DIFF)
		{
			if (state == ParserState.IN_GIT_DIFF && hgDiffParser != null)
			{
				hgDiffParser.complete();
				hgDiffParser = null;
			}
			// Because the state is no longer IN_GIT_DIFF, the line falls through to the pattern
			// match below and opens the next file.
			state = FIRST_LINE_OF_FILE_BLOCK;
		}
		
		// A commit line seen in any other state flushes the commit gathered so far and starts a
		// new one instead of failing the match below.
		if (line.matches(COMMIT_REGEX) && state != ParserState.COMMIT)
		{
			Logs.APP_LOG.error("Missed commit statement " + line + " while in state " + state);
			// handleCommit leaves the state at COMMIT, so this same line is then matched as the
			// first line of the new commit.
			handleCommit();
		}

		if (state == ParserState.IN_GIT_DIFF)
		{
			// create the diff parser for the current file; ignored paths get no diff text cache
			if (hgDiffParser == null)
			{
				// getCurrentPath needs an earlier F: line in this commit; the anonymous callback
				// stores each parsed diff on the current file entry.
				hgDiffParser = new HgDiffParser(this.getStatus(), this.getEncoding(),
					allowRules.isIgnored(new Path(commitDetails.getCurrentPath()))?null:diffTextCache)
				{
					@Override
					protected void processDiffInfo(GitDiffInfo diffInfo)
					{
						commitDetails.addGitDiffInfo(diffInfo);
					}
				};
			}
			hgDiffParser.processLine(lineNum, line.substring(IN_GIT_DIFF_PREFIX.length()));
		}
		else
		{

			Matcher matcher = state.pattern.matcher(line);
			if (!matcher.matches())
			{

				// Example: after an FT: line the state is FM, and an FD: line fails FM, FE, FS,
				// FF, FB, FP0 and FP1 in turn, recursing seven times before reaching IN_GIT_DIFF;
				// an F: line with no diff takes the same path and the file-block check then moves
				// it to FILES.
				if (state.isOptional)
				{
					state = state.nextState;
					processLine(lineNum, line); // retry the line with the next state
					// Returning here keeps the final-state debug log from running again after the
					// recursive call has finished.
					return;

				}
				else
					throw new RuntimeException("Match failed: string [" + line + "], pattern [" + state.pattern + "]");
			}
			else
			{
				state.processMatch(commitDetails, matcher);
				state = state.nextState;
			}
		}

		if (Logs.DEBUG_LOG.isDebugEnabled())
		{
			Logs.DEBUG_LOG.debug("final state: " + state);
		}
	}

	@Override
	protected void processInputEnd(int lineNum) throws DbException
	{
		// commitDetails is never null, so even empty input calls processCommit once with an empty
		// HgCommitDetails.
		handleCommit();
	}

	@Override
	protected void processEndByException(int errorLineNum) throws DbException
	{
		// Only a commit cut off inside a diff is emitted; a commit cut off in any other state is
		// dropped.
		if (state == ParserState.IN_GIT_DIFF)
			handleCommit();
	}

	private void handleCommit() throws DbException
	{
		if (hgDiffParser != null)
		{
			hgDiffParser.complete();
			hgDiffParser = null;
		}

		if (commitDetails != null)
		{
			processCommit(commitDetails);
		}

		resetParser();
	}

    
	/**
	 * handleCommit ignores the returned value.
	 */
	protected abstract boolean processCommit(HgCommitDetails commitDetails) throws DbException;
}
