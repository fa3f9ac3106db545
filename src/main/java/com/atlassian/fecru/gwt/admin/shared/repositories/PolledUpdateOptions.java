package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * Update options of a repository that is polled for changes.
 */
public class PolledUpdateOptions extends UpdateOptions {
    private String pollInterval;

    protected PolledUpdateOptions() {
    }

    public PolledUpdateOptions(String pollInterval) {
        this.pollInterval = pollInterval;
    }

    public String getPollInterval() {
        return pollInterval;
    }

    /**
     * @return true when the interval is "never": polling is switched off
     */
    public boolean isNeverPoll() {
        return pollInterval != null && "never".equalsIgnoreCase(pollInterval.trim());
    }
}
