package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.util.diff.SectionSpec;

/**
 * Told the lines of one diff hunk as SectionReader reads them (without their leading +, - or space).
 */
interface SectionCallback {

    void startSection(SectionSpec ctx);

    void addLine(String line);

    void removeLine(String line);

    void contextLine(String line);

    /**
     * A line that ends the hunk at once, whatever its counts say; it is left for the caller.
     */
    boolean isTerminalLine(String line);

    void endSection();
}
