package com.atlassian.crucible.spi.data;

/**
 * A reviewer of a review, with whether and when they completed it and the time they spent on it.
 */
public class ReviewerData extends UserData {
    private final boolean completed;
    private Long completionStatusChangeDate;
    private Long timeSpent;

    public ReviewerData(String userName, String displayName, String avatarUrl, boolean completed) {
        super(userName, displayName, null, avatarUrl);
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Long getCompletionStatusChangeDate() {
        return completionStatusChangeDate;
    }

    public void setCompletionStatusChangeDate(Long completionStatusChangeDate) {
        this.completionStatusChangeDate = completionStatusChangeDate;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(Long timeSpent) {
        this.timeSpent = timeSpent;
    }
}
