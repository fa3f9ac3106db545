package com.evbevex.fisheye.diff;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The changes between two revisions of a file, as unified diff hunks without context, with the
 * line counts of both revisions.
 */
public class HunkList implements Iterable<Hunk> {
    private final List<Hunk> hunks;
    private final int fromLineCount;
    private final int toLineCount;

    public HunkList(List<Hunk> hunks, int fromLineCount, int toLineCount) {
        this.hunks = Collections.unmodifiableList(hunks);
        this.fromLineCount = fromLineCount;
        this.toLineCount = toLineCount;
    }

    public List<Hunk> getHunks() {
        return hunks;
    }

    public int getFromLineCount() {
        return fromLineCount;
    }

    public int getToLineCount() {
        return toLineCount;
    }

    public Iterator<Hunk> iterator() {
        return hunks.iterator();
    }
}
