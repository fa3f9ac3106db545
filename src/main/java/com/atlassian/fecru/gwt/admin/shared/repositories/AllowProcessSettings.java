/*
 * Holds the two path lists that drive indexing: includes as case-aware paths and excludes as
 * case-aware globs. Both lists are stored and returned as given.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;

/**
 * The paths a repository indexes (includes) and the patterns it leaves out (excludes).
 */
public class AllowProcessSettings implements com.google.gwt.user.client.rpc.IsSerializable {
    private List<CaseAwarePath> includes;
    private List<CaseAwarePathGlob> excludes;

    /**
     * No-argument constructor needed for GWT serialization.
     */
    protected AllowProcessSettings() {
    }

    public AllowProcessSettings(List<CaseAwarePath> includes, List<CaseAwarePathGlob> excludes) {
        this.includes = includes;
        this.excludes = excludes;
    }

    public List<CaseAwarePath> getIncludes() {
        return includes;
    }

    /**
     * The options server validator compiles each exclude glob here, and a blank glob is an error.
     */
    public List<CaseAwarePathGlob> getExcludes() {
        return excludes;
    }
}
