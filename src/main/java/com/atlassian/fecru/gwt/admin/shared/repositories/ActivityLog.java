package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * One recent activity of a repository: what, when it started and how long it took (milliseconds).
 */
public class ActivityLog implements com.google.gwt.user.client.rpc.IsSerializable {
    private String activity;
    private long startTime;
    private long duration;

    protected ActivityLog() {
    }

    public ActivityLog(String activity, long startTime, long duration) {
        this.activity = activity;
        this.startTime = startTime;
        this.duration = duration;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }
}
