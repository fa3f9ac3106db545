package com.evbevex.fisheye.cache;

import com.evbevex.crucible.revision.diff.unified.HashMatchType;

/**
 * A revision as a patch names it: the text given and what kind of id the text is (a commit, a
 * content hash, ...).
 */
public class RevisionIdentifier {

    private final String id;
    private final HashMatchType type;

    public RevisionIdentifier(String id, HashMatchType type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public HashMatchType getType() {
        return type;
    }
}
