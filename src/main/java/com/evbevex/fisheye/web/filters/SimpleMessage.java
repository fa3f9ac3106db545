/*
 * Holds one system message: its text, an optional link, a warning flag and the page area it goes
 * in, all fixed at construction and returned as given through the SystemMessage getters.
 */
package com.evbevex.fisheye.web.filters;

/**
 * A fixed system message.
 */
public class SimpleMessage implements SystemMessage {
    /**
     * Where on the page a message goes.
     */
    public enum ShowIn {
        HEADER, FOOTER
    }

    private final String text;
    private final String url;
    private final boolean warning;
    private final ShowIn showIn;

    public SimpleMessage(String text, String url, boolean warning, ShowIn showIn) {
        this.text = text;
        this.url = url;
        this.warning = warning;
        this.showIn = showIn;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public boolean isWarning() {
        return warning;
    }

    public ShowIn getShowIn() {
        return showIn;
    }
}
