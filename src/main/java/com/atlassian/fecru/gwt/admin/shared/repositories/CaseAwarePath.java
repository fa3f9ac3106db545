/*
 * Pairs a path with a flag for case-sensitive matching. Both are set only by the constructor and
 * read through getters.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A path, matched with or without regard to case.
 */
public class CaseAwarePath implements com.google.gwt.user.client.rpc.IsSerializable {
    private String path;
    /**
     * True means the path must match with exact case.
     */
    private boolean caseSensitive;

    protected CaseAwarePath() {
    }

    public CaseAwarePath(String path, boolean caseSensitive) {
        this.path = path;
        this.caseSensitive = caseSensitive;
    }

    public String getPath() {
        return path;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
