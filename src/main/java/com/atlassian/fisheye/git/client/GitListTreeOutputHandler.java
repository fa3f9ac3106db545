/*
 * Turns each matching line of "git ls-tree" output into a GitTreeNode and keeps them in a list, in
 * output order, for the caller to read once the command has finished.
 */
package com.atlassian.fisheye.git.client;

import com.atlassian.fisheye.dvcs.client.DvcsLineOutputHandler;
import com.evbevex.fisheye.rep.GitTreeNode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "git ls-tree" output, one "mode type hash\tname" line per tree entry.
 */
public class GitListTreeOutputHandler extends DvcsLineOutputHandler {

    /**
     * Groups are mode digits, a word for the type, a 40-digit hex hash and, after the tab, the
     * name, e.g. "100644 blob <hash>\tREADME".
     */
    private static final Pattern TREE_LINE_PATTERN = Pattern.compile("([0-9]+) (\\w+) ([0-9a-fA-F]{40})\t(.*)");

    private final List<GitTreeNode> treeNodes = new ArrayList<GitTreeNode>();

    public GitListTreeOutputHandler() {
        super(null, false);
    }

    @Override
    protected void processLine(int lineNum, String line) {
        Matcher matcher = TREE_LINE_PATTERN.matcher(line);
        // Lines that do not match are dropped without a warning.
        if (matcher.matches()) {
            // Git prints an unusual name in double quotes with escapes, so it is unquoted first,
            // e.g. "a\tb" in quotes becomes a, tab, b.
            treeNodes.add(new GitTreeNode(matcher.group(1), matcher.group(2), matcher.group(3), GitEscape.unescapeQuoted(matcher.group(4))));
        }
    }

    public List<GitTreeNode> getTreeNodes() {
        // Returns the live list, not a copy.
        return treeNodes;
    }
}
