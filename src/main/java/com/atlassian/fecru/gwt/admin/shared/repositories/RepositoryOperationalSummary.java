/*
 * Reports a repository's running status to the admin UI in one of two shapes, chosen by the
 * constructor used. The two-argument constructor builds the short form: only enabled and state are
 * set, detailed stays false, and every progress field keeps its Java default of zero, false or
 * null. The long constructor builds the detailed form, forces enabled and detailed to true, and
 * fills every progress field. Check isDetailed before trusting the counters, since a zero may only
 * mean the short form. The obsolete flag is set by neither constructor and changes only through
 * its setter.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;
import java.util.Map;

/**
 * What a repository is doing. The short form (list view, or a disabled repository) has only
 * the enabled flag and the state; the detailed form adds the scanning and indexing progress.
 */
public class RepositoryOperationalSummary implements com.google.gwt.user.client.rpc.IsSerializable {
    private boolean enabled;
    /**
     * True only for objects built by the detailed constructor or deserialized from one.
     */
    private boolean detailed;
    /**
     * Unlike the other fields it has a setter, so it can be marked after construction in either
     * form.
     */
    private boolean obsolete;
    private RepositoryState state;
    private String message;
    private String errorMessage;
    /**
     * Holds a count of changesets per processing stage, for example {SCANNED=5, COMPLETE=120}. The
     * map is kept by reference and is null in the short form.
     */
    private Map<ProcessingState, Integer> pipelineState;
    private String lastIndexUpdate;
    private RepositoryIndexingDetails indexingDetails;
    private List<ActivityLog> recentActivity;
    private int totalChangesets;
    /**
     * These counters are raw ints as supplied; nothing here relates completed work to total, so
     * code computing a fraction must handle a total of 0.
     */
    private int totalIndexingWork;
    private int completedIndexingWork;
    private int completedScanningWork;
    private boolean pipelined;
    private boolean upgrading;
    private boolean inactive;
    private boolean initialScanningComplete;
    private boolean initialIndexingComplete;
    private boolean pollingDisabled;
    private boolean paused;
    /**
     * Stored independently of the paused flag; the class does not tie the two together.
     */
    private long pauseEndSeconds;

    protected RepositoryOperationalSummary() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public boolean isObsolete() {
        return obsolete;
    }

    public void setObsolete(boolean obsolete) {
        this.obsolete = obsolete;
    }

    public RepositoryState getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Map<ProcessingState, Integer> getPipelineState() {
        return pipelineState;
    }

    public String getLastIndexUpdate() {
        return lastIndexUpdate;
    }

    public RepositoryIndexingDetails getIndexingDetails() {
        return indexingDetails;
    }

    public List<ActivityLog> getRecentActivity() {
        return recentActivity;
    }

    public int getTotalChangesets() {
        return totalChangesets;
    }

    public int getTotalIndexingWork() {
        return totalIndexingWork;
    }

    public int getCompletedIndexingWork() {
        return completedIndexingWork;
    }

    public int getCompletedScanningWork() {
        return completedScanningWork;
    }

    public boolean isPipelined() {
        return pipelined;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public boolean isInactive() {
        return inactive;
    }

    public boolean isInitialScanningComplete() {
        return initialScanningComplete;
    }

    public boolean isInitialIndexingComplete() {
        return initialIndexingComplete;
    }

    public boolean isPollingDisabled() {
        return pollingDisabled;
    }

    public boolean isPaused() {
        return paused;
    }

    public long getPauseEndSeconds() {
        return pauseEndSeconds;
    }

    /**
     * The short form leaves detailed false. It is the only constructor, apart from the GWT one,
     * that can set enabled to false, for example for a disabled repository.
     */
    public RepositoryOperationalSummary(boolean enabled, RepositoryState state) {
        this.enabled = enabled;
        this.state = state;
    }

    public RepositoryOperationalSummary(RepositoryState state, String message, String errorMessage, Map<ProcessingState, Integer> pipelineState, String lastIndexUpdate, RepositoryIndexingDetails indexingDetails, List<ActivityLog> recentActivity, int totalChangesets, int totalIndexingWork, int completedIndexingWork, int completedScanningWork, boolean pipelined, boolean upgrading, boolean inactive, boolean initialScanningComplete, boolean initialIndexingComplete, boolean pollingDisabled, boolean paused, long pauseEndSeconds) {
        // Forced to true, because this constructor takes no enabled argument and so a detailed
        // summary is always of an enabled repository.
        this.enabled = true;
        // Marks the long form so readers can tell it from the short one.
        this.detailed = true;
        this.state = state;
        this.message = message;
        this.errorMessage = errorMessage;
        this.pipelineState = pipelineState;
        this.lastIndexUpdate = lastIndexUpdate;
        this.indexingDetails = indexingDetails;
        this.recentActivity = recentActivity;
        this.totalChangesets = totalChangesets;
        this.totalIndexingWork = totalIndexingWork;
        this.completedIndexingWork = completedIndexingWork;
        this.completedScanningWork = completedScanningWork;
        this.pipelined = pipelined;
        this.upgrading = upgrading;
        this.inactive = inactive;
        this.initialScanningComplete = initialScanningComplete;
        this.initialIndexingComplete = initialIndexingComplete;
        this.pollingDisabled = pollingDisabled;
        this.paused = paused;
        this.pauseEndSeconds = pauseEndSeconds;
    }

    /**
     * The stages a changeset goes through, in order; the names are those of the indexing states.
     */
    public enum ProcessingState implements com.google.gwt.user.client.rpc.IsSerializable {
        /**
         * The constants are declared in stage order, so ordinal() and EnumMap iteration run from
         * SCANNED to COMPLETE. Reordering the constants changes both.
         */
        SCANNED, INFILLED, METADATA_INDEXED, CONTENT_INDEXED, COMPLETE
    }
}
