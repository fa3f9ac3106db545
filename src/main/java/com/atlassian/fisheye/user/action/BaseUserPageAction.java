/*
 * Shared base for user pages that show an activity stream. Subclasses name the target user, and
 * this class builds the stream on demand as the effective principal, using the effective user's
 * page size or the default profile when nobody is logged in. The framework injects the request and
 * response. The stream, the tab view parameters and the search parameters all resolve the same
 * "view" value from the request or the stored preference, and all share one lazily created search
 * monitor. The target user record is either set directly by a subclass through setFeUser, which
 * also sets the username, or looked up lazily by username in getFeUser.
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
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.PreferenceManager;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseUserPageAction extends ActionSupport implements ServletResponseAware, ServletRequestAware {
    @Resource
    protected CrucibleUserManager crucibleUserManager;
    @Resource
    protected UserManager userManager;

    @Resource
    protected EffectiveUserProvider effectiveUserProvider;
    
    @Resource
    protected CommitterUserMappingManager committerUserMappingManager;
    @Resource
    protected RepositoryManager repositoryManager;

    /**
     * Set by setFeUser; getFeUser uses it as the lookup key when no user is cached.
     */
    protected String username;

    private HttpServletResponse response;
    private HttpServletRequest request;

    private ActivityStreamHandler activityHandler;
    private boolean RSS = false;
    // perhaps this should be set elsewhere
    private long timeout = ActivityRequestConstants.DEFAULT_TIMEOUT_SHORT;
    private ActivitySearchMonitor activitySearchMonitor;
    
    @Resource
    private CommitterUserMappingManager commmitterUserMappingManager;

    /**
     * Null until getFeUser succeeds or a subclass calls setFeUser.
     */
    private User feUser;


    public boolean isRSS() {
        return RSS;
    }

    public void setRSS(boolean RSS) {
        this.RSS = RSS;
    }

    @Override
    public String execute() throws Exception {
        // Only delegates; subclasses override execute and call this to get the base result.
        return super.execute();
    }

    /**
     * Get the target user. This does not have to be the effective user (e.g. User Admins).
     * @return the target user
     */
    protected abstract String resolveTargetUser();


    private ActivityStreamHandler computeActivityStream() throws IOException, ServletException {
        ActivityStreamHandler handler = new ActivityStreamHandler(userManager, repositoryManager, null,null,null, false, false, getActivitySearchMonitor(), commmitterUserMappingManager);
        String view = getView();
        // Unlike the anonymous home page, both principal and page size come from the effective
        // user here.
        handler.handleActivityStream(getRequest(), getResponse(), getActivityItemSearchParam(view), getCurrentPrincipal(), getUserProfile().getChangesetsPerPage(), view, false);
        return handler;
    }

    private String getView() {
        String view = getRequest().getParameter("view");
        // The request parameter wins. The "activityStreamView" preference is used only when the
        // parameter is absent.
        view = (view == null) ? PreferenceManager.getPreference(request, "activityStreamView") : view;
        return view;
    }

    private UserProfile getUserProfile() {
        User user = effectiveUserProvider.getEffectiveUser();
        // A null effective user falls back to the default profile, so a page size is always
        // available.
        return user != null ? user.getUserProfile() : UserProfileManager.DEFAULT_PROFILE;
    }

    protected ActivityItemSearchParams getActivityItemSearchParam(String view) {
        TimeZone timezone = AppConfig.getsConfig().getTimezone();
        return ActivityStreamHandler.constructSearchParams(getRequest(), getUserProfile().getChangesetsPerPage(), timezone, view);
    }

    protected Principal getCurrentPrincipal() {
        // Override point for pages that should search as a different principal.
        return effectiveUserProvider.getEffectivePrincipal();
    }

    public ActivityStreamHandler getActivityHandler() throws IOException, ServletException {
        if (activityHandler == null) {
            activityHandler = computeActivityStream();
        }
        // The attribute is set on every call, including cached ones, so request-scoped consumers
        // find the handler under "activityStreamHandler". The request must already be injected.
        request.setAttribute("activityStreamHandler", activityHandler);
        return activityHandler;
    }

    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }


    public HttpServletResponse getResponse() {
        return response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }


    public long getTimeout() {
        return timeout;
    }

    /**
     * The int is widened to long. It affects the monitor only if called before
     * getActivitySearchMonitor first runs.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public ActivitySearchMonitor getActivitySearchMonitor() {
        if (activitySearchMonitor == null) {
            // Created once with the timeout at that moment and reused by every stream built by
            // this action.
            activitySearchMonitor = new ActivitySearchMonitor(Long.valueOf(timeout));
        }
        return activitySearchMonitor;
    }

    public ActivityStreamTabViewParams getTabViewParams() throws ServletException {
        String view = getView();
        // Builds tab parameters from the same view and search parameters as the stream, without
        // running the stream search itself.
        return ActivityStreamTabViewParams.create(request, getUserProfile().getChangesetsPerPage(), getView(), getActivityItemSearchParam(view), false);
    }

    public String getUserName() {
        return username;
    }

    public User getFeUser() {
        if (feUser == null) {
            try {
                // Looks up an active user by the current username.
                feUser = userManager.getActiveUser(getUserName());
            }
            catch (DbException e) {
                // The error is only logged. feUser stays null, the caller gets null, and the next
                // call retries the lookup.
                Logs.APP_LOG.error("Error retrieving FishEye user", e);
            }

        }
        return feUser;
    }

    protected void setFeUser(User user) {
        feUser = user;
        // The user must be non-null, because its username is read immediately.
        username = user.getUsername();  
    }
}
