package com.evbevex.fisheye.diff;

/**
 * How a diff is computed and shown: what whitespace to ignore (as diff's -b and -w do), whether
 * to ignore blank lines (-B), side by side or unified, and whether long lines wrap.
 */
public class DiffOpts {

    public enum WhitespaceOpts {
        /** whitespace counts */
        None,
        /** changes in the amount of whitespace are ignored (-b) */
        IgnoreSignificant,
        /** all whitespace is ignored (-w) */
        IgnoreAll
    }

    private WhitespaceOpts whitespaceOpts = WhitespaceOpts.None;
    private boolean ignoreBlankLines;
    private boolean sideBySide;
    private boolean softWrap;

    public DiffOpts() {
    }

    /**
     * @param ignore the "ignore" request parameter: any of 'b', 'w' and 'B', as the diff options
     *               of the same letters; null for none
     */
    public DiffOpts(String ignore) {
        if (ignore != null) {
            if (ignore.indexOf('w') != -1) {
                whitespaceOpts = WhitespaceOpts.IgnoreAll;
            } else if (ignore.indexOf('b') != -1) {
                whitespaceOpts = WhitespaceOpts.IgnoreSignificant;
            }
            ignoreBlankLines = ignore.indexOf('B') != -1;
        }
    }

    public WhitespaceOpts getWhitespaceOpts() {
        return whitespaceOpts;
    }

    public void setWhitespaceOpts(WhitespaceOpts whitespaceOpts) {
        this.whitespaceOpts = whitespaceOpts;
    }

    public boolean isIgnoreBlankLines() {
        return ignoreBlankLines;
    }

    public void setIgnoreBlankLines(boolean ignoreBlankLines) {
        this.ignoreBlankLines = ignoreBlankLines;
    }

    public boolean sideBySide() {
        return sideBySide;
    }

    public void setSideBySide(boolean sideBySide) {
        this.sideBySide = sideBySide;
    }

    public boolean isSoftWrap() {
        return softWrap;
    }

    public void setSoftWrap(boolean softWrap) {
        this.softWrap = softWrap;
    }
}
