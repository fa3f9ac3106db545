package com.atlassian.fisheye.dvcs.client;

import com.evbevex.fisheye.logging.Logs;

import java.nio.charset.Charset;

/**
 * Line handler for one VCS command. Subclasses parse the lines; those that cannot be parsed are
 * reported with the command that printed them.
 */
public abstract class BaseLineOutputHandler extends DvcsLineOutputHandler {

    private final String command;

    public BaseLineOutputHandler(Charset encoding) {
        this(encoding, null);
    }

    public BaseLineOutputHandler(Charset encoding, String command) {
        super(encoding, false);
        this.command = command;
    }

    protected void reportNonMatchingLine(String line) {
        Logs.APP_LOG.warn("Unexpected output line" + (command != null ? " from " + command : "") + ": " + line);
    }
}
