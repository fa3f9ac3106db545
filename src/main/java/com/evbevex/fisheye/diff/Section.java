package com.evbevex.fisheye.diff;

/**
 * One shown part of a diff: a run of lines of the old ("from") and the new ("to") file, changed
 * lines with the context around them. Starts are 0-based line numbers; a side without lines
 * starts at the line the change stands before.
 */
public class Section {
    private final int fromStart;
    private final int fromLength;
    private final int toStart;
    private final int toLength;
    private final boolean skippedPrevious;

    /**
     * @param skippedPrevious whether lines between the previous section (or the start of the file)
     *                        and this one are left out
     */
    public Section(int fromStart, int fromLength, int toStart, int toLength, boolean skippedPrevious) {
        this.fromStart = fromStart;
        this.fromLength = fromLength;
        this.toStart = toStart;
        this.toLength = toLength;
        this.skippedPrevious = skippedPrevious;
    }

    public int getFromStart() {
        return fromStart;
    }

    public int getFromLength() {
        return fromLength;
    }

    public int getToStart() {
        return toStart;
    }

    public int getToLength() {
        return toLength;
    }

    public boolean isSkippedPrevious() {
        return skippedPrevious;
    }

    @Override
    public String toString() {
        return "-" + fromStart + "," + fromLength + " +" + toStart + "," + toLength;
    }
}
