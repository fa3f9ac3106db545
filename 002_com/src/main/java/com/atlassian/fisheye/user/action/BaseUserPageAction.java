/*
 * Base action for pages about one user. A subclass names the target user, and initThenExecute
 * loads that user's explicit and implicit committer mappings per repository. It keeps only
 * repositories the current principal may see and derives counts and a line-of-code flag before
 * running execute. Views then read the users, committer maps, activity stream handler, search
 * monitor and review filter tree, each built on first access and reused for the rest of the
 * request. The request and response must be injected before any stream or view method runs,
 * because those methods read parameters and preferences from them.
 */
package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivityRequestConstants;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.atlassian.fisheye.activity.ActivityStreamTabViewParams;
import com.atlassian.fisheye.activity.RepositoryConstraints;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterState;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterTree;
import com.evbevex.crucible.view.reviewfilters.ReviewFilterTreePresenter;
import com.evbevex.crucible.view.reviewfilters.ReviewFilters;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.filters.TotalityFilter;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseUserPageAction extends ActionSupport
        implements ServletResponseAware, ServletRequestAware, ReviewFilterTreePresenter
{
    @Resource
    private CrucibleUserManager crucibleUserManager;

    @Resource
    protected UserManager userManager;

    @Resource
    private EffectiveUserProvider effectiveUserProvider;

    @Resource
    private UserProfileManager userProfileManager;

    @Resource
    private CommitterUserMappingManager committerUserMappingManager;

    @Resource
    protected TxTemplate txTemplate;

    @Resource
    protected RepositoryManager repositoryManager;

    private String username;

    private User cruUser;

    /**
     * These map a repository name to committer names and are filled by initThenExecute. They start
     * empty so the getters still work when no target user resolves.
     */
    private MultiMap<String, String> committers = new MultiMap<String, String>();
    private MultiMap<String, String> implicitCommitters = new MultiMap<String, String>();

    private User feUser;

    private HttpServletResponse response;
    private HttpServletRequest request;

    private ActivityStreamHandler activityHandler;

    private boolean RSS = false;

    private int numMappings;
    private int numReps;

    /**
     * Null means not yet computed; getHasVisibleCommitters caches its answer here.
     */
    private Boolean hasVisibleCommitters = null;
    private long timeout = ActivityRequestConstants.DEFAULT_TIMEOUT_SHORT;
    private ActivitySearchMonitor activitySearchMonitor;
    private ReviewFilterTree filterTree;
    private boolean isLocEnabled;

    public boolean isRSS() {
        return RSS;
    }

    public void setRSS(final boolean RSS) {
        this.RSS = RSS;
    }

    /**
     * Entry point that prepares the user data. If no username resolves or no FishEye user matches
     * it, execute still runs, but the maps stay empty and the counts stay at zero.
     */
    public String initThenExecute() throws Exception
    {
        username = resolveTargetUser();
        if (username == null || getFeUser() == null) {
            return execute();
        }

        final User user = getFeUser();

        committers = retainRepositoryMappings(committerUserMappingManager.getExplicitCommittersForUser(user));
        implicitCommitters = retainRepositoryMappings(committerUserMappingManager.getImplicitCommittersForUser(user));

        // numMappings counts every committer entry across both maps, while fromReps removes
        // duplicate repository names. For example, repository A with two implicit and one explicit
        // committer gives numMappings 3 and numReps 1.
        numMappings = 0;
        final Set<String> fromReps = new HashSet<String>();
        for (final Map.Entry<String, List<String>> entry : implicitCommitters.entrySet())
        {
            numMappings += entry.getValue().size();
            fromReps.add(entry.getKey());
        }

        for (final Map.Entry<String, List<String>> entry : committers.entrySet())
        {
            numMappings += entry.getValue().size();
            fromReps.add(entry.getKey());
        }
        numReps = fromReps.size();
        isLocEnabled = calcIsLocEnabled(fromReps);
        return execute();
    }

    /**
     * Copies only entries whose repository the repository manager still returns and on which the
     * current principal has permission; a dropped repository loses all its committers.
     */
    private MultiMap<String, String> retainRepositoryMappings(MultiMap<String, String> mappings)
    {
        final MultiMap<String, String> active = new MultiMap<String, String>();
        for (Map.Entry<String, List<String>> mapping : mappings.entrySet())
        {
            final String repoName = mapping.getKey();
            RepositoryHandle repositoryHandle = repositoryManager.getRepository(repoName);
            if (repositoryHandle != null && RepositoryUtil.hasPermission(getCurrentPrincipal(), repositoryHandle))
            {
                active.addAll(repoName, mapping.getValue());
            }
        }
        return active;
    }

    @Override
    public String execute() throws Exception
    {
        return super.execute();
    }

    /**
     * This method should return the username for the validated user in question.
     */
    protected abstract String resolveTargetUser();

    /**
     * Builds a handler around the shared search monitor and immediately runs the stream for the
     * current request, using the current principal and the effective user's page size.
     */
    private ActivityStreamHandler computeActivityStream() throws IOException, ServletException
    {
        ActivityStreamHandler handler = new ActivityStreamHandler(userManager,
                repositoryManager,
                null,
                null,
                null,
                false,
                false,
                getActivitySearchMonitor());

        final String view = getView();
        handler.handleActivityStream(getRequest(), getResponse(), getActivityItemSearchParam(view),
                getCurrentPrincipal(),
                getUserProfile().getChangesetsPerPage(),
                view,
                false);

        return handler;
    }

    /**
     * An explicit view parameter wins; otherwise the saved activityStreamView preference is used.
     */
    private String getView() {
        final String view = getRequest().getParameter("view");
        return view == null ? PreferenceManager.getPreference(request, "activityStreamView") : view;
    }

    /**
     * Falls back to the default profile when there is no effective user.
     */
    private UserProfile getUserProfile() {
        final User user = effectiveUserProvider.getEffectiveUser();
        return user != null ? user.getUserProfile() : UserProfileManager.DEFAULT_PROFILE;
    }

    protected ActivityItemSearchParams getActivityItemSearchParam(String view) {
        final TimeZone timezone = AppConfig.getsConfig().getTimezone();
        return ActivityStreamHandler.constructSearchParams(getRequest(),
                getUserProfile().getChangesetsPerPage(),
                timezone,
                view);
    }

    private void addCommitters(RepositoryConstraints repConstraints, MultiMap<String,String> committerMap)
    {
        for (Map.Entry<String, List<String>> e : committerMap.entrySet())
        {
            for (String committer : e.getValue())
            {
                repConstraints.addCommitter(e.getKey(), committer);
            }
        }
    }

    /**
     * Returns a new merged map on each call. Explicit committers are added before implicit ones,
     * so both sources for the same repository appear under one key.
     */
    public MultiMap<String, String> getRep2CommittersMap()
    {
        final MultiMap<String, String> allCommitters = new MultiMap<String, String>();
        allCommitters.addAll(committers);
        allCommitters.addAll(implicitCommitters);
        return allCommitters;
    }

    protected boolean isCrucibleUser() throws DbException
    {
        String userName = getUserName();
        // Returns false outside Crucible or when no username resolved, without asking the user
        // manager.
        return AppConfig.isCrucible() && userName != null && userManager.isCrucibleEnabled(userName);
    }

    protected Principal getCurrentPrincipal()
    {
        return TotalityFilter.getCurrentPrincipal();
    }

    public String getUserName()
    {
        return username;
    }

    /**
     * Looked up once and cached. On DbException the error is logged and null is returned, and
     * because the field stays null the lookup is tried again on the next call.
     */
    public User getCruUser()
    {
        if (cruUser == null)
        {
            try
            {
                cruUser = crucibleUserManager.findUserByName(getUserName());
            }
            catch (DbException e)
            {
                Logs.APP_LOG.error("Error retrieving Crucible user", e);
            }
        }

        return cruUser;
    }

    public Map<String, List<String>> getCommitters()
    {
        return committers.map();
    }

    /**
     * Same caching as getCruUser. initThenExecute calls this twice, so a failed first lookup is
     * retried once there.
     */
    public User getFeUser()
    {
        if (feUser == null)
        {
            try
            {
                feUser = userManager.getUser(getUserName());
            }
            catch (DbException e)
            {
                Logs.APP_LOG.error("Error retrieving FishEye user", e);
            }
        }

        return feUser;
    }

    /**
     * Besides caching, this stores the handler as the activityStreamHandler request attribute on
     * every call. Views that read that attribute need this getter to have run first.
     */
    public ActivityStreamHandler getActivityHandler() throws IOException, ServletException
    {
        if (activityHandler == null)
        {
            activityHandler = computeActivityStream();
        }
        request.setAttribute("activityStreamHandler", activityHandler);
        return activityHandler;
    }

    public Map<String, List<String>> getImplicitCommitters()
    {
        return implicitCommitters.map();
    }

    public void setServletResponse(HttpServletResponse response)
    {
        this.response = response;
    }

    public void setServletRequest(HttpServletRequest request)
    {
        this.request = request;
    }

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    /**
     * Starts from all mapped repository names and removes those that are among the effective
     * principal's visible repositories but not running. Names missing from the visible list are
     * kept. The result is true if any name remains and is computed once.
     */
    public boolean getHasVisibleCommitters()
    {
        if (hasVisibleCommitters == null)
        {
            Set<String> reps = new HashSet<String>(committers.size() + implicitCommitters.size());
            reps.addAll(committers.keySet());
            reps.addAll(implicitCommitters.keySet());
            
            List<RepositoryHandle> visibleReps = RepositoryUtil.repositories(txTemplate.getEffectivePrincipal());
            for (RepositoryHandle rep : visibleReps)
            {
                if (reps.contains(rep.getName()) && !rep.isRunning())
                {
                    reps.remove(rep.getName());
                }
            }
            hasVisibleCommitters = reps.size() > 0;
        }
        return hasVisibleCommitters;
    }

    public void setNumMappings(final int numMappings) {
        this.numMappings = numMappings;
    }

    public int getNumMappings() {
        return numMappings;
    }

    public void setNumReps(final int numReps) {
        this.numReps = numReps;
    }

    public int getNumReps() {
        return numReps;
    }

    public boolean getUseGraphael()
    {
        return false;
    }

    public long getTimeout()
    {
        return timeout;
    }

    /**
     * Only affects a monitor not yet created.
     */
    public void setTimeout(final int timeout)
    {
        this.timeout = timeout;
    }

    public ActivitySearchMonitor getActivitySearchMonitor()
    {
        if (activitySearchMonitor == null)
        {
            activitySearchMonitor = new ActivitySearchMonitor(timeout);
        }
        return activitySearchMonitor;
    }

    /**
     * Uses the same view, page size and search parameters as the stream, so the tab matches the
     * stream it shows.
     */
    public ActivityStreamTabViewParams getTabViewParams() throws ServletException
    {
        final String view = getView();
        return ActivityStreamTabViewParams.create(request,
                getUserProfile().getChangesetsPerPage(),
                getView(),
                getActivityItemSearchParam(view),
                false);
    }

    public ReviewFilterTree getReviewFilterTree()
    {
        if (filterTree == null)
        {
            // The tree starts on the inbox filter for the target's Crucible user, which is null if
            // that lookup failed.
            ReviewFilterState filterState = new ReviewFilterState(getCruUser(), ReviewFilters.FilterKey.INBOX, "BaseUserPageAction");
            filterTree = new ReviewFilterTree(filterState);
        }
        return filterTree;
    }

    /**
     * Returns true as soon as one named repository is running with line-of-code enabled; an empty
     * set yields false.
     */
    public boolean calcIsLocEnabled(Set<String> fromReps)
    {
        for (String repName : fromReps)
        {
            RepositoryHandle rep = repositoryManager.getRepository(repName);
            if (rep.isRunning() && rep.getCfg().isLocEnabled()) return true;
        }
        return false;
    }
    
    public boolean isLocEnabled()
    {
        return isLocEnabled;
    }
}
