/*
 * Serves the activity stream page for every HTTP method. Outside the license mode tested by
 * AppConfig.isCrucibleOnly, it builds the search from the request: a timeout monitor, the current
 * user (anonymous if not signed in), a page size and a view name. It then hands the request to
 * ActivityStreamHandler. The four managers are looked up once in init and shared by all requests.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivityRequestConstants;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Front end to {@link ActivityStreamHandler} that controls when, where and how it can be invoked.
 */
public final class ActivityStreamServlet extends HttpServlet {

    private UserManager userManager;
    private UserProfileManager userProfileManager;
    private RepositoryManager repositoryManager;
    private CommitterUserMappingManager committerUserMappingManager;

    @Override
    public void init() throws ServletException {
        super.init();
        // Looked up once when the servlet starts, so service depends on init having run first.
        repositoryManager = SpringContext.getComponentByClass(RepositoryManager.class);
        userProfileManager = SpringContext.getComponentByClass(UserProfileManager.class);
        userManager = SpringContext.getComponentByClass(UserManager.class);
        committerUserMappingManager = SpringContext.getComponentByClass(CommitterUserMappingManager.class);
    }

    /**
     * Overriding service rather than doGet means every HTTP method reaches this code.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if(AppConfig.isCrucibleOnly()) {
            ServletUtils.send404(request, response, "FishEye License Required");
        }
        else {
            // The "timeout" request parameter sets the search timeout, and the default applies
            // when it is absent; the monitor is passed both as a request attribute and to the
            // handler.
            long timeout = ServletUtils.parseLongFromRequest("timeout", ActivityRequestConstants.DEFAULT_TIMEOUT_SHORT, request);
            final ActivitySearchMonitor activitySearchMonitor = new ActivitySearchMonitor(timeout);
            request.setAttribute("activitySearchMonitor", activitySearchMonitor);

            if(request.getParameter("home") != null) {
                request.setAttribute("home", "home");
            }

            UserLogin current = userManager.getCurrentUser(request);
            // Falling back to the anonymous principal keeps user non-null from here on, so the
            // null test in determineItemsPerPage always passes for calls from this method.
            final Principal user = current==null ? Principal.Anonymous.ANON : current;

            final int itemsPerPage = determineItemsPerPage(request, user);
            // A "view" parameter overrides the stored "activityStreamView" preference.
            String view = request.getParameter("view") == null ? PreferenceManager.getPreference(request, "activityStreamView") : request.getParameter("view");

            final ActivityItemSearchParams params = ActivityStreamHandler.constructSearchParams(request,
                    itemsPerPage, AppConfig.getsConfig().getTimezone(), view);

            final ActivityStreamHandler handler = new ActivityStreamHandler(userManager, repositoryManager, activitySearchMonitor, committerUserMappingManager);
            handler.handleActivityStream(request, response, params, user, itemsPerPage, view, false);
        }
    }

    private int determineItemsPerPage(HttpServletRequest request, Principal user) {
        // Kept as the page size if the profile lookup throws a DbException.
        int itemsPerPage = 30;
        if(user != null) {
            try {
                final UserProfile profile;
                if(!Principal.Anonymous.isAnon(user)) {
                    // Anonymous users get the default profile's page size and skip the database
                    // lookup.
                    profile = userProfileManager.getProfile(user.getUserName());
                }
                else {
                    profile = UserProfileManager.DEFAULT_PROFILE;
                }
                itemsPerPage = profile.getChangesetsPerPage();
            } catch (DbException e) {
                Logs.APP_LOG.warn("Database exception thrown when access user profile for " + user.getUserName(), e);
            }
        }

        // "max" replaces the profile value but has only an upper bound: max=250 gives 100, while 0
        // or a negative value passes through unchanged. A non-numeric value is logged and the
        // profile value is kept.
        if(request.getParameter("max") != null) {
            try {
                final int max = Integer.parseInt(request.getParameter("max"), 10);
                // the requested page size is capped at 100
                itemsPerPage = Math.min(max, 100);
            } catch (NumberFormatException e) {
                Logs.APP_LOG.warn("NumberFormatException for param max in activityStreamHandler:" + request.getParameter("max"), e);
            }
        }
        return itemsPerPage;
    }

}
