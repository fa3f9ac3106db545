/*
 * Parses the text output of a Perforce describe command one line at a time and writes the results
 * into changelists supplied by the caller. A header line selects the changelist, and section
 * headings move a state machine between the affected-files, moved-files, differences and jobs
 * sections. Within the differences, each file header selects the current P4ChangePath. The
 * following lines are read according to the chosen describe type: unified hunks, summary counts or
 * RCS edit commands. They feed hunks and add/remove counts into that path and line text into the
 * diff text cache. setState closes any open hunk section or RCS file revision before switching,
 * and complete must be called after the last line.
 */
package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.util.diff.HunkFactory;
import com.evbevex.fisheye.util.diff.UnifiedDiffSectionSpec;

import java.text.ParsePosition;
import java.util.List;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class manages the line by line description of a p4 changesList operation.
 * The produced results are stored in the changesList state passed to the constructor.
 */
public class DescribeProcessor extends P4OutputLineProcessor {
    /**
     * CHANGE follows a change header, AFFECTED, MOVED, DIFFS and FIXES mark section lists,
     * FILEDIFF follows a "====" file header, SECTION is inside a unified hunk, and RCS_OUTPUT is
     * inside RCS edit commands.
     */
    public enum DiffState {
        NONE, CHANGE, AFFECTED, DIFFS, FILEDIFF, SECTION, RCS_OUTPUT, MOVED, FIXES
    }

    private static final Pattern SUMMARY_ADD = Pattern.compile("add (\\d+) chunks (\\d+) lines");
    private static final Pattern SUMMARY_DELETED = Pattern.compile("deleted (\\d+) chunks (\\d+) lines");
    private static final Pattern SUMMARY_CHANGED = Pattern.compile("changed (\\d+) chunks (\\d+) / (\\d+) lines");
    /**
     * Group 1 captures any text before "Change N by" on the same line, so a header stuck to the
     * end of earlier output is still split off.
     */
    private static final Pattern CHANGE_HEADER = Pattern.compile("(.*)(Change [0-9]* by .* on .*$)");
    /**
     * "aN M" adds M lines after old line N; "dN M" deletes M lines starting at old line N.
     */
    private static final Pattern RCS_ADD = Pattern.compile("a([0-9]+) ([0-9]+)");
    private static final Pattern RCS_DELETE = Pattern.compile("d([0-9]+) ([0-9]+)");

    private final DescribeType describeType;

    /**
     * Number of text lines still owed to the last RCS add command.
     */
    private int rcsAddCount;
    /**
     * Net lines added minus lines deleted so far in the current file, used to shift old line
     * numbers into new ones.
     */
    private int rcsCurrentOffset;
    private P4ChangeList currentChangeList;
    private P4ChangePath currentPath;
    private DiffState state;
    /**
     * Keyed by changelist id; every changelist whose header appears must already be present, or
     * currentChangeList becomes null and later lines fail.
     */
    private final SortedMap<Long, P4ChangeList> changeLists;
    private final P4RepositoryInfo repoInfo;
    private HunkFactory hunkFactory;
    private final DiffTextCache diffTextCache;
    private boolean diffAdding;
    private boolean diffRemoving;

    public enum DescribeType {
        RCS, SUMMARY, UNIFIED
    }


    public DescribeProcessor(P4RepositoryInfo repoInfo, SortedMap<Long, P4ChangeList> changeLists, DescribeType describeType, DiffTextCache diffTextCache) {
        this.repoInfo = repoInfo;
        this.changeLists = changeLists;
        this.diffTextCache = diffTextCache;
        currentChangeList = null;
        currentPath = null;
        state = DiffState.NONE;
        this.describeType = describeType;
        createHunkFactory();
    }

    private void createHunkFactory() {
        // Finished hunks go to whichever path is current and are dropped before any file header
        // has been seen.
        hunkFactory = new HunkFactory() {
            public void addHunk(Hunk hunk) {
                if (currentPath != null) {
                    currentPath.addHunk(hunk);
                }
            }
        };
    }


    private P4FileSpec processDiffSpec(String line) {
        // For "==== //depot/a.c#3 (text) ====" the substring from index 5 is "//depot/a.c#3
        // (text)"; a line without a trailing " ====" yields null.
        int ix = line.lastIndexOf(" ====");
        P4FileSpec file = null;
        if (ix != -1) {
            String diffSpec = line.substring(5, ix);
            file = P4FileSpec.match(diffSpec, new ParsePosition(0));
        }
        return file;
    }

    public void processLine(String line, int lineNo) {
        boolean handled = false;
        // Headers are not looked for in CHANGE or AFFECTED, so description text or file lines that
        // happen to match the pattern are not taken as a new change.
        if (state != DiffState.CHANGE && state != DiffState.AFFECTED) {

            Matcher changeMatcher = CHANGE_HEADER.matcher(line);
            if (changeMatcher.matches()) {
                String tail = changeMatcher.group(1);
                // The leading text is processed under the old state first, so it still belongs to
                // the previous change.
                if (tail != null && tail.trim().length() != 0) {
                    processChangeLine(tail);
                }

                String change = changeMatcher.group(2);
                List<String> tokens = P4CliUtils.getLineElements(change);

                // The second element of the header is taken as the change number, as in 123 for
                // "Change 123 by ...".
                long changeListId = Long.parseLong(tokens.get(1));
                currentChangeList = changeLists.get(changeListId);
                setState(DiffState.CHANGE);
                handled = true;
            }
        }
        if (!handled) {
            processChangeLine(line);
        }
    }

    public void processChangeLine(String line) {
       // Section headings are checked before anything else, so they switch state from any state;
       // setState closes whatever was open.
       if (line.startsWith("Differences ...")) {
            setState(DiffState.DIFFS);
        } else if (line.startsWith("Moved files ...")) {
            setState(DiffState.MOVED);
        } else if (line.startsWith("Affected files ...")) {
            setState(DiffState.AFFECTED);
        } else if (isFileDiffState() && line.startsWith("====")) {
            processFileSpecLine(line);
        } else if (line.startsWith("Jobs fixed ...")) {
                setState(DiffState.FIXES);
        } else {
            switch (state) {
                case AFFECTED:
                    if (line.trim().length() != 0) {
                        // Parsing starts at index 4, past the four-character prefix of each listed
                        // file.
                        ParsePosition pos = new ParsePosition(4);
                        P4FileSpec spec = P4FileSpec.match(line, pos);
                        // Files outside the repository are skipped, and an already recorded path
                        // is reused, so a repeated file updates its action instead of adding a
                        // duplicate.
                        if (repoInfo.isPathInRepo(spec.getPath(), currentChangeList.getId())) {
                            P4ChangePath path = currentChangeList.getChangePath(spec.getPath());
                            if (path == null) {
                                path = new P4ChangePath(spec);
                                currentChangeList.addChangePath(path);
                            }
                            // The action is the trimmed text after the file spec and its following
                            // character.
                            path.setAction(line.substring(pos.getIndex() + 1).trim());
                        }
                    }
                    break;

                case MOVED:
                    if (line.trim().length() != 0) {
                        ParsePosition pos = new ParsePosition(4);
                        P4FileSpec spec = P4FileSpec.match(line, pos);

                        String rest = line.substring(pos.getIndex() + 1);
                        if (rest.startsWith("moved from")) {
                            // Adding 12 moves from the end of the spec past one space, the ten
                            // characters of "moved from" and one more space, to the source spec.
                            pos.setIndex(pos.getIndex() + 12);
                            P4FileSpec src = P4FileSpec.match(line, pos);
                             P4ChangePath path = currentChangeList.getChangePath(spec.getPath());
                            // Source info is set only for paths already recorded in the
                            // affected-files section.
                            if (path != null) {
                                path.setSourceInfo("moved", src);
                            }
                        }
                    }
                    break;

                case FILEDIFF:
                    switch (describeType) {
                        case UNIFIED:
                            // The first line after a file header opens the first unified section.
                            hunkFactory.startSection(new UnifiedDiffSectionSpec(line));
                            setState(DiffState.SECTION);
                            break;

                        case SUMMARY:
                            // "add" and "deleted" use group 2 as their line count. For "changed 1
                            // chunks 3 / 5 lines", group 2 (3) counts as removed and group 3 (5)
                            // as added.
                            boolean handled = false;
                            Matcher matcher = SUMMARY_ADD.matcher(line);
                            if (matcher.find()) {
                                handled = true;
                                int added = Integer.parseInt(matcher.group(2));
                                currentPath.incAdded(added);
                            }

                            if (!handled) {
                                matcher = SUMMARY_DELETED.matcher(line);
                                if (matcher.find()) {
                                    handled = true;
                                    int deleted = Integer.parseInt(matcher.group(2));
                                    currentPath.incRemoved(deleted);
                                }
                            }

                            if (!handled) {
                                matcher = SUMMARY_CHANGED.matcher(line);
                                if (matcher.find()) {
                                    int deleted = Integer.parseInt(matcher.group(2));
                                    int added = Integer.parseInt(matcher.group(3));
                                    currentPath.incAdded(added);
                                    currentPath.incRemoved(deleted);
                                }
                            }

                            break;

                        case RCS:
                            // The first line after the file header is already an RCS command, so
                            // the counters are reset for this file and the line is parsed straight
                            // away.
                            setState(DiffState.RCS_OUTPUT);
                            resetRCS();
                            processRCSOutput(line);
                            break;
                    }

                    break;

                case SECTION:
                    // A new section header closes the open hunk before the next one starts. Lines
                    // starting "+", "-" or a space are added, removed or context lines; any other
                    // line is ignored.
                    if (UnifiedDiffSectionSpec.isValidSection(line)) {
                        hunkFactory.endSection();
                        hunkFactory.startSection(new UnifiedDiffSectionSpec(line));
                    } else {
                        if (line.startsWith("+")) {
                            hunkFactory.addLine();
                            currentPath.incAdded(1);
                            diffTextCache.addLine(line.substring(1));
                        } else if (line.startsWith("-")) {
                            hunkFactory.removeLine();
                            currentPath.incRemoved(1);
                            diffTextCache.removeLine(line.substring(1));
                        } else if (line.startsWith(" ")) {
                            hunkFactory.contextLine();
                        }
                    }
                    break;

                case RCS_OUTPUT:
                    processRCSOutput(line);
                    break;
            }
        }
    }

    private P4FileSpec processFileSpecLine(String line) {
        // Closes the previous file's text before a new file header is handled, even when the
        // header cannot be parsed.
        diffTextCache.finishFileRevision();
        P4FileSpec spec = processDiffSpec(line);
        if (spec != null) {
            P4ChangePath path;
            if (repoInfo.isPathInRepo(spec.getPath(), currentChangeList.getId())) {
                        
                path = currentChangeList.getChangePath(spec.getPath());
                if (path == null) {
                    path = new P4ChangePath(spec);
                    currentChangeList.addChangePath(path);
                }
            } else {
                // A path outside the repository still becomes current so its diff lines are
                // consumed, but it is not added to the changelist.
                path = new P4ChangePath(spec);                    
            }
            setState(DiffState.FILEDIFF);
            currentPath = path;
            diffTextCache.startFileRevision(false, path);
        }
        return spec;
    }

    private boolean isFileDiffState() {
        return state == DiffState.DIFFS || state == DiffState.FILEDIFF || state == DiffState.SECTION;
    }

    private void resetRCS() {
        rcsAddCount = 0;
        rcsCurrentOffset = 0;
    }

    private void processRCSOutput(String line) {
        boolean processed = false;

        // With no add text pending, the line must be blank, an RCS command or a file header.
        if (rcsAddCount == 0) {
            processed = true;
            diffAdding = diffRemoving = false;
            // need to do pattern matches
            if (line.trim().length() == 0) return;

            boolean handled = false;
            Matcher add = RCS_ADD.matcher(line);
            if (add.matches()) {
                int addStart = Integer.parseInt(add.group(1));
                rcsAddCount = Integer.parseInt(add.group(2));
                // From offset 0, "a10 2" makes Hunk(10, 11, 0, 2) and raises the offset to 2; a
                // following "d20 1" makes Hunk(20, 23, 1, 0) and lowers the offset to 1.
                Hunk hunk = new Hunk(addStart, addStart + rcsCurrentOffset + 1, 0, rcsAddCount);
                currentPath.addHunk(hunk);
                rcsCurrentOffset += rcsAddCount;
                currentPath.incAdded(rcsAddCount);
                diffAdding = true;
                diffRemoving = false;
                handled = true;
            }

            if (!handled) {
                Matcher delete = RCS_DELETE.matcher(line);
                if (delete.matches()) {
                    int delStart = Integer.parseInt(delete.group(1));
                    int nDel = Integer.parseInt(delete.group(2));

                    Hunk hunk = new Hunk(delStart, delStart + rcsCurrentOffset + 1, nDel, 0);
                    rcsCurrentOffset -= nDel;
                    currentPath.addHunk(hunk);
                    currentPath.incRemoved(nDel);
                    handled = true;
                    diffAdding = false;
                    diffRemoving = true;
                }
            }

            // In RCS_OUTPUT a file header arrives here rather than through processChangeLine.
            // processFileSpecLine then ends this file's text and switches to FILEDIFF.
            if (!handled && line.startsWith("====")) {
                P4FileSpec spec = processFileSpecLine(line);
                if (spec != null) {
                    handled = true;
                }
            }
            processed = handled;
        } else {
            // Text lines of an add are counted off here and recorded below, because diffAdding is
            // still set from the command.
            rcsAddCount--;
        }

        if (!processed) {
            if (diffAdding) {
                diffTextCache.addLine(line);
            }
            if (diffRemoving) {
                diffTextCache.removeLine(line);
            }
        }
    }

    /**
     * Must be called after the last line so that an open hunk section or file revision is flushed.
     */
    public void complete() throws P4ClientException {
        setState(DiffState.NONE);
        diffTextCache.finishFileRevision();
    }

    private void setState(DiffState newState) {
        // This cleanup also runs when the new state equals the old one, so re-entering SECTION or
        // RCS_OUTPUT still closes the current hunk or revision.
        if (state == DiffState.SECTION) {
            hunkFactory.endSection();
        } else if (state == DiffState.RCS_OUTPUT) {
            diffTextCache.finishFileRevision();
        }
        state = newState;
    }
}
