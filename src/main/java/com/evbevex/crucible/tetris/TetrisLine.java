package com.evbevex.crucible.tetris;

/**
 * Where one line of a revision lands in another revision: the 0-based range of lines there. An
 * unchanged line lands on exactly one line ("equal"); a changed or removed line spans the lines
 * that replaced it, or, when none did, the line before the removal.
 */
public class TetrisLine {
    private final int startLine;
    private final int endLine;
    private final boolean equal;

    public TetrisLine(int startLine, int endLine, boolean equal) {
        this.startLine = startLine;
        this.endLine = endLine;
        this.equal = equal;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    /**
     * @return whether the line is unchanged and so lands on exactly one line
     */
    public boolean isEqual() {
        return equal;
    }

    @Override
    public String toString() {
        return (equal ? "=" : "~") + startLine + "-" + endLine;
    }
}
