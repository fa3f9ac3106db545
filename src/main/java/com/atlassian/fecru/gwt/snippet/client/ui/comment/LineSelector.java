package com.atlassian.fecru.gwt.snippet.client.ui.comment;

/**
 * Highlights lines of the snippet, as when the pointer is over the comment on them.
 */
public interface LineSelector {
    void selectLines(int[] lines);

    void clearSelected();
}
