/*
 * Serves a project's summary page. validate resolves the project from its key and drops it when a
 * logged-in user may not see it. execute then sends a 404, sends an anonymous user to the login
 * page, or records the visit, keeps the content roots the user may read and gathers repository
 * statistics before choosing a result. The statistics (lines of code, weekly lines, commit counts,
 * latest commit date and repository statuses) are summed into instance fields across every
 * permitted repository and path. The activity stream is built lazily and cached for the RSS and
 * Ajax results.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.atlassian.fisheye.bucket.BucketData;
import com.atlassian.fisheye.bucket.BucketDataCollectionTotalled;
import com.atlassian.fisheye.bucket.BucketDataElementTotalled;
import com.atlassian.fisheye.bucket.BucketDataTotalled;
import com.atlassian.fisheye.bucket.BucketGraph;
import com.atlassian.fisheye.bucket.ParameterSetQuery;
import com.atlassian.fisheye.bucket.PeriodUnit;
import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.csindex.ChangesetStatsCalculator;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndex;
import com.evbevex.fisheye.lucene.CrossRepLuceneIndexes;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.model.ContentRoot;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectPageAction extends ActionSupport implements ServletResponseAware, ServletRequestAware {

    @Resource
    private ProjectManager manager;

    @Resource
    private UserManager userManager;

    @Resource
    private RepositoryManager repositoryManager;

    @Resource
    private UserProfileManager userProfileManager;

    @Resource
    private PermissionManager permissionManager;

    @Resource
    private CommitterUserMappingManager committerUserMappingManager;

    /**
     * Taken from the global configuration when the action is constructed; accumulateChangesetStats
     * opens a connection on it for each path it counts.
     */
    private CrossRepLuceneIndex crossRepLuceneIndex = AppConfig.getsConfig().getCrossRepLuceneIndex();

    private Project project;
    private int loc;
    private String projectKey;
    private Set<ContentRoot> paths;
    private HttpServletResponse response;
    private HttpServletRequest request;
    private ActivityStreamHandler activityHandler;
    /**
     * Defaults to "all" and is passed both to the activity search parameters and to the activity
     * handler itself.
     */
    private String view = "all";
    /**
     * Stays null unless the project names a default repository that exists and the current user
     * has permission on it.
     */
    private RepositoryHandle defaultRep = null;
    private int commitsThisWeek = 0;
    private int totalCommits = 0;
    private int locThisWeek = 0;
    /**
     * Starts at epoch zero so that any real revision date replaces it; the page sees epoch zero
     * when no running repository yielded a revision.
     */
    private Date lastCommit = new Date(0);
    /**
     * Holds the status of the permitted default repository and of each permitted constrained
     * repository, for the view to report.
     */
    private Set<RepositoryStatus> slurpWarningReps = new HashSet<RepositoryStatus>();
    /**
     * Becomes true once any permitted constrained repository is running with LOC enabled; it is
     * never set back to false.
     */
    private Boolean locEnabled = false;

    /**
     * An unknown key clears projectKey. A logged-in user without visibility has both key and
     * project cleared. An anonymous user keeps the project, so execute can offer a login instead
     * of a 404.
     */
    public void validate() {
        if (projectKey != null) {
            project = manager.getProjectByKey(projectKey);
            if (project == null) {
                Logs.APP_LOG.debug("could not find " + projectKey);
                projectKey = null;
                return;
            }
            final UserLogin currentUser = userManager.getCurrentUser(request);
            if (!canUserViewProject(currentUser) && currentUser != null) {
                Logs.APP_LOG.debug("permission denied for " + projectKey);
                projectKey = null;
                project = null;
                return;
            }
        }
    }

    /**
     * The user may be null for an anonymous request; the permission manager decides visibility in
     * that case too.
     */
    private boolean canUserViewProject(UserLogin user) {
        return permissionManager.isProjectVisible(user, project);
    }

    @RequireSecurityToken(false)
    public String execute() throws Exception {
        // Reached when no key was given or validate rejected it, which includes a logged-in user
        // who may not see the project; such a user gets a 404, not a permission error.
        if (projectKey == null || project == null) {
            ServletUtils.send404(request, response, "No such project");
            return "none";
        }
        final UserLogin currentUser = userManager.getCurrentUser(request);
        // Only an anonymous user can still fail visibility here, because validate already cleared
        // the project for logged-in users.
        if (!canUserViewProject(currentUser) && currentUser == null) {  // show the login page
            return "login";
        }
        updateRecentProjects();
        // Under a Crucible-only license there are no checkout paths, and the empty set keeps
        // getPaths non-null for the view.
        if (!AppConfig.getsConfig().getLicense().isCrucibleOnly()) {
            // get the paths to checkout
            paths = filterOnPermission(project.getContentRoots());
        } else {
            paths = Collections.emptySet();
        }
        // Statistics are gathered before the result is picked, so the plain, RSS and Ajax results
        // all carry them.
        collectAllStats();
        final String result = super.execute();
        // For RSS the handler goes into a request attribute; its first call also renders the
        // stream.
        if ("success".equals(result) && "true".equals(request.getParameter("RSS"))) {
            request.setAttribute("activityStreamRSS", getActivityHandler());
            return "success-rss";
        } else if ("success".equals(result) && "true".equals(request.getParameter("activityAjax"))) {
            // Called only to write the activity stream to the response; the returned handler is
            // not needed here.
            getActivityHandler();
            return "activity-ajax";
        } else {
            return result;
        }
    }

    /**
     * add this project to the current user's list of recently visited projects
     */
    private void updateRecentProjects() {
        // History is recorded only when a local User is found for the current principal.
        User localUser = userManager.getUserFor(getCurrentUser());
        if (localUser != null) {
            RecentlyVisitedManager recentManager =
                    SpringContext.getComponentByClass(RecentlyVisitedManager.class);
            recentManager.addItemToHistory(RecentlyVisitedItem.Type.PROJECT, localUser, project.getProjKey());
        }
    }


    /**
     * @param contentRoots all the content roots for the project
     * @return only the ones the current user has permission to access
     */
    private Set<ContentRoot> filterOnPermission(Set<ContentRoot> contentRoots) {
        // Roots are dropped when they have no repository handle as well as when the permission
        // check fails.
        final Set<ContentRoot> filtered = new HashSet<ContentRoot>(contentRoots.size());
        for (ContentRoot contentRoot : contentRoots) {
            RepositoryHandle repHandle = contentRoot.getRepHandle();
            if (repHandle != null && RepositoryUtil.hasPermission(getCurrentUser(), repHandle)) {
                filtered.add(contentRoot);
            }
        }
        return filtered;
    }

    /**
     * Sums every bucket's line-count change into loc and the changes in buckets of the last seven
     * days into locThisWeek, then adds both to the fields so that several paths and repositories
     * add up. Example: if today is day bucket 1000, oneWeekAgo is 993, so buckets 994 to 1000
     * count toward the weekly total.
     */
    private void accumulateStats(BucketDataCollectionTotalled data, TimeZone tz) {
        int loc = 0;
        int locThisWeek = 0;
        // A collection with no last bucket contributes nothing to either total.
        final BucketData lastBucket = data.getLast();
        if (lastBucket != null) {
            final int oneWeekAgo =
                    PeriodUnit.DAY.dateToBucket(System.currentTimeMillis(), tz) -
                            7;
            for (Map.Entry<String, BucketDataTotalled> entry : data.entrySet()) {
                for (Int2ObjectMap.Entry<BucketDataElementTotalled> e : entry.getValue().getData().int2ObjectEntrySet()) {
                    BucketDataElementTotalled bde = e.getValue();
                    final int bucket = e.getIntKey();
                    // Strictly greater, so the bucket exactly seven days back is excluded from the
                    // weekly total.
                    if (bucket > oneWeekAgo) {
                        locThisWeek += bde.getLinecountChange();
                    }
                    loc += bde.getLinecountChange();
                }
            }
        }

        this.loc += loc;
        this.locThisWeek += locThisWeek;
    }


    /**
     * A project may rely on fisheye analyzed stats from a repository indirectly, through {@link Project#getDefaultRepositoryNameIfFisheyeRepository()} or {@link Project#getContentRoots()} paths.
     */
    private void collectAllStats() throws RepositoryHandle.StateException, DbException {
        // Only loc is reset; the other totals keep their current values and keep being added to
        // below.
        clearAll();
        // first, folder permission on the default repository
        String defaultRepositoryName = project.getDefaultRepositoryNameIfFisheyeRepository();
        if (!StringUtil.nullOrEmpty(defaultRepositoryName)) {
            RepositoryHandle defaultRepHandle = repositoryManager.getRepository(defaultRepositoryName);
            if (defaultRepHandle != null && RepositoryUtil.hasPermission(getCurrentUser(), defaultRepHandle)) {
                defaultRep = defaultRepHandle;
                slurpWarningReps.add(defaultRep.getStatus());
            }
        }

        // secondly, folder permissions on all paths
        final RepositoryConstraints repositoryConstraints = ProjectUtil.generateRepositoryConstraint(project);
        for (String rep : repositoryConstraints.getReps()) {
            final RepositoryHandle repHandle = repositoryManager.getRepository(rep);
            if (repHandle != null && RepositoryUtil.hasPermission(getCurrentUser(), repHandle)) {
                slurpWarningReps.add(repHandle.getStatus());
                // A whole repository is queried once at its root; otherwise each constrained path
                // is queried and added separately.
                if (repositoryConstraints.isIncludeWholeRepository(rep)) {
                    getStatsForPath(Path.ROOT, repHandle);
                    accumulateChangesetStats(repHandle, Path.ROOT, AppConfig.getUserTimeZone(request));
                } else {
                    for (Path path : repositoryConstraints.getConstraintsForRep(rep).getPaths()) {
                        getStatsForPath(path, repHandle);
                        accumulateChangesetStats(repHandle, path, AppConfig.getUserTimeZone(request));
                    }
                }
                if(repHandle.isRunning() && repHandle.getCfg().isLocEnabled()) {
                    locEnabled = true;
                }
            }
        }
    }

    /**
     * DbException and StateException are logged at debug and swallowed, so an unavailable
     * repository leaves the totals unchanged instead of failing the page.
     */
    private void getStatsForPath(Path path, RepositoryHandle repHandle) {
        try {
            BucketGraph bucketGraph = repHandle.acquireEngine().getBucketGraph();
            ParameterSetQuery queryParams = new ParameterSetQuery();
            queryParams.setPath(path);
            BucketDataCollectionTotalled repData = bucketGraph.getBuckets(queryParams);
            // An empty collection is skipped, so accumulateStats only sees data that has buckets.
            if (repData.collectionCount() > 0) {
                accumulateStats(repData, bucketGraph.getTimeZone());
            }
        } catch (DbException e) {
            Logs.APP_LOG.debug("DbException", e);
        } catch (RepositoryHandle.StateException e) {
            Logs.APP_LOG.debug("Repository State Exception", e);
        }
    }

    /**
     * @return a set of Paths to checkout for this project. May be empty if all paths are private.
     */
    public Set<ContentRoot> getPaths() {
        return this.paths;
    }

    public void setPaths(Set<ContentRoot> paths) {
        this.paths = paths;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public int getLoc() {
        return loc;
    }

    public void setLoc(int loc) {
        this.loc = loc;
    }


    public void clearAll() {
        loc = 0;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setServletResponse(HttpServletResponse httpServletResponse) {
        this.response = httpServletResponse;
    }

    public void setServletRequest(HttpServletRequest httpServletRequest) {
        this.request = httpServletRequest;
    }


    /**
     * Built once per action instance. The first call writes the stream to the response for this
     * project, with the page size from the user's profile and the server's configured time zone.
     * Later calls, or a handler supplied through setActivityHandler, return without rendering
     * again.
     */
    public ActivityStreamHandler getActivityHandler() throws IOException, ServletException {
        if (activityHandler == null) {
            activityHandler = new ActivityStreamHandler(userManager, repositoryManager, null, null, null, false, false,
                    committerUserMappingManager);
            final UserProfile profile = getUserProfile();
            final int activityListSize = profile.getChangesetsPerPage();
            final TimeZone timeZone = AppConfig.getsConfig().getTimezone();
            ActivityItemSearchParams searchParams = ActivityItemSearchParams.Builder.fromParams(
                    ActivityStreamHandler.constructSearchParams(request, activityListSize, timeZone, view))
                    .project(project).build();
            activityHandler.handleActivityStream(request, response, searchParams, getCurrentUser(), activityListSize, view, false);
        }
        return activityHandler;
    }

    public void setActivityHandler(ActivityStreamHandler activityHandler) {
        this.activityHandler = activityHandler;
    }

    private UserProfile getUserProfile() {
        // The default profile is used for anonymous users and, after logging a warning, when
        // loading the profile throws a DbException.
        UserProfile profile = UserProfileManager.DEFAULT_PROFILE;
        if (getCurrentUser() != null) {
            try {
                profile = userProfileManager.getProfile(getCurrentUser().getUserName());
            } catch (DbException e) {
                Logs.APP_LOG.warn("unable to get user profile for principal '" + getCurrentUser() + "'", e);
            }
        }
        return profile;
    }

    /**
     * Looked up from the request on every call rather than cached.
     */
    private Principal getCurrentUser() {
        return userManager.getCurrentUser(request);
    }

    public RepositoryHandle getDefaultRep() {
        return defaultRep;
    }

    public int getCommitsThisWeek() {
        return commitsThisWeek;
    }

    public int getTotalCommits() {
        return totalCommits;
    }

    public int getLocThisWeek() {
        return locThisWeek;
    }

    /**
     * Skips repositories that are not running. Otherwise it raises lastCommit to the path's latest
     * revision date if later, adds the count of all changesets under the path to totalCommits, and
     * adds the count of those since one week ago in tz to commitsThisWeek.
     */
    private void accumulateChangesetStats(RepositoryHandle handle, Path path, TimeZone tz) throws DbException, RepositoryHandle.StateException {
        if (!handle.isRunning()) {
            return;
        }
        FileRevision latestFileRevision = handle.acquireEngine().getRevisionCache().getLatestFileRevision(path);
        if (latestFileRevision != null && latestFileRevision.getDate() > lastCommit.getTime()) {
            lastCommit = new Date(latestFileRevision.getDate());
        }
        // Counts every changeset of this repository under the path, with no further constraints,
        // through the cross-repository index.
        ChangesetStatsCalculator calculator =
                new ChangesetStatsCalculator(handle.getName(), null, Collections.emptyList(), path);
        LuceneConnection<CrossRepLuceneIndexes> luceneConnection = crossRepLuceneIndex.getConnection();
        totalCommits += calculator.count(luceneConnection);

        // Count changesets in last week
        Calendar calendar = Calendar.getInstance(tz);
        // Moves the current time back one week in the given time zone; for example, a call on a
        // Wednesday at noon gives the previous Wednesday at noon as the lower bound.
        calendar.add(Calendar.WEEK_OF_YEAR, -1);
        ActivityItemSearchParams.Builder builder =
                ActivityItemSearchParams.builder().minDate(calendar.getTime());
        // The weekly query covers Fisheye items of this repository and path from that lower bound
        // onward.
        builder.maxItems(1).includeFisheye().timeZone(tz);
        builder.path(handle.getName(), path);
        calculator = new ChangesetStatsCalculator(builder.build());
        commitsThisWeek += calculator.count(luceneConnection);
    }

    public Set<RepositoryStatus> getSlurpStatuses() {
        return slurpWarningReps;
    }

    public Date getLastCommit() {
        return lastCommit;
    }

    /**
     * @return True if LOC is enabled on any running repository in the project.
     */
    public Boolean getLocEnabled() {
        return locEnabled;
    }

}
