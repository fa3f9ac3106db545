package com.atlassian.crucible.actions;

/**
 * An interval during which a review was in one state, for the history chart.
 */
public class ReviewStateEvent {
    private final String state;
    private final long timeStart;
    private final long timeEnd;

    public ReviewStateEvent(String state, long timeStart, long timeEnd) {
        this.state = state;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
    }

    public String getState() {
        return state;
    }

    public long getTimeStart() {
        return timeStart;
    }

    public long getTimeEnd() {
        return timeEnd;
    }
}
