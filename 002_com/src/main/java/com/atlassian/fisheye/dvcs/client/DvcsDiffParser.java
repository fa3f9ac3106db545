package com.atlassian.fisheye.dvcs.client;

import com.evbevex.fisheye.rep.RepositoryStatus;

import java.nio.charset.Charset;

/**
 * Line-based parser for external process output that keeps the repository status passed in at
 * construction.
 */
public abstract class DvcsDiffParser extends DvcsLineOutputHandler {

    public final RepositoryStatus status;

    public DvcsDiffParser(RepositoryStatus status, Charset encoding, boolean unicodeLineBreaks) {
        // encoding is for the processing of the output from the external process
        // we don't try to convert the encoding ourselves to anything else.
        super(encoding, unicodeLineBreaks);
        this.status = status;
    }

    public RepositoryStatus getStatus() {
        return status;
    }

}
