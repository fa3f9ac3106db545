package com.evbevex.fisheye.perforce.db;

import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.fisheye.rep.impl.CommonFileRevisionInput;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A Perforce file revision. Its revision is the number of the changelist that made it; it also
 * keeps the file's own revision number (#n), size and p4 file type, and the jobs the changelist
 * fixed.
 */
public class P4RevInfo extends CommonFileRevision implements CommonFileRevisionInput {

    private long p4ChangeSetId;
    private int fileRev;
    private long fileSize = -1;
    private String p4FileType;
    private boolean unicode;
    private boolean purged;
    private final Set<String> fixedJobs = new LinkedHashSet<String>();

    public long getP4ChangeSetId() {
        return p4ChangeSetId;
    }

    /**
     * Also makes the changelist number the revision.
     */
    public void setP4ChangeSetId(long p4ChangeSetId) {
        this.p4ChangeSetId = p4ChangeSetId;
        setRevision(Long.toString(p4ChangeSetId));
    }

    /**
     * The file's own revision number, as in //depot/a.c#3.
     */
    public int getFileRev() {
        return fileRev;
    }

    public void setFileRev(int fileRev) {
        this.fileRev = fileRev;
    }

    /**
     * In bytes, -1 when not known.
     */
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * As p4 names it, e.g. "text", "binary+x" or "unicode".
     */
    public String getP4FileType() {
        return p4FileType;
    }

    public void setP4FileType(String p4FileType) {
        this.p4FileType = p4FileType;
    }

    /**
     * The file has p4's "unicode" type: its content is UTF-8 on a unicode server.
     */
    public boolean isUnicode() {
        return unicode;
    }

    public void setUnicode(boolean unicode) {
        this.unicode = unicode;
    }

    /**
     * The content was purged (obliterated) on the server.
     */
    public boolean isPurged() {
        return purged;
    }

    public void setPurged(boolean purged) {
        this.purged = purged;
    }

    public Set<String> getFixedJobs() {
        return fixedJobs;
    }

    public void addFixedJob(String jobName) {
        fixedJobs.add(jobName);
    }

    @Override
    public String toString() {
        return getPath() + "#" + fileRev + "@" + p4ChangeSetId;
    }
}
