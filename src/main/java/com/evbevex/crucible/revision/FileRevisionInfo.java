package com.evbevex.crucible.revision;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What a review source knows of a file revision: its path, revision and display name, and a map
 * of details (author, commit_date in epoch milliseconds, comment, branch, filetype "dir" or
 * "file", deleted, binary, annotatable, added, modified, moved, copied, oversize, linesAdded,
 * linesRemoved, ...) that CrucibleRevision keeps.
 */
public class FileRevisionInfo {
    private final String path;
    private final String revision;
    private final String revisionDisplayName;
    private final RevInfoKey diffRevision;
    private final Map<String, String> details;

    public FileRevisionInfo(String path, String revision, String revisionDisplayName, Map details) {
        this.path = path;
        this.revision = revision;
        this.revisionDisplayName = revisionDisplayName;
        this.diffRevision = null;
        this.details = new HashMap<String, String>(details);
    }

    /**
     * @param diffRevision the revision this one is compared with, or null
     * @param linesAdded   null if not known
     * @param linesRemoved null if not known
     */
    public FileRevisionInfo(String branch, RevInfoKey diffRevision, String revision, String revisionDisplayName,
                            String author, String path, Date date, String comment, boolean deleted, boolean binary,
                            boolean directory, boolean annotatable, boolean added, boolean modified, boolean moved,
                            boolean copied, Integer linesAdded, Integer linesRemoved, boolean oversize) {
        this.path = path;
        this.revision = revision;
        this.revisionDisplayName = revisionDisplayName;
        this.diffRevision = diffRevision;
        this.details = new HashMap<String, String>();
        put("branch", branch);
        put("author", author);
        put("commit_date", date == null ? null : Long.toString(date.getTime()));
        put("comment", comment);
        put("deleted", Boolean.toString(deleted));
        put("binary", Boolean.toString(binary));
        put("filetype", directory ? "dir" : "file");
        put("annotatable", Boolean.toString(annotatable));
        put("added", Boolean.toString(added));
        put("modified", Boolean.toString(modified));
        put("moved", Boolean.toString(moved));
        put("copied", Boolean.toString(copied));
        put("oversize", Boolean.toString(oversize));
        put("linesAdded", linesAdded == null ? null : linesAdded.toString());
        put("linesRemoved", linesRemoved == null ? null : linesRemoved.toString());
    }

    private void put(String key, String value) {
        if (value != null) {
            details.put(key, value);
        }
    }

    public String getPath() {
        return path;
    }

    public String getRevision() {
        return revision;
    }

    public String getRevisionDisplayName() {
        return revisionDisplayName;
    }

    /**
     * @return the revision this one is compared with, or null
     */
    public RevInfoKey getDiffRevision() {
        return diffRevision;
    }

    public RevInfoKey getRevInfoKey() {
        return new RevInfoKey(new Path(path), revision);
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public String toString() {
        return path + "@" + revision;
    }
}
