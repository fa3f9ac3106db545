package com.atlassian.fisheye.git.client;

import com.atlassian.fisheye.dvcs.client.DvcsLineOutputHandler;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.BranchState;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "git branch --verbose --no-abbrev": one line per branch, e.g. "* master 1a2b...  subject".
 * Lines without a branch name and full head hash (a detached HEAD) are skipped.
 */
public class GitListBranchesOutputHandler extends DvcsLineOutputHandler {

    private static final Pattern BRANCH_PATTERN = Pattern.compile("[* ] (\\S+) +([0-9a-fA-F]{40})( .*|)");

    private final Set<Branch> branches = new HashSet<Branch>();

    public GitListBranchesOutputHandler() {
        super(null, false);
    }

    @Override
    protected void processLine(int lineNum, String line) {
        Matcher matcher = BRANCH_PATTERN.matcher(line);
        if (matcher.matches() && !matcher.group(1).startsWith("(")) {
            branches.add(new Branch(matcher.group(1), matcher.group(2), BranchState.ACTIVE));
        }
    }

    public Set<Branch> getBranches() {
        return branches;
    }
}
