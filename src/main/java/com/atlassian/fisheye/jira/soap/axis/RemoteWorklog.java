/*
 * Axis bean sent as the worklog argument of the three addWorklog operations of JiraSoapService.
 * Time spent is a free-form string passed through unparsed, and the start date is a Calendar. It
 * declares no constructor, so callers build it with the implicit no-argument one and the setters.
 */
package com.atlassian.fisheye.jira.soap.axis;

/**
 * Time logged against a remote issue.
 */
public class RemoteWorklog implements java.io.Serializable {
    private String author;
    private String comment;
    private java.util.Calendar startDate;
    private String timeSpent;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public java.util.Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Calendar startDate) {
        this.startDate = startDate;
    }

    public String getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(String timeSpent) {
        this.timeSpent = timeSpent;
    }
}
