package com.evbevex.fisheye.web.filters;

/**
 * A message shown on every page.
 */
public interface SystemMessage {
    /** plain text of the message */
    String getText();

    /** a page that explains more, or null */
    String getUrl();

    /** true for a warning, false for a plain notice */
    boolean isWarning();

    /** where on the page the message goes */
    SimpleMessage.ShowIn getShowIn();
}
