/*
 * Carries the hidden directories, each a CaseAwarePath, as a single GWT RPC value.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;

/**
 * The directories hidden when browsing a repository.
 */
public class HiddenDirsSettings implements com.google.gwt.user.client.rpc.IsSerializable {
    private List<CaseAwarePath> dirs;

    protected HiddenDirsSettings() {
    }

    public HiddenDirsSettings(List<CaseAwarePath> dirs) {
        // Keeps the caller's list itself, so edits to that list after construction change these
        // settings.
        this.dirs = dirs;
    }

    public List<CaseAwarePath> getDirs() {
        return dirs;
    }
}
