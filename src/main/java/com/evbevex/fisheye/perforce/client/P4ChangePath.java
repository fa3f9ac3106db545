package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.rep.impl.CommonChangeInfo;

/**
 * One file revision of a changelist: the action, the file type and size, for an integration its
 * source, and the diff counts and hunks.
 */
public class P4ChangePath extends CommonChangeInfo {

    private final P4FileSpec fileSpec;
    private String action;
    private String fileType;
    private long fileSize = -1;
    private String integrationAction;
    private P4FileSpec sourceFileSpec;

    public P4ChangePath(P4FileSpec fileSpec) {
        this.fileSpec = fileSpec;
    }

    public P4FileSpec getFileSpec() {
        return fileSpec;
    }

    public String getPath() {
        return fileSpec.getPath();
    }

    public int getFileRev() {
        return fileSpec.getFileRev();
    }

    /**
     * As p4 names it: add, edit, delete, branch, integrate, move/add, move/delete, ...
     */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The p4 file type, e.g. "text", "binary+x", "unicode".
     */
    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * The size in bytes, -1 when not known.
     */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * The first word of how the file was integrated ("branch", "copy", "merge", "moved", ...).
     */
    public String getIntegrationAction() {
        return integrationAction;
    }

    public P4FileSpec getSourceFileSpec() {
        return sourceFileSpec;
    }

    public void setSourceInfo(String integrationAction, P4FileSpec sourceFileSpec) {
        this.integrationAction = integrationAction;
        this.sourceFileSpec = sourceFileSpec;
    }

    @Override
    public String toString() {
        return fileSpec + " " + action + (sourceFileSpec != null ? " (" + integrationAction + " from " + sourceFileSpec + ")" : "");
    }
}
