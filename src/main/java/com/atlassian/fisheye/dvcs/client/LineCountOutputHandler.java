package com.atlassian.fisheye.dvcs.client;

/**
 * Counts the lines of a command's output, e.g. of a file printed by "cat".
 */
public class LineCountOutputHandler extends DvcsLineOutputHandler {

    private int lineCount = 0;

    public LineCountOutputHandler() {
        super(null, false);
    }

    @Override
    protected void processLine(int lineNum, String line) {
        lineCount++;
    }

    public int getLineCount() {
        return lineCount;
    }
}
