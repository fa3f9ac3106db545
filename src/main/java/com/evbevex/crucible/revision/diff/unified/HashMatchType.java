package com.evbevex.crucible.revision.diff.unified;

/**
 * What the revision hash in a diff header identifies: a commit (svn, hg) or the file content
 * (git blob hashes).
 */
public enum HashMatchType {
    COMMIT,
    CONTENT
}
