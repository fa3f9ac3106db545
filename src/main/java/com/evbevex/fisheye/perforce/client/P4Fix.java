/*
 * Holds one job fix as "p4 fixes" reports it: the job name, the fixing changelist, the date and
 * the user. The constructor sets all fields, which are only read afterwards.
 */
package com.evbevex.fisheye.perforce.client;

/**
 * A job that a changelist fixed.
 */
public class P4Fix {

    private final String jobName;
    private final long changeId;
    private final long date;
    private final String user;

    /**
     * @param date seconds since 1970, as "p4 fixes" gives it
     */
    public P4Fix(String jobName, long changeId, long date, String user) {
        this.jobName = jobName;
        this.changeId = changeId;
        this.date = date;
        this.user = user;
    }

    public String getJobName() {
        return jobName;
    }

    public long getChangeId() {
        return changeId;
    }

    /**
     * Seconds, unlike the millisecond times held by P4ChangeList and P4Label.
     */
    public long getDate() {
        return date;
    }

    public String getUser() {
        return user;
    }

    /**
     * Leaves out the date and user; job "job000012" fixed by change 40 prints "job000012 fixed by
     * 40".
     */
    @Override
    public String toString() {
        return jobName + " fixed by " + changeId;
    }
}
