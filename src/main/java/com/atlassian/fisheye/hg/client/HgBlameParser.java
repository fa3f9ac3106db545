/*
 * Turns the line-by-line output of an hg blame-style command into runs of consecutive lines that
 * share a changeset, a source file and contiguous original line numbers. Each run is passed to the
 * subclass through endChunk when the next line breaks it, and the last run is passed when input
 * ends. Any line that does not match the expected format stops the parse with an exception.
 */
package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.dvcs.client.BaseLineOutputHandler;
import com.evbevex.fisheye.rep.DbException;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HgBlameParser extends BaseLineOutputHandler
{
    /**
     * Captures a 12-digit hex changeset, the file name up to the first colon, and the original
     * line number.
     */
    private static final Pattern BLAME_PATTERN = Pattern.compile("\\s*([0-9a-fA-F]{12})\\s*(.+?):\\s*(\\d+):.*?");

    /**
     * Counts only matched lines, so it holds the current 1-based line number of the line being
     * processed.
     */
    private int lineNum = 0;

    private String filename;
    private String commit;
    private int chunkStartLineOriginal;
    private int chunkStartLineCurrent;
    private int length;

    public HgBlameParser(Charset charset)
    {
        super(charset);
    }

    protected void processLine(int lineNum, String line) throws DbException
    {
        processChunkLine(line);
    }

    private void processChunkLine(String line) throws DbException
    {
        Matcher matcher = BLAME_PATTERN.matcher(line);

        if (matcher.matches())
        {
            lineNum++;

            String commit = matcher.group(1);
            String filename = matcher.group(2);
            int originalLine = Integer.parseInt(matcher.group(3));
            if (commit.equals(this.commit) && filename.equals(this.filename) && originalLine == chunkStartLineOriginal + length)
            {
                length++;
            }
            else
            {
                if (this.commit != null)
                {
                    endChunk(this.commit, this.filename, chunkStartLineOriginal, chunkStartLineCurrent, length);
                }
                this.commit = commit;
                this.filename = filename;
                this.chunkStartLineOriginal = originalLine;
                this.chunkStartLineCurrent = lineNum;
                this.length = 1;
            }
        }
        else
        {
            throw new RuntimeException("Failed to match line " + line + " using pattern: " + BLAME_PATTERN);
        }
    }

    protected abstract void endChunk(String changeset,
                                     String filename,
                                     int startLineOriginal,
                                     int startLineCurrent,
                                     int length)
            throws DbException;

    @Override
    protected void processInputEnd(int lineCount) throws DbException
    {
        endChunk(commit, filename, chunkStartLineOriginal, chunkStartLineCurrent, length);
    }
}
