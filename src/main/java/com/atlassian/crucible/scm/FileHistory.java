package com.atlassian.crucible.scm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The revisions of a file in an SCM plugin repository, newest first, with what the plugin knows
 * of each (maybe nothing).
 */
public class FileHistory {
    private final Map<RevisionKey, RevisionData> revisions = new LinkedHashMap<RevisionKey, RevisionData>();

    public FileHistory(List<RevisionKey> revisions) {
        for (RevisionKey key : revisions) {
            this.revisions.put(key, null);
        }
    }

    public List<RevisionKey> getRevisions() {
        return new java.util.ArrayList<RevisionKey>(revisions.keySet());
    }

    public RevisionData getMaybeDetails(RevisionKey key) {
        return revisions.get(key);
    }

    public void setMaybeDetails(RevisionKey key, RevisionData data) {
        revisions.put(key, data);
    }

    /**
     * @return true if the plugin gave details of any revision
     */
    public boolean anyMaybeDetails() {
        for (RevisionData data : revisions.values()) {
            if (data != null) {
                return true;
            }
        }
        return false;
    }
}
