/*
 * Carries the changelog page's data on top of the shared repository state: activity-stream search
 * params, the changelog and repository explorers, path info, this-week statistics, the last commit
 * date and display flags. An action builds it from the dispatcher's BaseActionParams and fills it
 * through the setters, and the JSP reads it back through the getters. Until they are set, numbers
 * read 0, flags read false and objects read null.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.evbevex.fisheye.model.CommitterDisplayDetails;
import com.evbevex.fisheye.web.FishEyePathInfo;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the changelog page shows.
 */
public class ChangelogServletParams extends BaseActionParams {
    private ActivityItemSearchParams activityStreamParams;
    private boolean expand;
    private long commitsThisWeek;
    private Date lastCommit;
    private FisheyeRepositoryExplorer repositoryExplorer;
    private FishEyePathInfo pathInfo;
    private int maxFilesPerChangeset;
    /**
     * Under the JavaBeans naming rule, a name whose first two letters are capitals keeps its case,
     * so isRSS and setRSS expose a property named RSS, not rSS.
     */
    private boolean RSS;
    /**
     * Created empty and has no setter: the action fills it by adding to the list that
     * getAvailableCommitters returns.
     */
    private List<CommitterDisplayDetails> availableCommitters = new ArrayList<CommitterDisplayDetails>();
    private FisheyeChangelogExplorer changelog;
    private String view;
    private int linesAddedThisWeek;
    private int totalLoc;

    /**
     * Copies the base's repository name, preferences, paths, wayback spec, watch state and any
     * cached engine; the changelog-only fields start unset.
     */
    public ChangelogServletParams(BaseActionParams base) {
        super(base);
    }

    public ActivityItemSearchParams getActivityStreamParams() {
        return activityStreamParams;
    }

    public void setActivityStreamParams(ActivityItemSearchParams activityStreamParams) {
        this.activityStreamParams = activityStreamParams;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public long getCommitsThisWeek() {
        return commitsThisWeek;
    }

    public void setCommitsThisWeek(long commitsThisWeek) {
        this.commitsThisWeek = commitsThisWeek;
    }

    public Date getLastCommit() {
        return lastCommit;
    }

    public void setLastCommit(Date lastCommit) {
        this.lastCommit = lastCommit;
    }

    public FisheyeRepositoryExplorer getRepositoryExplorer() {
        return repositoryExplorer;
    }

    public void setRepositoryExplorer(FisheyeRepositoryExplorer repositoryExplorer) {
        this.repositoryExplorer = repositoryExplorer;
    }

    public FishEyePathInfo getPathInfo() {
        return pathInfo;
    }

    public void setPathInfo(FishEyePathInfo pathInfo) {
        this.pathInfo = pathInfo;
    }

    public int getMaxFilesPerChangeset() {
        return maxFilesPerChangeset;
    }

    public void setMaxFilesPerChangeset(int maxFilesPerChangeset) {
        this.maxFilesPerChangeset = maxFilesPerChangeset;
    }

    public boolean isRSS() {
        return RSS;
    }

    public void setRSS(boolean RSS) {
        this.RSS = RSS;
    }

    /**
     * Returns this same list, not a copy, so anything a caller adds shows up on the page.
     */
    public List<CommitterDisplayDetails> getAvailableCommitters() {
        return availableCommitters;
    }

    public FisheyeChangelogExplorer getChangelog() {
        return changelog;
    }

    public void setChangelog(FisheyeChangelogExplorer changelog) {
        this.changelog = changelog;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public int getLinesAddedThisWeek() {
        return linesAddedThisWeek;
    }

    public void setLinesAddedThisWeek(int linesAddedThisWeek) {
        this.linesAddedThisWeek = linesAddedThisWeek;
    }

    public int getTotalLoc() {
        return totalLoc;
    }

    public void setTotalLoc(int totalLoc) {
        this.totalLoc = totalLoc;
    }
}
