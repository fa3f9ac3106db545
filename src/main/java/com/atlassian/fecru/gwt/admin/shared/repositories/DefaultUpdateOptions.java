/*
 * Update options for the defaults, holding a CVS set and a polled set side by side.
 * CvsUpdateOptions extends PolledUpdateOptions with history file settings. Both are stored as
 * given and may be null.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * The default update options: one set for CVS repositories, one for polled repositories.
 */
public class DefaultUpdateOptions extends UpdateOptions {
    private CvsUpdateOptions cvsUpdateOptions;
    private PolledUpdateOptions polledUpdateOptions;

    protected DefaultUpdateOptions() {
    }

    public DefaultUpdateOptions(CvsUpdateOptions cvsUpdateOptions, PolledUpdateOptions polledUpdateOptions) {
        this.cvsUpdateOptions = cvsUpdateOptions;
        this.polledUpdateOptions = polledUpdateOptions;
    }

    public CvsUpdateOptions getCvsUpdateOptions() {
        return cvsUpdateOptions;
    }

    public PolledUpdateOptions getPolledUpdateOptions() {
        return polledUpdateOptions;
    }
}
