package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.Path;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All revisions of one file of a CVS repository, read from its RCS file.
 */
public class RcsFileHistory {

    private final Path path;
    private final boolean binary;
    private final KeywordExpansion expand;
    private final String head;
    private final String mainBranch;
    private final long headByteCount;
    private final Map<String, RcsRevisionInfo> revisions = new LinkedHashMap<String, RcsRevisionInfo>();

    /**
     * @param head          the newest revision on the main branch
     * @param mainBranch    the default branch, null for the trunk
     * @param headByteCount the size of the head revision's text
     */
    public RcsFileHistory(Path path, KeywordExpansion expand, String head, String mainBranch, long headByteCount) {
        this.path = path;
        this.expand = expand;
        this.binary = expand == KeywordExpansion.KFLAG_B;
        this.head = head;
        this.mainBranch = mainBranch;
        this.headByteCount = headByteCount;
    }

    public Path getPath() {
        return path;
    }

    public boolean isBinary() {
        return binary;
    }

    public KeywordExpansion getExpand() {
        return expand;
    }

    public String getHead() {
        return head;
    }

    public String getMainBranch() {
        return mainBranch;
    }

    public long getHeadByteCount() {
        return headByteCount;
    }

    public Collection<RcsRevisionInfo> getRevisions() {
        return revisions.values();
    }

    /**
     * Null for a revision the file does not have.
     */
    public RcsRevisionInfo getRevision(String revision) {
        return revision == null ? null : revisions.get(revision);
    }

    void addRevision(RcsRevisionInfo revision) {
        revisions.put(revision.getRevision(), revision);
    }
}
