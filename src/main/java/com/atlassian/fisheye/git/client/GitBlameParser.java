package com.atlassian.fisheye.git.client;

import com.atlassian.fisheye.dvcs.client.DvcsLineOutputHandler;
import com.evbevex.fisheye.rep.DbException;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "git blame -l -p" (porcelain) output and reports each group of lines that one commit gave
 * through startChunk. A group starts with "hash origLine finalLine count"; the commit's details,
 * among them its "filename", are printed the first time the commit appears only, so the file name
 * of each commit is remembered.
 */
public abstract class GitBlameParser extends DvcsLineOutputHandler {

    private static final Pattern GROUP_PATTERN = Pattern.compile("([0-9a-fA-F]{40}) ([0-9]+) ([0-9]+) ([0-9]+)");
    private static final String FILENAME = "filename ";

    private final Map<String, String> filenames = new HashMap<String, String>();

    private String commit;
    private int originalLine;
    private int finalLine;
    private int length;

    public GitBlameParser(Charset encoding) {
        super(encoding, false);
    }

    public GitBlameParser(String encoding) {
        this(encoding == null ? null : Charset.forName(encoding));
    }

    @Override
    protected void processLine(int lineNum, String line) throws DbException {
        if (line.startsWith("\t")) {
            // the first content line of a group ends its header
            if (commit != null) {
                startChunk(commit, filenames.get(commit), originalLine, finalLine, length);
                commit = null;
            }
            return;
        }
        Matcher matcher = GROUP_PATTERN.matcher(line);
        if (matcher.matches()) {
            commit = matcher.group(1);
            originalLine = Integer.parseInt(matcher.group(2));
            finalLine = Integer.parseInt(matcher.group(3));
            length = Integer.parseInt(matcher.group(4));
        } else if (commit != null && line.startsWith(FILENAME)) {
            filenames.put(commit, GitEscape.unescapeQuoted(line.substring(FILENAME.length())));
        }
    }

    /**
     * A group of length lines, numbered from 1, that commit last changed in file filename.
     */
    protected abstract void startChunk(String commit, String filename, int originalLine, int lineNum, int length) throws DbException;
}
