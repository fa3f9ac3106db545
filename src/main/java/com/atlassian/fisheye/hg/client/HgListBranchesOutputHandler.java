/*
 * Matches each line the base handler passes to processLine against one pattern. A match becomes a
 * Branch with its name, head hash and state, and is added to the set that getBranches returns. Any
 * other line is reported as non-matching.
 */
package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.dvcs.client.BaseLineOutputHandler;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "hg branches --closed": one line per named branch, e.g. "stable   12:0123456789ab (inactive)".
 * The head is the short hash hg prints; "(inactive)" and "(closed)" give the branch's state.
 */
public class HgListBranchesOutputHandler extends BaseLineOutputHandler {

    /**
     * The lazy name group stops at the last run of spaces before the revision, so names with
     * spaces still match, and the revision may be negative; group 5 holds "inactive" or "closed",
     * or is null when the suffix is absent.
     */
    private static final Pattern BRANCH_PATTERN = Pattern.compile("(.+?) +(-?[0-9]+):([0-9a-fA-F]+)( \\((inactive|closed)\\)|)");

    private final Set<Branch> branches = new HashSet<Branch>();

    public HgListBranchesOutputHandler(Charset encoding, String command) {
        super(encoding, command);
    }

    @Override
    protected void processLine(int lineNum, String line) {
        Matcher matcher = BRANCH_PATTERN.matcher(line);
        if (matcher.matches()) {
            // A line with no suffix leaves the branch active.
            BranchState state = BranchState.ACTIVE;
            if ("inactive".equals(matcher.group(5))) {
                state = BranchState.INACTIVE;
            } else if ("closed".equals(matcher.group(5))) {
                state = BranchState.CLOSED;
            }
            // Group 3, the short hash, becomes the head; group 2, the local revision number, is
            // not kept.
            branches.add(new Branch(matcher.group(1), matcher.group(3), state));
        } else {
            reportNonMatchingLine(line);
        }
    }

    public Set<Branch> getBranches() {
        return branches;
    }
}
