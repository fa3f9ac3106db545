package com.evbevex.fisheye.diff.view;

import com.evbevex.fisheye.diff.Section;

/**
 * One row of a diff: a line of the old ("from") file, of the new ("to") file, or of both. A side
 * without a line is null; its "equivalent" line number is then that of the last line of the side
 * shown before this row (-1 before the first).
 */
public class LinePair {

    /** How the row's lines differ. */
    public enum Type {
        /** the same on both sides (or a difference that is ignored) */
        CONTEXT,
        /** only in the new file */
        ADDED,
        /** only in the old file */
        REMOVED,
        /** an old line and the new line that replaced it (side by side only) */
        CHANGED
    }

    /** A line of one side of the diff. */
    public static class Line {
        private final int lineNumber;
        private final String text;

        public Line(int lineNumber, String text) {
            this.lineNumber = lineNumber;
            this.text = text;
        }

        /**
         * @return the 0-based line number in its file
         */
        public int getLineNumber() {
            return lineNumber;
        }

        /**
         * @return the line's text, with its line terminator if it has one
         */
        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private final Line from;
    private final Line to;
    private final Type type;
    private final Section section;
    private final boolean startOfSection;
    private final int fromLineNumberEquiv;
    private final int toLineNumberEquiv;

    public LinePair(Line from, Line to, Type type, Section section, boolean startOfSection,
                    int fromLineNumberEquiv, int toLineNumberEquiv) {
        this.from = from;
        this.to = to;
        this.type = type;
        this.section = section;
        this.startOfSection = startOfSection;
        this.fromLineNumberEquiv = fromLineNumberEquiv;
        this.toLineNumberEquiv = toLineNumberEquiv;
    }

    public Line getFrom() {
        return from;
    }

    public Line getTo() {
        return to;
    }

    public Type getType() {
        return type;
    }

    public Section getSection() {
        return section;
    }

    public boolean isStartOfSection() {
        return startOfSection;
    }

    public int getFromLineNumberEquiv() {
        return fromLineNumberEquiv;
    }

    public int getToLineNumberEquiv() {
        return toLineNumberEquiv;
    }
}
