/*
 * Pairs a glob with a case-sensitivity flag, both set only by the constructor. As an exclude
 * entry, its glob must be non-blank and compile as an AntGlob.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A path pattern, matched with or without regard to case.
 */
public class CaseAwarePathGlob implements com.google.gwt.user.client.rpc.IsSerializable {
    private String glob;
    private boolean caseSensitive;

    protected CaseAwarePathGlob() {
    }

    public CaseAwarePathGlob(String glob, boolean caseSensitive) {
        this.glob = glob;
        this.caseSensitive = caseSensitive;
    }

    public String getGlob() {
        return glob;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
