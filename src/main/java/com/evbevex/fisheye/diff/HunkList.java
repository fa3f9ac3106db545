package com.evbevex.fisheye.diff;

import java.util.Collections;
import java.util.List;

/**
 * The changes between two revisions of a file, as unified diff hunks without context, with the
 * line count of the old revision.
 */
public class HunkList {
    private final List<Hunk> hunks;
    private final int fromLineCount;

    public HunkList(List<Hunk> hunks, int fromLineCount) {
        this.hunks = Collections.unmodifiableList(hunks);
        this.fromLineCount = fromLineCount;
    }

    public List<Hunk> getHunks() {
        return hunks;
    }

    public int getFromLineCount() {
        return fromLineCount;
    }
}
