/*
 * Keeps each line a command prints in a list, in the order printed, for the caller to read once
 * the command has finished.
 */
package com.atlassian.fisheye.dvcs.handler;

import com.atlassian.fisheye.dvcs.client.DvcsLineOutputHandler;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects every output line, in order.
 */
public class LineArrayOutputHandler extends DvcsLineOutputHandler {

    private final List<String> lines = new ArrayList<String>();

    public LineArrayOutputHandler(Charset encoding) {
        super(encoding, false);
    }

    public LineArrayOutputHandler(String encoding) {
        // A null name gives a null charset; an unknown or illegal name makes Charset.forName
        // throw.
        this(encoding == null ? null : Charset.forName(encoding));
    }

    @Override
    protected void processLine(int lineNum, String line) {
        lines.add(line);
    }

    public List<String> getLines() {
        // Returns the live list, not a copy.
        return lines;
    }
}
