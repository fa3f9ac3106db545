/*
 * Base for diff parsers: a line output handler set up with the repository's charset and line-break
 * mode that also holds the RepositoryStatus for subclasses.
 */
package com.atlassian.fisheye.dvcs.client;

import com.evbevex.fisheye.rep.RepositoryStatus;

import java.nio.charset.Charset;

public abstract class DvcsDiffParser extends DvcsLineOutputHandler {
    public final RepositoryStatus status;

    public DvcsDiffParser(RepositoryStatus status, Charset encoding, boolean unicodeLineBreaks) {
        super(encoding, unicodeLineBreaks);
        this.status = status;
    }

    public RepositoryStatus getStatus() {
        return status;
    }
}
