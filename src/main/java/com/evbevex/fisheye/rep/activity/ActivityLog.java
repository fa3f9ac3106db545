package com.evbevex.fisheye.rep.activity;

/**
 * One piece of work a repository did or is doing (an external command, a directory scan), with
 * when it started, how long it took and how it ended; kept in the repository's recent history.
 */
public class ActivityLog {

    private final String activity;
    private final long startTime;
    private long endTime = -1;
    private String error;

    public ActivityLog(String activity) {
        this.activity = activity;
        this.startTime = System.currentTimeMillis();
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * @return how long the work took in milliseconds, or has taken so far while it runs
     */
    public long getDuration() {
        return (endTime == -1 ? System.currentTimeMillis() : endTime) - startTime;
    }

    public boolean isFinished() {
        return endTime != -1;
    }

    public void finished() {
        endTime = System.currentTimeMillis();
    }

    public void finishedWithError(String message) {
        error = message;
        finished();
    }

    /**
     * @return the error the work ended with, null when it succeeded or still runs
     */
    public String getError() {
        return error;
    }

    @Override
    public String toString() {
        return activity + (isFinished() ? " (" + getDuration() + " ms" + (error == null ? ")" : ", " + error + ")") : " (running)");
    }
}
