/*
 * Routes each request to an action class chosen by its servlet path, then takes it through a fixed
 * series of checks: known action, license mode, path info parsing, action creation, repository
 * lookup, access permission, enabled and running state, and path validity. Any failed check sends
 * an error page, a login redirect or a bad-path page and ends the request. After the checks it
 * publishes the request parameters as request attributes and records the visit for signed-in
 * users. Last, it runs the action and any actions it re-dispatches to, and answers with 304 when
 * the client's cached copy is still current. doGet wraps all of this, logging and rethrowing
 * failures except client connection resets, which it drops.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fisheye.user.RecentlyVisitedManager;
import com.atlassian.fisheye.user.model.RecentlyVisitedItem;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.filehist.PerLineHistoryAction;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.rdiff.RDiffAction;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Fisheye Application Servlet
 */
public class ActionDispatcherServlet extends HttpServlet {
    /** url to BaseAction mappings. */
    private static final Map<String, Class<? extends BaseAction>> ACTION_MAP = new HashMap<String, Class<? extends BaseAction>>();

    /**
     * Action classes whose visits go into the user's recently visited list; membership is tested
     * by class, so both "viewrep" and "browse" record a visit.
     */
    private static final Collection<Class<? extends BaseAction>> STORE_HISTORY_SET = new HashSet<Class<? extends BaseAction>>();

    /**
     * Prefix for static resource URLs; the build stamp makes the URLs differ from one build to the
     * next.
     */
    public static final String STATIC_DIR = "static/" + FisheyeVersionInfo.BUILD_STAMP;

    //action mappings
    static {
        // Two URL names can share one action class; the lookup key is the servlet path without its
        // leading slash.
        ACTION_MAP.put("viewrep", ViewRepositoryServlet.class);
        ACTION_MAP.put("browse", ViewRepositoryServlet.class);

        ACTION_MAP.put("search", SearchRepositoryServlet.class);

        ACTION_MAP.put("changelog", ChangelogServlet.class);
        ACTION_MAP.put("changelog-ajax", ChangelogAjaxServlet.class);
        ACTION_MAP.put("rdiff", RDiffAction.class);

        ACTION_MAP.put("chart", ChartPageAction.class);
        ACTION_MAP.put("committer", CommitterPageAction.class);
        ACTION_MAP.put("line-history", PerLineHistoryAction.class);

        STORE_HISTORY_SET.add(ViewRepositoryServlet.class);
        STORE_HISTORY_SET.add(SearchRepositoryServlet.class);
        STORE_HISTORY_SET.add(ChangelogServlet.class);
        STORE_HISTORY_SET.add(CommitterPageAction.class);
    }

    /**
     * Assigned from the Spring context only when a visit is recorded in doIt, and used right after
     * that assignment.
     */
    RecentlyVisitedManager recentlyVisitedManager;

    /**
     * POST is dispatched exactly like GET; the method matters only later, where conditional
     * caching is limited to GET and HEAD.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws java.io.IOException
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
        try {
            doIt(req, resp);
        } catch (ServletException e) {
            // The root cause and its own cause may each be null; squashExceptions gets both so it
            // can test the inner message.
            Throwable rc = e.getRootCause();
            Throwable rc2 = null;
            if (rc != null) {
                rc2 = rc.getCause();
            }
            // A squashed exception is neither logged here nor rethrown, so the request simply
            // ends.
            if (!squashExceptions(e, rc, rc2)) {
                //Always log a servlet exception
                while (rc != null) {
                    Logs.APP_LOG.info("Servlet Exception, rootcause=", rc);
                    // Follows nested ServletException root causes until a cause of another type is
                    // reached; for ServletException(root ServletException(root IOException)) this
                    // logs two entries, the inner ServletException and then the IOException.
                    if (rc instanceof ServletException) {
                        rc = ((ServletException) rc).getRootCause();
                    } else {
                        rc = null;
                    }
                }
                throw e;
            }
        } catch (IOException e) {
            Logs.APP_LOG.error("Error handling request", e);
            throw e;
        }
    }

    /**
     * Squash Connection Reset by Peer and Broken pipe exceptions.
     * <p/>
     * This could catch things that weren't created by a broken transport. The exception
     * classes and messages are logged to DEBUG, which will help in debugging client
     * cancellations.
     *
     * @param e
     * @param cause1
     * @param cause2
     * @return true if the exception should be squashed
     */
    private boolean squashExceptions(ServletException e, Throwable cause1, Throwable cause2) {
        // squash the servlet container's rather noisy ServletExceptions for
        // connection resets.
        if (cause2 != null && cause2.getMessage() != null && (cause2.getMessage().equalsIgnoreCase("Connection reset by peer")
                || cause2.getMessage().equalsIgnoreCase("Broken pipe"))) {

            // cause1 cannot be null at this point, because cause2 is set only from
            // cause1.getCause() in doGet.
            Logs.APP_LOG.debug("Exception in client request: " + e.getClass() + ": " + e.getMessage());
            Logs.APP_LOG.debug("caused by " + cause1.getClass() + ": " + cause1.getMessage() + ", caused by " + cause2.getClass() + ": " + cause2.getMessage());
            Logs.APP_LOG.debug("Request probably timed out or was cancelled by the client");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does the work of doGet/doPost.
     *
     * @param req
     * @param resp
     * @throws ServletException
     * @throws java.io.IOException
     */
    protected void doIt(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Read once and used for the user manager; the repository lookup below calls
        // AppConfig.getsConfig() again.
        final RootConfig rootConfig = AppConfig.getsConfig();
        // Pushed before any work and popped in the finally block, so every early return and every
        // exception pops it.
        Disposer.pushThreadInstance();
        try {
            String actionName = req.getServletPath();
            // "/browse" becomes "browse", the form used as the key in ACTION_MAP.
            if (actionName.startsWith("/")) {
                actionName = actionName.substring(1);
            }

            // Exact, case-sensitive lookup; any name not in ACTION_MAP falls into the 404 branch
            // below.
            Class<? extends BaseAction> actionClass = ACTION_MAP.get(actionName);

            if (actionClass == null) {
                Logs.APP_LOG.info("unknown action " + actionName + " referer=" + req.getHeader("Referer"));
                ServletUtils.send404(req, resp, "unknown action " + actionName);
                return;
            }

            // Checked after the unknown-action test, so unknown names get the specific message
            // while known ones get a generic 404 in this mode.
            if (AppConfig.isCrucibleOnly()) {
                ServletUtils.send404(req, resp, "Page not found");
                return;
            }
            
            if (Logs.APP_LOG.isDebugEnabled()) {
                Logs.APP_LOG.debug("mapped action " + actionName + " to " + actionClass + " pi = " + req.getPathInfo());
            }
            //parse the request
            FishEyePathInfo piHelper = parsePathInfo(req);

            BaseAction action;
            try {
                // Any failure while creating the action is wrapped in a ServletException that
                // names the action.
                action = SpringContext.createComponent(actionClass);

            } catch (Exception e) {
                throw new ServletException("error with action " + actionName, e);
            }

            String repname = piHelper.getRepname();
            // With no repository in the path, the action handles the request before any repository
            // lookup or permission check.
            if (piHelper.isEmpty()) {
                action.handleNoRepository(req, resp);
                return;
            }


            RepositoryHandle h = AppConfig.getsConfig().getRepositoryManager().getRepository(repname);
            if (h == null) {
                ServletUtils.send404(req, resp, "No such repository: " + repname);
                return;
            }

            //handle permissions to access the repository

            UserManager um = rootConfig.getUserManager();
            UserLogin user = um.getCurrentUser(req);
            // Anonymous users who lack access are sent to the login page; signed-in users get a
            // 403 instead.
            if (!um.hasPermissionToAccess(user, h)) {
                if (user == null) {
                    // send to login page if user is not logged in and not allowed on this repository
                    LoginServlet.redirectToLogin(req, resp);
                    return;
                }

                // send 403 if the user is logged in, so we can let them know they
                // cannot access this repository.

                ServletUtils.send403(req, resp, "You are not allowed to access the repository " + repname);
                return;
            }

            //repo has to be enabled and running

            if (!h.getCfg().isEnabled()) {
                // Enabled is tested before running, so a disabled repository always gets the
                // not-enabled page.
                ServletUtils.sendRepositoryNotEnabled(req, resp, h);
                return;
            }

            if (!h.isRunning()) {
                ServletUtils.sendRepositoryNotRunning(req, resp, h);
                return;
            }

            // Runs only once the repository is known to exist and to be accessible, enabled and
            // running; the path check and getRepository below come after it.
            piHelper.initEngine(h);

            //if the action needs a valid path, let the action handle a missing one.
            if (action.requiresValidPath(piHelper) && !piHelper.pathExists()) {
                action.handleBadPath(req, resp, piHelper.getLocalPath());
                return;
            }


            RepositoryConfig rcfg = piHelper.getRepository();
            // Built from the repository name and the request's preferences, then exposed to views
            // under "p" and under the config and engine attribute names.
            BaseActionParams baseParams = new BaseActionParams(rcfg.getName(), PreferenceManager.getPreferences(req));
            req.setAttribute("p", baseParams);
            req.setAttribute("RepositoryConfig", baseParams.getRepositoryConfig());
            req.setAttribute("RepositoryEngine", baseParams.getRepositoryEngine());

            // Only signed-in users are recorded, and only for action classes in STORE_HISTORY_SET.
            if(!Principal.Anonymous.isAnon(user) && STORE_HISTORY_SET.contains(actionClass)) {
                // - add accessed item to recently visited list
                recentlyVisitedManager = SpringContext.getComponentByClass(RecentlyVisitedManager.class);
                recentlyVisitedManager.addItemToHistory(RecentlyVisitedItem.Type.REPOSITORY, um.getUserFor(user), h.getName());
            }

            // this loop iterates over successive BaseAction.processRequest(...)
            // invocation. That is, if an action wants to re-dispatch to another action, that's ok.
            for (; action != null; action = action.processRequest(baseParams)) {
                // Each action in the chain, re-dispatched ones included, gets setupInternal and
                // then setup; the loop ends when processRequest returns null.
                action.setupInternal(piHelper, req, resp, getServletContext(), baseParams);
                action.setup();




                // cache the response
                boolean skipLastMod = !isHeadOrGet(req) || inTourMode(req);
                // Conditional caching is skipped for methods other than GET and HEAD and while the
                // session is in tour mode.
                if (!skipLastMod) {
                    // -1 means the action opts out, so no Last-Modified header is sent and no 304
                    // is possible.
                    long lastMod = action.computeLastModified();
                    if (lastMod != -1) {
                        // The effective time is the latest of the action, application config and
                        // user preference timestamps, so a change in any of them invalidates
                        // cached pages.
                        lastMod = Math.max(lastMod, AppConfig.getLastModified());

                        if (baseParams.getUserPrefs().getLastModified() != null) {
                            lastMod = Math.max(lastMod, baseParams.getUserPrefs().getLastModified());
                        }

                        final long ifModSince = req.getDateHeader("If-Modified-Since");
                        // HTTP dates carry whole seconds, so lastMod is truncated first: lastMod
                        // 5,999 ms becomes 5,000, and an If-Modified-Since of 5,000 gives 304.
                        // That return comes before processRequest, so no body is produced.
                        if (ifModSince != -1 && ifModSince >= ((lastMod / 1000) * 1000)) {
                            resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                            return;
                        } else {
                            // Set before processRequest runs, so the header goes out with the
                            // action's response.
                            resp.setDateHeader("Last-Modified", lastMod);
                        }
                    }
                }
            }
        }
        catch (DbException e) {
            // Both failure types are logged at warn and rethrown as ServletException, so doGet's
            // logging applies to them.
            Logs.APP_LOG.warn("problem during request", e);
            throw new ServletException(e);
        }
        catch (RepositoryHandle.StateException e) {
            Logs.APP_LOG.warn("problem during request", e);
            throw new ServletException(e);
        } finally {
            Disposer.popThreadInstance();
        }
    }

    private FishEyePathInfo parsePathInfo(HttpServletRequest req) throws ServletException {
        // parse the pathInfo into reponame, path, index file etc.
        FishEyePathInfo pi = new FishEyePathInfo(req);

        // A path that climbs above its root is rejected before any action is created.
        if (pi.getFullPath().isAbove()) {
            // we're only concerned wrt full path
            throw new ServletException("Relative path specified " + pi.getFullPath());
        }

        return pi;
    }


    private boolean inTourMode(HttpServletRequest req) {
        // getSession(false) avoids creating a session just to test for tour mode; tour mode means
        // the "FETOUR" attribute is present.
        final HttpSession session = req.getSession(false);
        if (session == null) return false;
        final Object fegState = session.getAttribute("FETOUR");
        return fegState != null;
    }

    private static boolean isHeadOrGet(HttpServletRequest req) {

        // The method names are compared case-sensitively against "GET" and "HEAD".
        return req.getMethod().equals("GET") || req.getMethod().equals("HEAD");
    }


}
