/*
 * Base class for the web actions that render a page for one repository path. setupInternal stores
 * the request, response, path info, revision cache and repository name, and must run before any
 * method that reads them. parseWaybackSpec and parseActivityItemSearchParams fill the waybackSpec
 * and activityStreamParams fields that later helpers read. processRequest wraps the subclass's
 * handleRequest and turns a PathNotFoundException into a 404. The remaining helpers each may
 * answer the request themselves, by redirect or error page, and return true or null so the caller
 * stops: wayback and branch jumps, watch toggling, the deleted-file page and the user profile
 * lookup.
 */
package com.evbevex.fisheye.web;

import com.atlassian.fecru.user.UserProfile;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.activity.ActivityItemSearchParams;
import com.atlassian.fisheye.activity.ActivityStreamHandler;
import com.atlassian.fisheye.branch.BranchPreferenceHandler;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.model.CommitterDisplayDetails;
import com.evbevex.fisheye.model.manager.CommitterUserMappingManager;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams;
import com.evbevex.fisheye.web.parameterbeans.WatchParams;
import com.evbevex.fisheye.web.util.RepositoryUtil;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseAction {
    /**
     * Value -1, the same value computeLastModified returns by default.
     */
    public static final int MOD_ALWAYS_SEND = -1;

    private FishEyePathInfo pathInfo;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ServletContext servletContext;
    /**
     * Both repositoryCache and repName come from the path info's engine in setupInternal and stay
     * null until it runs.
     */
    private RevisionCache repositoryCache;
    private String repName;
    /**
     * Stays null unless parseWaybackSpec finds a spec in the path info; handleWatches, isWatching
     * and the jump helpers pass it on as is, null included.
     */
    protected WaybackSpec waybackSpec;
    /**
     * Set by parseActivityItemSearchParams and null before that, which getBranchConstraint and
     * getCommiterDetails both check for.
     */
    protected ActivityItemSearchParams activityStreamParams;
    /**
     * Filled lazily by getUserProfile for a logged-in user only; the default profile returned for
     * anonymous users or after a DbException is never stored here.
     */
    private UserProfile userProfile;

    @Resource
    protected CommitterUserMappingManager committerUserMappingManager;

    @Resource
    protected UserManager userManager;

    @Resource
    protected UserProfileManager userProfileManager;

    @Resource
    private BranchPreferenceHandler branchPreferenceHandler;

    @Resource
    private RepositoryManager repositoryManager;

    /**
     * A branch named in the activity stream parameters wins; otherwise the revision cache's
     * implied branch for the path is used, and that may itself be null.
     */
    public String getBranchConstraint(Path physicalPath) {
        String br = activityStreamParams == null ? null : activityStreamParams.getBranch();
        if (br == null) {
            br = repositoryCache.getImpliedBranch(physicalPath);
        }

        return br;
    }

    public FishEyePathInfo getPathInfo() {
        return pathInfo;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Determines if this action requires authentication, i.e. when anonymous access is disabled globally
     * or for the repository.
     *
     * @return true if this action requires authenticated user.
     */
    public boolean requiresAuth() {
        // Either switch alone is enough: anonymous access allowed globally but not for this
        // repository still yields true.
        return (!AppConfig.getsConfig().getConfig().getSecurity().getAllowAnon() ||
                !getPathInfo().getRepository().isAnonAccessAllowed());
    }

    protected void setupInternal(FishEyePathInfo pi, HttpServletRequest req,
                                 HttpServletResponse res,
                                 ServletContext sctx,
                                 BaseActionParams params) {
        pathInfo = pi;
        request = req;
        response = res;
        servletContext = sctx;
        // Must run before getBranchConstraint, getCommiterDetails, handleWatches or isWatching,
        // which read repositoryCache or repName.
        repositoryCache = pi.getEngine().getRevisionCache();
        repName = pi.getEngine().getName();
    }

    /**
     * Hook for subclasses to configure the action with request information.
     */
    public void setup() {
    }

    public RevisionCache<? extends ChangeSet> getRepositoryCache() {
        return repositoryCache;
    }

    protected CookiePreferences getUserPreferences() {
        return PreferenceManager.getPreferences(getRequest());
    }

    protected UserProfile getUserProfile() {
        if (userProfile == null) {
            // we need the current user name, if any, so we can look up his profile
            UserLogin user = userManager.getCurrentUser(getRequest());
            try {
                if (user == null) {
                    // Not cached, so each call for an anonymous user asks the user manager again.
                    return UserProfileManager.DEFAULT_PROFILE;
                } else {
                    userProfile = userProfileManager.getProfile(user.getUserName());
                }
            } catch (DbException e) {
                // A failed lookup is logged and answered with the default profile instead of
                // propagating; userProfile stays null, so the next call tries the database again.
                Logs.APP_LOG.warn("DbException: " + e.getMessage(), e);
                return UserProfileManager.DEFAULT_PROFILE;
            }
        }
        return userProfile;
    }

    protected BranchPreferenceHandler getBranchPreferenceHandler() {
        return branchPreferenceHandler;
    }

    /**
     * Always records the last selected branch first, then redirects only when a wbjump parameter
     * is present; a true result means sendRedirect has committed the response and the caller must
     * not write more.
     */
    protected boolean handleWaybackJump(String mmodeUrl, CookiePreferences preferences) throws IOException {
        FishEyePathInfo pi = getPathInfo();
        HttpServletRequest req = getRequest();
        /* We also handle branch (if any) */
        getBranchPreferenceHandler().handleLastSelectedBranch(preferences, req, pi.getRepname());
        if (req.getParameter("wbjump") != null) {
            WaybackSpec wbSpec = WaybackSpec.fromRequest(req, waybackSpec);
            StringBuilder urlBuilder = new StringBuilder();
            // Target is context path, then mode URL, then the new wayback command, then "/" and
            // the full path, so the jump is expressed in the path rather than in the query.
            urlBuilder.append(req.getContextPath()).append(mmodeUrl).append(wbSpec.getUrlCommand()).append("/").append(pi.getFullPath().getAsUrl());
            String queryString = req.getQueryString();
            if (!StringUtil.nullOrEmpty(queryString)) {
                // Wayback parameters are stripped so they do not repeat the command now carried in
                // the path.
                queryString = wbSpec.removeWbFromQueryString(queryString);
            }
            /* If a branch has been selected in the present page, retain this. */
            if (!StringUtil.nullOrEmpty(req.getParameter("hb"))) {
                // Any existing hb is removed and the request's value appended once, joined by &
                // only when something is left; e.g. hb=x&a=1 becomes a=1&hb=x when removal leaves
                // a=1.
                queryString = WaybackSpec.removeParamFromQueryString("hb", queryString);
                queryString = StringUtil.nullOrEmpty(queryString) ? "" : queryString + "&";
                queryString = queryString + "hb" + "=" + req.getParameter("hb");
            }
            /* Handling of branch jumps in supported views such as file view. */
            if (!StringUtil.nullOrEmpty(req.getParameter("brjump"))) {
                // brjump is re-appended the same way so it survives the redirect.
                queryString = WaybackSpec.removeParamFromQueryString("brjump", queryString);
                queryString = StringUtil.nullOrEmpty(queryString) ? "" : queryString + "&";
                queryString = queryString + "brjump" + "=" + req.getParameter("brjump");
            }
            if (!StringUtil.nullOrEmpty(queryString)) {
                urlBuilder.append("?").append(queryString);
            }
            this.getResponse().sendRedirect(urlBuilder.toString());
            return true;
        }
        return false;
    }

    /**
     * Keeps the rest of the query string and lets RepositoryUtil resolve the physical path for the
     * chosen branch or tag; brjump is removed first so the redirected request does not enter this
     * branch again.
     */
    protected boolean handleSvnConflictingBranches(String mmodeUrl, RepositoryEngine engine) throws DbException, IOException {
        HttpServletRequest req = getRequest();
        if (req.getParameter("brjump") != null) {
            FishEyePathInfo pi = getPathInfo();
            String queryString = req.getQueryString();
            queryString = WaybackSpec.removeParamFromQueryString("brjump", queryString);
            String pathUrl = RepositoryUtil.getPhysicalPathUrl(pi.getLocalPath(), waybackSpec, engine, pi.getRepname(), queryString);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(req.getContextPath()).append(mmodeUrl).append(pathUrl);

            this.getResponse().sendRedirect(urlBuilder.toString());
            return true;
        }
        return false;
    }

    protected void parseWaybackSpec() {
        // A null result keeps any spec already set.
        WaybackSpec wbSpec = WaybackSpec.fromPathInfo(getPathInfo());
        if (wbSpec != null) {
            this.waybackSpec = wbSpec;
        }
    }

    protected void parseActivityItemSearchParams(TimeZone tz, String repname) {
        // The query covers the Fisheye, Crucible and external sources of one repository, at most
        // 30 items, in the given time zone; ActivityStreamHandler builds the final params from
        // this builder and the path info.
        ActivityItemSearchParams.Builder param = ActivityItemSearchParams.builder().includeFisheye().
                includeCrucible().includeExternals().repository(repname).maxItems(30).timeZone(tz);
        activityStreamParams = ActivityStreamHandler.fromCommandString(param, getPathInfo());
    }

    /**
     * Computes the modification time of this page.
     *
     * @return the computed time in millis from date started as the epoch.
     */
    public long computeLastModified() {
        // Default -1, equal to MOD_ALWAYS_SEND; overriding actions can return a real time, for
        // instance from computeRepositoryLastModified.
        return -1;
    }

    protected long computeRepositoryLastModified() {
        return repositoryManager.getLastModified(pathInfo.getRepository().getName());
    }

    protected CommitterUserMappingManager getCommitterUserMappingManager() {
        // Falls back to a Spring lookup by bean name when injection left the field null, and keeps
        // the result for later calls.
        if (committerUserMappingManager == null) {
            committerUserMappingManager = (CommitterUserMappingManager) SpringContext.getComponent("committerUserMappingManager");
        }
        return committerUserMappingManager;
    }

    protected List<CommitterDisplayDetails> getCommiterDetails() throws DbException {
        Path lpath = getPathInfo().getLocalPath();
        RevisionCache crep = getPathInfo().getEngine().getRevisionCache();
        List<String> authors = crep.findAuthors(lpath);
        // A compulsory committer missing from the path's authors is put first, e.g. authors [ann,
        // bob] with compulsory cat gives [cat, ann, bob]; if cat is already there the order is
        // unchanged.
        if (activityStreamParams != null && activityStreamParams.getCompulsoryCommitter() != null
                && !authors.contains(activityStreamParams.getCompulsoryCommitter())) {
            authors.add(0, activityStreamParams.getCompulsoryCommitter());
        }
        return getCommitterUserMappingManager().constructUserListFromCommitters(repName, authors);
    }

    /**
     * A PathNotFoundException from the subclass becomes a 404 carrying its message and null is
     * returned; every other exception propagates to the caller.
     */
    public BaseAction processRequest(BaseActionParams params) throws IOException, DbException, ServletException {
        try {
            return handleRequest(params);
        }
        catch (PathNotFoundException e) {
            send404(e.getMessage());
            return null;
        }
    }

    public abstract BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException;

    protected void send404(String msg) throws IOException {
        ServletUtils.send404(getRequest(), getResponse(), msg);
    }

    /**
     * Logs the referer, hands the deleted revision to the JSP through params, and sets status 404
     * before forwarding so the page is served as not found.
     */
    protected void sendFileDeleted(FileRevision rev, ViewFileActionParams params) throws IOException, ServletException {
        Logs.APP_LOG.info("404: " + rev.getPath() + " of revision " + rev.getRevision() + " deleted. Referer="
                + getRequest().getHeader("Referer"));
        params.setFileRevision(rev);
        getResponse().setStatus(404);
        getRequest().getRequestDispatcher("/WEB-INF/jsp/annotate_not_found.jsp").forward(getRequest(), getResponse());
    }


    /**
     * Does nothing for anonymous users. With watch=on or watch=off it changes the watch for the
     * current path and wayback spec, touches the preferences cookie and redirects to the same page
     * with no query string, returning true; otherwise it stores in params whether the user already
     * watches the path and returns false.
     */
    protected boolean handleWatches(String mmodeUrl, WatchParams params) throws IOException {
        FishEyePathInfo pi = getPathInfo();
        HttpServletRequest req = getRequest();
        HttpServletResponse res = getResponse();
        Path lPath = pi.getLocalPath();

        UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(req);
        if (user != null) {
            WatchManager wm = AppConfig.getsConfig().getWatchManager();

            String watchParam = req.getParameter("watch");
            if (watchParam != null) {
                boolean toggled = false;
                if ("on".equals(watchParam)) {
                    try {
                        // Any existing watch for this user, repository, path and spec is deleted
                        // before the add.
                        Logs.APP_LOG.debug(String.format("Removing watch for user [%s] for path [%s:%s]", user.getUserName(), repName, lPath));
                        wm.deleteWatch(user.getUsername(), repName, lPath, waybackSpec);
                        Logs.APP_LOG.debug(String.format("Adding watch for user [%s] for path [%s:%s] with spec [%s]", user.getUserName(), repName, lPath, waybackSpec));
                        wm.addWatch(user.getUsername(), repName, lPath, waybackSpec);
                    } catch (DbException e) {
                        Logs.APP_LOG.error("Error adding watch", e);
                    }
                    PreferenceManager.touchCookie(req, res); // notify activity stream of a change
                    toggled = true;
                } else if ("off".equals(watchParam)) {
                    try {
                        Logs.APP_LOG.debug(String.format("Removing watch for user [%s] for path [%s:%s]", user.getUserName(), repName, lPath));
                        wm.deleteWatch(user.getUsername(), repName, lPath, waybackSpec);
                    } catch (DbException e) {
                        Logs.APP_LOG.error("Error deleting watch", e);
                    }
                    PreferenceManager.touchCookie(req, res); // notify activity stream of a change
                    toggled = true;
                }
                // Any other watch value skips the redirect and falls through to the watching
                // check.
                if (toggled) {
                    // Page URL is rebuilt with the wayback command, or none when waybackSpec is
                    // null, and without the watch parameter.
                    String url = req.getContextPath() + mmodeUrl + (waybackSpec != null ? waybackSpec.getUrlCommand() : "") + "/" + pi.getFullPath().getAsUrl();
                    this.getResponse().sendRedirect(url);
                    return true;
                }
            }
            params.setWatching(isWatching(lPath, waybackSpec));
        }
        return false;
    }

    /**
     * Returns false for anonymous users and on a database error, so a failed lookup shows as not
     * watching.
     */
    protected boolean isWatching(Path path, WaybackSpec wb) {
        try {
            UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(getRequest());
            if (user == null) {
                return false;
            }
            WatchManager wm = AppConfig.getsConfig().getWatchManager();
            Watch watch = wm.getWatch(user.getUsername(), repName, path, wb);
            return watch != null;
        }
        catch (DbException e) {
            Logs.APP_LOG.error("Error accessing watch", e);
            return false;
        }
    }



    public void handleNoRepository(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        ServletUtils.send404(req, resp, "Please specify a repository.");
    }

    /**
     * Writes a 404 through ServletUtils with a message naming the missing path.
     */
    public void handleBadPath(HttpServletRequest req, HttpServletResponse resp, Path localPath) throws IOException {
        ServletUtils.send404(req, resp, "Path \"" + localPath + "\" does not exist.");
    }

    public boolean requiresValidPath(FishEyePathInfo pi) {
        // Default answer is true for every path info.
        return true;
    }

}
