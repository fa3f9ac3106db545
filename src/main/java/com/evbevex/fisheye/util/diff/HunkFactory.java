package com.evbevex.fisheye.util.diff;

import com.evbevex.fisheye.diff.Hunk;

/**
 * Splits the sections of a unified diff into hunks, one for each run of added and removed lines
 * between context lines. The lines of a section are reported one by one after startSection; each
 * hunk is passed to addHunk as soon as it is complete.
 */
public abstract class HunkFactory
{
    /** 1-based number of the next line of the old and of the new file */
    private int fromLine;
    private int toLine;
    private int removed;
    private int added;
    private boolean inSection;

    /**
     * Receives each hunk found.
     */
    public abstract void addHunk(Hunk hunk);

    /**
     * Starts a section (ending any section still open).
     */
    public void startSection(SectionSpec spec)
    {
        endSection();
        fromLine = spec.getFromCount() == 0 ? spec.getFrom() + 1 : spec.getFrom();
        toLine = spec.getToCount() == 0 ? spec.getTo() + 1 : spec.getTo();
        inSection = true;
    }

    public void addLine()
    {
        added++;
    }

    public void removeLine()
    {
        removed++;
    }

    public void contextLine()
    {
        flush();
        fromLine++;
        toLine++;
    }

    /**
     * Ends the current section, if any.
     */
    public void endSection()
    {
        if (inSection)
        {
            flush();
            inSection = false;
        }
    }

    private void flush()
    {
        if (added == 0 && removed == 0)
        {
            return;
        }
        // as in unified diffs, a side without lines names the line before the change
        int from = removed > 0 ? fromLine : fromLine - 1;
        int to = added > 0 ? toLine : toLine - 1;
        addHunk(new Hunk(from, to, removed, added));
        fromLine += removed;
        toLine += added;
        removed = 0;
        added = 0;
    }
}
