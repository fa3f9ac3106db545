package com.atlassian.fisheye.dvcs.client;

import com.evbevex.fisheye.rep.RepositoryStatus;

import java.nio.charset.Charset;

/**
 * Parses the log of a VCS into commits, one branch at a time.
 */
public abstract class DvcsChangeParser extends DvcsLineOutputHandler {

    private final RepositoryStatus status;
    private final Charset encoding;
    private String branch;

    protected DvcsChangeParser(Charset encoding, RepositoryStatus status, boolean unicodeLineBreaks) {
        super(encoding, unicodeLineBreaks);
        this.encoding = encoding;
        this.status = status;
    }

    public RepositoryStatus getStatus() {
        return status;
    }

    public Charset getEncodingCharset() {
        return encoding;
    }

    /**
     * The branch whose log is being parsed; new commits are recorded on it.
     */
    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }
}
