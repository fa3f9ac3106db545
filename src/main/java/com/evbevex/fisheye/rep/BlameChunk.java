package com.evbevex.fisheye.rep;

/**
 * A run of consecutive lines of a file that were last changed by the same revision.
 * Line numbers are 0-based.
 */
public class BlameChunk {

    private int start;
    private final int originalStartingLine;
    private int length;
    private int revId;
    private BlameInfo info;

    /**
     * A chunk known only by the id of its revision; {@link #setBlameInfo} adds the details later.
     */
    public BlameChunk(int start, int originalStartingLine, int length, int revId) {
        this.start = start;
        this.originalStartingLine = originalStartingLine;
        this.length = length;
        this.revId = revId;
    }

    public BlameChunk(BlameInfo info, int start, int originalStartingLine, int length) {
        this.info = info;
        this.start = start;
        this.originalStartingLine = originalStartingLine;
        this.length = length;
    }

    /**
     * A one-line chunk of the given revision.
     */
    public BlameChunk(FileRevision revision, int start, int originalStartingLine) {
        this(new BlameInfo(revision), start, originalStartingLine, 1);
        this.revId = revision.getRevID();
    }

    public BlameChunk getCopy() {
        BlameChunk copy = new BlameChunk(start, originalStartingLine, length, revId);
        copy.info = info;
        return copy;
    }

    public int getStart() {
        return start;
    }

    public int getOriginalStartingLine() {
        return originalStartingLine;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void incLength(int lines) {
        length += lines;
    }

    /**
     * Moves the chunk down (or up, for a negative shift) by the given number of lines.
     */
    public void shiftIndex(int shift) {
        start += shift;
    }

    public int getRevId() {
        return revId;
    }

    public void setRevId(int revId) {
        this.revId = revId;
    }

    /**
     * @return the revision that last changed the lines, null while only the revision id is known
     */
    public String getRevision() {
        return info == null ? null : info.getRevision();
    }

    public BlameInfo getInfo() {
        return info;
    }

    public void setBlameInfo(FileRevision revision) {
        this.info = new BlameInfo(revision);
    }

    @Override
    public String toString() {
        return "[" + start + "+" + length + " r" + revId + "]";
    }
}
