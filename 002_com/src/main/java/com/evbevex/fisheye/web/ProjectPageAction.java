/*
 * Builds the page for a single project chosen by the projectKey request parameter. validate looks
 * up the project and applies the view permission. On failure it leaves the project null, so
 * execute answers 404; for an anonymous user it keeps the project, so execute can send them to
 * login. execute then records the visit and keeps only the content roots whose repositories the
 * user may see. It walks the project's permitted repositories, adding lines of code, commit counts
 * and the latest commit time into fields the view reads, and can instead return the project's
 * activity stream as RSS or as an ajax fragment.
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
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.GroupManager;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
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
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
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
    private GroupManager groupManager;

    @Resource
    private UserManager userManager;

    @Resource
    private RepositoryManager repositoryManager;

    @Resource
    private UserProfileManager userProfileManager;

    /**
     * Read from the application config when the action is constructed; accumulateChangesetStats
     * counts commits through it.
     */
    private CrossRepLuceneIndex crossRepLuceneIndex = AppConfig.getsConfig().getCrossRepLuceneIndex();

    private Project project;
    private int loc;
    private String projectKey;        // request param
    private Set<ContentRoot> paths;

    private HttpServletResponse response;
    private HttpServletRequest request;
    private ActivityStreamHandler activityHandler;
    private String view = "all";

    /**
     * These running totals are filled by collectAllStats and accumulateChangesetStats across every
     * permitted repository and path. lastCommit starts at the epoch, so any real commit date
     * replaces it, and it stays there if no running repository has one.
     */
    private RepositoryHandle defaultRep = null;
    private int commitsThisWeek = 0;
    private int totalCommits = 0;
    private int locThisWeek = 0;
    private Date lastCommit = new Date(0);

    /**
     * Statuses of the default repository and of every permitted repository in the project's
     * constraints, read by the view; as a set, a status reached twice is held once.
     */
    private Set<RepositoryStatus> slurpWarningReps = new HashSet();

    //indicate that we have at least one repository for the project that is slurping and has LOC enabled
    private Boolean locEnabled = false;

    /**
     * Runs before execute and decides which of its branches fires. An unknown key clears
     * projectKey, and a denied logged-in user clears both the key and the project. A denied
     * anonymous user keeps both, so execute can tell this case apart and return LOGIN instead of
     * 404.
     */
    public void validate() {
        if (projectKey != null) {
            project = manager.getProjectByKey(projectKey);
            if (project == null) {
                Logs.APP_LOG.debug("could not find " + projectKey);
                projectKey = null;
                return;
            } else {
                UserLogin userLogin = userManager.getCurrentUser(request);
                //principal can view project?
                if (!canUserViewProject(userLogin)) {
                    // not authorized - send to login page
                    if (userLogin == null) {
                        //not logged in
                        return;
                    }
                    Logs.APP_LOG.debug("permission denied for " + projectKey);
                    projectKey = null;
                    project = null;
                }
            }
        }
    }

    /**
     * Checks the project's permission scheme for the view action. A null login is passed through
     * as it is, so anonymous access depends on the scheme.
     */
    private boolean canUserViewProject(UserLogin userLogin) {
        return PermissionManager.canPrincipalDoAction(project.getPermissionScheme(), userLogin, null, UserActionManager.ACTION_VIEW, groupManager, null);
    }

    public String execute() throws Exception {
        // Either field being null means no key was given or validate rejected the request.
        if (projectKey == null || project == null) {
            ServletUtils.send404(request, response, "No such project");
            return NONE;
        }

        UserLogin userLogin = userManager.getCurrentUser(request);

        //principal can view project
        if (!canUserViewProject(userLogin)) {
            if (userLogin == null) {
                //no-one logged in so redirect them to login page
                return LOGIN;
            }
        }

        updateRecentProjects();

        // Under a Crucible-only license the page shows no content roots.
        if (!AppConfig.getsConfig().getLicense().isCrucibleOnly()) {
            //filter user path set on permission
            paths = filterOnPermission(project.getContentRoots());
        } else {
            //crucible-only license
            paths = Collections.emptySet();
        }

        // Stats are gathered before the result is chosen, so the RSS and ajax variants carry the
        // same totals.
        collectAllStats();
        String result = super.execute();

        //decide whether this is an rss or activity ajax request
        if (SUCCESS.equals(result) && "true".equals(request.getParameter("RSS"))) {
            request.setAttribute("activityStreamRSS", getActivityHandler());
            return "success-rss";
        } else if (SUCCESS.equals(result) && "true".equals(request.getParameter("activityAjax"))) {
            // Called for its side effect: building the handler streams the activity response.
            getActivityHandler();
            return "activity-ajax";
        }
        return result;

    }

    /**
     * A visit is recorded only when the current principal maps to a User, so anonymous visits are
     * not tracked.
     */
    private void updateRecentProjects() {
        User user = userManager.getUserFor(getCurrentUser());
        if (user != null) {
            RecentlyVisitedManager recentlyVisitedManager = SpringContext.getComponentByClass(RecentlyVisitedManager.class);
            recentlyVisitedManager.addItemToHistory(RecentlyVisitedItem.Type.PROJECT, user, project.getProjKey());
        }
    }

    /**
     * Given the raw set of content roots for the project, return only those for accessible repositories for the current user.
     *
     * @param contentRoots the raw content roots
     * @return contentRoots the contentRoots the user has permission to see
     */
    private Set<ContentRoot> filterOnPermission(Set<ContentRoot> contentRoots) {
        // Drops roots that have no repository handle as well as those the user cannot access.
        Set<ContentRoot> filtered = new HashSet<ContentRoot>(contentRoots.size());
        for (ContentRoot contentRoot : contentRoots) {
            RepositoryHandle repHandle = contentRoot.getRepHandle();
            if (repHandle != null && RepositoryUtil.hasPermission(getCurrentUser(), repHandle)) {
                filtered.add(contentRoot);
            }
        }
        return filtered;
    }

    /**
     * Sums line-count changes over every bucket of every series in the data. Buckets whose key is
     * above today's day bucket minus 7 also count toward this week. With today's bucket at 1000,
     * buckets 994 to 1000 count as this week and 993 does not. Results are added to the fields, so
     * calls for several repositories and paths add up.
     */
    private void accumulateStats(BucketDataCollectionTotalled data, TimeZone tz) {
        int loc = 0;
        int locThisWeek = 0;
        BucketData bucketData = data.getLast();
        // With no last bucket the data is treated as empty and nothing is added.
        if (bucketData != null) {
            int oneWeekAgo = PeriodUnit.DAY.dateToBucket(System.currentTimeMillis(), tz) - 7;
            for (Map.Entry<String, BucketDataTotalled> entry : data.entrySet()) {
                for (Int2ObjectMap.Entry<BucketDataElementTotalled> e : entry.getValue().getData().int2ObjectEntrySet()) {
                    BucketDataElementTotalled bde = e.getValue();
                    int bucket = e.getIntKey();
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

    private void collectAllStats() throws RepositoryHandle.StateException, DbException {
        // Only loc is reset here.
        clearAll();

        // The default repository is used only when its name is non-empty, it exists and the user
        // may access it. It sets defaultRep and adds to the status set but not to the totals.
        String defaultRepositoryName = project.getDefaultRepositoryNameIfFisheyeRepository();
        if (!StringUtil.nullOrEmpty(defaultRepositoryName)) {
            RepositoryHandle defaultRepHandle = repositoryManager.getRepository(defaultRepositoryName);
            if (defaultRepHandle != null && RepositoryUtil.hasPermission(getCurrentUser(), defaultRepHandle)) {
                defaultRep = defaultRepHandle;
                slurpWarningReps.add(defaultRep.getStatus());
            }
        }

        RepositoryConstraints repositoryConstraints = ProjectUtil.generateRepositoryConstraint(project);
        for (String rep : repositoryConstraints.getReps()) {
            RepositoryHandle repHandle = repositoryManager.getRepository(rep);
            if (repHandle != null && RepositoryUtil.hasPermission(getCurrentUser(), repHandle)) {
                slurpWarningReps.add(repHandle.getStatus());
                // A repository included whole is measured once from the root path. Otherwise each
                // constrained path is measured separately and the results are summed.
                if (repositoryConstraints.isIncludeWholeRepository(rep)) {
                    getStatsForPath(new Path(), repHandle);
                    accumulateChangesetStats(repHandle, new Path(), AppConfig.getUserTimeZone(request));
                } else {
                    for (Path path : repositoryConstraints.getConstraintsForRep(rep).getPaths()) {
                        getStatsForPath(path, repHandle);
                        accumulateChangesetStats(repHandle, path, AppConfig.getUserTimeZone(request));
                    }
                }
                // locEnabled becomes true if any permitted repository is running with line
                // counting enabled, and never goes back to false.
                if (repHandle.isRunning()) {
                    //if we are slurping and have LOC enabled, show LOC info
                    if (repHandle.getCfg().isLocEnabled()) {
                        locEnabled = true;
                    }
                }
            }
        }
    }

    /**
     * Database and repository-state errors are logged at debug level and skipped, so one
     * unavailable repository leaves the rest of the page intact. Stats are added only when the
     * query returned at least one collection.
     */
    private void getStatsForPath(Path path, RepositoryHandle repHandle) {
        try {
            BucketGraph bucketGraph = repHandle.acquireEngine().getBucketGraph();
            ParameterSetQuery queryParams = new ParameterSetQuery();
            queryParams.setPath(path);
            BucketDataCollectionTotalled repData = bucketGraph.getBuckets(queryParams);
            if (repData.collectionCount() > 0) {
                accumulateStats(repData, bucketGraph.getTimeZone());
            }
        } catch (DbException e) {
            Logs.APP_LOG.debug("DbException", e);
        } catch (RepositoryHandle.StateException e) {
            Logs.APP_LOG.debug("Repository State Exception", e);
        }
    }

    public Set<ContentRoot> getPaths() {
        return paths;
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
        this.loc = 0;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Built once per action and reused on later calls. The page size comes from the user's
     * changesets-per-page profile setting and the time zone from the application config. The
     * search is narrowed to this project and the current view.
     */
    public ActivityStreamHandler getActivityHandler() throws IOException, ServletException {
        if (activityHandler == null) {
            activityHandler = new ActivityStreamHandler(userManager, repositoryManager, null, null, null, false, false);
            int numItems = getUserProfile().getChangesetsPerPage();
            TimeZone tz = AppConfig.getsConfig().getTimezone();
            final ActivityItemSearchParams.Builder searchParams = ActivityItemSearchParams.Builder.fromParams(
                    ActivityStreamHandler.constructSearchParams(request, numItems, tz, view));
            ActivityItemSearchParams searchParams1 = searchParams.project(project).build();
            activityHandler.handleActivityStream(request, response, searchParams1,
                    getCurrentUser(), numItems, view, false);
        }

        return activityHandler;
    }

    public void setActivityHandler(ActivityStreamHandler activityHandler) {
        this.activityHandler = activityHandler;
    }

    /**
     * Falls back to the default profile for anonymous users and when the database lookup fails.
     */
    private UserProfile getUserProfile() {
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
     * Does nothing for a repository that is not running. lastCommit keeps the latest changeset
     * date seen across all calls, and totalCommits adds the changeset count for the repository and
     * path. commitsThisWeek adds a second count limited to changesets from one week before now, in
     * the given time zone.
     */
    private void accumulateChangesetStats(RepositoryHandle handle, Path path, TimeZone tz) throws DbException, RepositoryHandle.StateException {
        if (handle.isRunning()) {
            ChangeSet latestCommit = handle.acquireEngine().getRevisionCache().findLatestChangeset(new Path());
            if (latestCommit != null && latestCommit.getDate() > lastCommit.getTime()) {
                lastCommit = new Date(latestCommit.getDate());
            }

            ChangesetStatsCalculator calculator = new ChangesetStatsCalculator(handle.getName(), null, Collections.<String>emptyList(), path);
            LuceneConnection<CrossRepLuceneIndexes> luceneConnection = crossRepLuceneIndex.getConnection();

            totalCommits += calculator.count(luceneConnection);

            // Adding -1 to WEEK_OF_YEAR moves back seven days from the current instant, for
            // example from Wednesday noon to the previous Wednesday noon.
            Calendar calendar = Calendar.getInstance(tz);
            calendar.add(Calendar.WEEK_OF_YEAR, -1);
            ActivityItemSearchParams.Builder builder = ActivityItemSearchParams.builder().minDate(calendar.getTime());
            builder.maxItems(1)
                    .includeFisheye()
                    .timeZone(tz);

            builder.path(handle.getName(), path);
            calculator = new ChangesetStatsCalculator(builder.build());

            commitsThisWeek += calculator.count(luceneConnection);
        }
    }

    public Set<RepositoryStatus> getSlurpStatuses() {
        return slurpWarningReps;
    }

    public Date getLastCommit() {
        return lastCommit;
    }

    public Boolean getLocEnabled() {
        return locEnabled;
    }

}
