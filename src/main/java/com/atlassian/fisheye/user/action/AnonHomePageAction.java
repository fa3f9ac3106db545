/*
 * Serves the home page to visitors who are not logged in. Any non-anonymous effective principal is
 * sent to the "loggedIn" result. Otherwise the default action runs, and for RSS or activity-AJAX
 * requests the activity stream is built before the matching result is returned. The framework
 * injects the servlet request and response before execute, and they are read later when the stream
 * is built. The activity handler and search monitor are created lazily and cached on the action,
 * so the stream is computed at most once per action instance, always as the anonymous principal
 * with the default profile's page size.
 */
package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivityRequestConstants;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.atlassian.fisheye.spi.TxTemplate;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The home page action for when the user is not logged in.
 */
public class AnonHomePageAction extends ActionSupport implements ServletResponseAware, ServletRequestAware {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ActivityStreamHandler activityHandler;
    /**
     * Created on first use by getActivitySearchMonitor, with the timeout value current at that
     * moment.
     */
    private ActivitySearchMonitor activitySearchMonitor;

    // perhaps this should be set elsewhere
    private long timeout = ActivityRequestConstants.DEFAULT_TIMEOUT_SHORT;

    @Autowired
    protected TxTemplate txTemplate;

    @Resource
    private UserManager userManager;

    @Resource
    private RepositoryManager repositoryManager;

    @Resource
    private CommitterUserMappingManager commmitterUserMappingManager;

    @RequireSecurityToken (false)
    public String execute()  throws Exception {
        // redirect to logged in page if logged in
        if (!Principal.Anonymous.isAnon(txTemplate.getEffectivePrincipal())) {
            // A logged-in principal never sees the anonymous page; the caller routes on this
            // result name instead.
            return "loggedIn";
        } else {
            // ActionSupport's default execute yields "success", so the branches below normally
            // apply unless an override or the framework changes the result.
            String result = super.execute();
            // The parameter must equal "true" exactly, and case matters. When both RSS and
            // activityAjax are "true", RSS wins because it is checked and returned first.
            if ("success".equals(result) && "true".equals(getRequest().getParameter("RSS"))) {
                // Called only for its side effect of computing and caching the handler, so the
                // stream is filled before the RSS view renders; the returned value is ignored.
                getActivityHandler();
                return "success-rss";
            }
            if ("success".equals(result) && "true".equals(getRequest().getParameter("activityAjax"))) {
                getActivityHandler();
                return "activity-ajax"; 
            } else {
                // Results other than "success" pass through unchanged, and the stream is not
                // built.
                return result;
            }
        }
    }


    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    /**
     * This is to provide the activity stream and pagination Tag library with access to the activity page iterator and
     * the activity items.
     * @return the handler for the activity stream
     */
    public ActivityStreamHandler getActivityHandler() throws IOException, ServletException {
        // The view may call this getter several times, but the stream search runs only once per
        // action instance.
        if (activityHandler == null) {
            activityHandler = computeActivityStream();
        }

        return activityHandler;
    }

    private ActivityStreamHandler computeActivityStream() throws IOException, ServletException {
        // The handler shares this action's search monitor, so the configured timeout bounds the
        // search.
        ActivityStreamHandler handler = new ActivityStreamHandler(userManager, repositoryManager, null, null, null, false, false, getActivitySearchMonitor(), commmitterUserMappingManager);
        
        String view = getRequest().getParameter("view");
        // A "view" request parameter takes precedence. The stored "activityStreamView" preference
        // is consulted only when the parameter is absent, and an empty-string parameter is kept as
        // is.
        view = (view == null) ? PreferenceManager.getPreference(request, "activityStreamView") : view;

        // Always runs as the anonymous principal with the default profile's changesets-per-page,
        // whatever session state the request carries.
        handler.handleActivityStream(getRequest(), getResponse(), getActivityItemSearchParam(view), Principal.Anonymous.ANON, UserProfileManager.DEFAULT_PROFILE.getChangesetsPerPage(), view, false);
        return handler;
    }

    protected ActivityItemSearchParams getActivityItemSearchParam(String view) {
        // Uses the application-wide timezone, since an anonymous visitor has no personal timezone
        // setting.
        TimeZone timezone = AppConfig.getsConfig().getTimezone();


        return ActivityStreamHandler.constructSearchParams(getRequest(), UserProfileManager.DEFAULT_PROFILE.getChangesetsPerPage(), timezone, view);
    }

    public ActivitySearchMonitor getActivitySearchMonitor() {
        if (activitySearchMonitor == null) {
            // The timeout is captured once. For example, calling setTimeout(5000) after this has
            // run leaves the existing monitor on the old value.
            activitySearchMonitor = new ActivitySearchMonitor(Long.valueOf(timeout));
        }
        return activitySearchMonitor;
    }

    /**
     * Takes effect only if called before the monitor is first created.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

}
