package com.evbevex.fisheye.rep;

/**
 * A file revision of a changeset together with the revision it is diffed against on the
 * changeset page (null when there is none).
 */
public class ChangesetRevision {

    private final FileRevision revision;
    private final FileRevision diffRevision;

    public ChangesetRevision(FileRevision revision, FileRevision diffRevision) {
        this.revision = revision;
        this.diffRevision = diffRevision;
    }

    public FileRevision getRevision() {
        return revision;
    }

    public FileRevision getDiffRevision() {
        return diffRevision;
    }
}
