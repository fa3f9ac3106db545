package com.atlassian.fisheye.ui.filedecoration;

/**
 * Supplies what a plugin gutter shows beside the lines of a file.
 */
public interface LineDecorator {
    /**
     * @param lineNumber 1-based line of the file
     * @return the HTML to show beside the line, or null for nothing
     */
    String getLineHtml(int lineNumber);
}
