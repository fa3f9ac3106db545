package com.evbevex.fisheye.diff;

/**
 * One hunk of a unified diff: "@@ -from,fromCount +to,toCount @@". Line numbers are 1-based; as
 * in unified diffs, a side with no lines names the line before the change.
 */
public class Hunk {

    private final int from;
    private final int to;
    private final int fromCount;
    private final int toCount;

    public Hunk(int from, int to, int fromCount, int toCount) {
        this.from = from;
        this.to = to;
        this.fromCount = fromCount;
        this.toCount = toCount;
    }

    /**
     * A hunk adding count lines at the given (1-based) lines of the old and new file.
     */
    public static Hunk createUnifiedAddHunk(int from, int to, int count) {
        return new Hunk(from - 1, to, 0, count);
    }

    /**
     * A hunk removing count lines at the given (1-based) lines of the old and new file.
     */
    public static Hunk createUnifiedDeleteHunk(int from, int to, int count) {
        return new Hunk(from, to - 1, count, 0);
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public int getFromCount() {
        return fromCount;
    }

    public int getToCount() {
        return toCount;
    }

    /**
     * The 0-based line of the new file where the hunk's change starts.
     */
    public int getUnifiedToIndex() {
        return toCount == 0 ? to : to - 1;
    }

    public boolean isAdd() {
        return fromCount == 0 && toCount > 0;
    }

    public boolean isDelete() {
        return toCount == 0 && fromCount > 0;
    }

    public boolean isChange() {
        return fromCount > 0 && toCount > 0;
    }

    @Override
    public String toString() {
        return "@@ -" + from + "," + fromCount + " +" + to + "," + toCount + " @@";
    }
}
