/*
 * Gathers the committer page's data: the committer name, a User, first and last commit dates,
 * all-time and this-week totals for commits, file revisions and lines, the activity stream handler
 * and the popup summary. It is built by copying the dispatcher's BaseActionParams, then filled
 * through the setters for the JSP to read. Commit totals are long, while file revision and line
 * counts are int. Until set, every count reads 0 and dates and objects read null.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.evbevex.fisheye.web.CommitterPageAction;

import java.util.Date;

/**
 * What the committer page shows.
 */
public class CommitterPageParams extends BaseActionParams {
    private ActivityStreamHandler activityStreamHandler;
    /**
     * As in the other page beans, isRSS and setRSS make a bean property named RSS, because the
     * name's first two letters are capitals.
     */
    private boolean RSS;
    private String committer;
    private Date dateFirstCommitted;
    private Date dateLastCommitted;
    private int fileRevisionsThisWeek;
    private boolean implicitlyMapped;
    private boolean isThisPageTheCurrentUser;
    private int loc;
    private int locThisWeek;
    private CommitterPageAction.PopupSummaryData popupSummaryData;
    private long totalCommits;
    private long totalCommitsThisWeek;
    private int totalFileRevisions;
    /**
     * Settable, unlike the final user in ChangesetJspParams, and null until setUser is called.
     */
    private User user;

    /**
     * Copies the base's shared state, including any engine it has already acquired; the
     * committer-only fields start unset.
     */
    public CommitterPageParams(BaseActionParams base) {
        super(base);
    }

    public ActivityStreamHandler getActivityStreamHandler() {
        return activityStreamHandler;
    }

    public void setActivityStreamHandler(ActivityStreamHandler activityStreamHandler) {
        this.activityStreamHandler = activityStreamHandler;
    }

    public boolean isRSS() {
        return RSS;
    }

    public void setRSS(boolean RSS) {
        this.RSS = RSS;
    }

    public String getCommitter() {
        return committer;
    }

    public void setCommitter(String committer) {
        this.committer = committer;
    }

    public Date getDateFirstCommitted() {
        return dateFirstCommitted;
    }

    public void setDateFirstCommitted(Date dateFirstCommitted) {
        this.dateFirstCommitted = dateFirstCommitted;
    }

    public Date getDateLastCommitted() {
        return dateLastCommitted;
    }

    public void setDateLastCommitted(Date dateLastCommitted) {
        this.dateLastCommitted = dateLastCommitted;
    }

    public int getFileRevisionsThisWeek() {
        return fileRevisionsThisWeek;
    }

    public void setFileRevisionsThisWeek(int fileRevisionsThisWeek) {
        this.fileRevisionsThisWeek = fileRevisionsThisWeek;
    }

    public boolean isImplicitlyMapped() {
        return implicitlyMapped;
    }

    public void setImplicitlyMapped(boolean implicitlyMapped) {
        this.implicitlyMapped = implicitlyMapped;
    }

    /**
     * Bean introspection treats the two accessors as separate properties: this is-getter gives a
     * read-only property named thisPageTheCurrentUser, while setIsThisPageTheCurrentUser gives a
     * write-only property named isThisPageTheCurrentUser. Code that calls the methods directly is
     * not affected.
     */
    public boolean isThisPageTheCurrentUser() {
        return isThisPageTheCurrentUser;
    }

    public void setIsThisPageTheCurrentUser(boolean isThisPageTheCurrentUser) {
        this.isThisPageTheCurrentUser = isThisPageTheCurrentUser;
    }

    public int getLoc() {
        return loc;
    }

    public void setLoc(int loc) {
        this.loc = loc;
    }

    public int getLocThisWeek() {
        return locThisWeek;
    }

    public void setLocThisWeek(int locThisWeek) {
        this.locThisWeek = locThisWeek;
    }

    public CommitterPageAction.PopupSummaryData getPopupSummaryData() {
        return popupSummaryData;
    }

    public void setPopupSummaryData(CommitterPageAction.PopupSummaryData popupSummaryData) {
        this.popupSummaryData = popupSummaryData;
    }

    public long getTotalCommits() {
        return totalCommits;
    }

    public void setTotalCommits(long totalCommits) {
        this.totalCommits = totalCommits;
    }

    public long getTotalCommitsThisWeek() {
        return totalCommitsThisWeek;
    }

    public void setTotalCommitsThisWeek(long totalCommitsThisWeek) {
        this.totalCommitsThisWeek = totalCommitsThisWeek;
    }

    public int getTotalFileRevisions() {
        return totalFileRevisions;
    }

    public void setTotalFileRevisions(int totalFileRevisions) {
        this.totalFileRevisions = totalFileRevisions;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
