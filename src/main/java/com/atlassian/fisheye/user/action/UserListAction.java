/*
 * Lists the people who committed either to one repository path, at the wayback point parsed from
 * the path info, or across every repository visible to the current principal when the path is
 * empty. doList resolves the principal, then issues wayback or branch-jump redirects, applies the
 * enable and anonymous-access settings, resolves the repository and checks that the path exists,
 * and finally builds a sorted, paged list of people. setP must supply the path info before doList
 * runs. The getters expose the fields that doList fills, and these stay null when doList returns
 * early.
 */
package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.exception.RepositoryNotFoundException;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.branch.BranchPreferenceHandler;
import com.atlassian.fisheye.user.action.userlistgenerator.UserListGenerator;
import com.atlassian.fisheye.user.action.userlistgenerator.UserListGeneratorFactory;
import com.atlassian.fisheye.user.action.view.PersonDO;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.FishEyePathInfo;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.RepositoryAction;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.SortableListAction;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.dirtree.DirTreeViewParamsImpl;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.DirTreeViewParams;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>This action returns a list of users who have commited files to one or many repositories.
 * If the user is not logged-in and the security setting allowUserListsAnon setting is false
 * then this is not allowed and instead the login page is shown.</p>
 * <p>This list of users can be of a single repository or of all repositories that the user
 * has permission to view.</p>
 * <p>The request URI is of the form:<br>
 *      <code>/{servlet-path}/list.action/{repname}{wbSpec}/{path-within-repo}</code>
 * </p>
 */
public class UserListAction extends SortableListAction implements ServletRequestAware, ServletResponseAware {
    /**
     * Result name shared by permission denial, a missing repository and a missing path.
     */
    private static final String NOTFOUND = "PATH_NOT_FOUND";

    private HttpServletRequest request;

    /**
     * An empty path info by default, so without a "p" parameter doList lists people across all
     * visible repositories.
     */
    private FishEyePathInfo pi = new FishEyePathInfo((String) null);

    private List<PersonDO> peopleList;

    /**
     * Set to true only when a branch or tag is selected and a running repository has author LOC
     * enabled.
     */
    private boolean showUserLoc = false;

    private DirTreeViewParams dirTreeViewParams;
    private BaseActionParams baseParams;
    private PagingCalculator pagingData;
    private WaybackSpec waybackSpec;

    /**
     * Never null once doList has passed the anonymous fallback.
     */
    private Principal currentUser;
    /**
     * Either a single handle for a repository path or every repository the principal may view.
     */
    private List<RepositoryHandle> reps;

    @Resource
    private UserListGeneratorFactory userListGeneratorFactory;
    @Resource
    private UserManager userManager;

    private HttpServletResponse response;
    @Resource
    private RootConfig rootConfig;
    @Resource
    private BranchPreferenceHandler branchPreferenceHandler;

    private boolean isAllowUserListsAnon() {
        // Read from the root configuration's security section on every call, so configuration
        // changes apply to the next request.
        return rootConfig.getConfig().getSecurity().getAllowUserListsAnon();
    }

    private boolean isEnableUserLists() {
        return rootConfig.getConfig().getSecurity().getEnableUserLists();
    }





    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //   navigation related
    //

    /**
     * Some attempt to parse out a waybackspec given a url to inspect
     *
     * @param pi the url
     * @return a valid waybackspec mode instance for the given command
     */
    protected WaybackSpec parseWaybackSpec(FishEyePathInfo pi) {
        // Falls back to a default spec, so waybackSpec is non-null for the rest of doList.
        WaybackSpec wbSpec = WaybackSpec.fromPathInfo(pi);

        return (wbSpec != null) ? wbSpec : new WaybackSpec();
    }

    /**
     * Handles any URL structure that looks like this:
     * <pre>
     *    /list.action/FishEyeInstall/trunk/fisheye/src
     *    /list.action/FishEyeInstall/tag:fisheye-0_5_1/fisheye/src@20071108
     * </pre>
     */
    @RequireSecurityToken (false)
    public String doList() throws Exception {
        // monitor and timeout are inherited; each call gets a fresh monitor with the current
        // timeout.
        monitor = new ActivitySearchMonitor(Long.valueOf(timeout));
        waybackSpec = parseWaybackSpec(pi);
        // A missing current user is treated as anonymous, so the access check and repository
        // listing always have a principal.
        currentUser = userManager.getCurrentUser(request);
        if(currentUser == null)
            currentUser = Principal.Anonymous.ANON;

        final CookiePreferences preferences = PreferenceManager.getPreferences(request);
        // The jump redirect runs before the access check, so an anonymous request is redirected
        // first and the redirected request is then checked. NONE means no view is rendered.
        if(handleWaybackJump("/users", preferences))
            return NONE;

        // Login is demanded only when lists are enabled. For example, enabled=true, an anonymous
        // user and allowAnon=false yields "login"; when lists are disabled, the disabled message
        // is shown later instead.
        if(isEnableUserLists() && currentUser.equals(Principal.Anonymous.ANON) && !isAllowUserListsAnon())
            return "login";

        String repositoryName = pi.getRepname();
        // An empty path info means the repository root.
        Path p = pi.isEmpty() ? Path.ROOT  : pi.getLocalPath();
        if (pi.isEmpty() == false) {
            if (AppConfig.isCrucibleOnly()) {
                // Repository-specific paths return "404" whenever AppConfig.isCrucibleOnly() is
                // true.
                return "404";
            }

            RepositoryHandle h;
            try {
                h = getRepositoryHandle(repositoryName);
                // The engine serves both the branch redirect and the repository explorer below.
                RepositoryEngine engine = h.acquireEngine();

                //handle SVN conflicting branch redirect
                if (handleSvnConflictingBranches(engine))
                    return NONE;

                // Restricts the listing to this repository; the path check and the generator rely
                // on it.
                reps = Collections.singletonList(h);

                baseParams = new BaseActionParams(repositoryName, preferences);

                // Get repository information
                final FisheyeRepositoryExplorer explorer = new FisheyeRepositoryExplorer(engine, pi.getLocalPath(), waybackSpec, preferences);
                // Directory tree parameters exist only for a repository path and stay null for the
                // all-repositories listing.
                dirTreeViewParams = new DirTreeViewParamsImpl(explorer, p);
            } catch (RepositoryAction.RepositoryPermissionException rpe) {
                addActionError("You do not have permission to access the repository '" + repositoryName + "'");
                // A permission denial surfaces as the not-found result, with an error message
                // naming the repository.
                return NOTFOUND;
            } catch (RepositoryNotFoundException e) {
                String message = "FishEye could not find the repository '" + repositoryName + "'.";
                Logs.APP_LOG.debug(message, e);

                addActionError(message);
                return NOTFOUND;            
            }
        }
        else {
            // Covers every repository the principal is permitted to view.
            reps = RepositoryUtil.repositories(currentUser);
        }

        // Ensure the path exists for this rep at the specified revision. Could be empty path for whole repository.
        if (!pi.isEmpty()) {
            // reps holds exactly one handle here, because a non-empty path took the
            // single-repository branch above.
            pi.initEngine(reps.get(0));
            // A path that does not exist at this wayback point returns NOTFOUND without adding an
            // action error.
            if (!pi.pathExists()) {
                return NOTFOUND;
            }
        }

        if(!isEnableUserLists()) {
            // This check runs after repository resolution, so a bad repository name still gives
            // NOTFOUND. A zero-item pager lets the view render, while peopleList stays null.
            pagingData = PagingCalculator.getPagingCalculator(request, 0);
            addActionError("User listings have been disabled. Please contact your administrator for more details.");
            return SUCCESS;
        }

        // On a branch or tag, show user locs if any running repository has author locs enabled
        if (!showUserLoc && waybackSpec.getBranchOrTag() != null) {
            // Stops at the first running repository with author LOC enabled.
            for (RepositoryHandle rep : reps) {
                if (rep.isRunning() && rep.getCfg().isAuthorLocEnabled()) {
                    showUserLoc = true;
                    break;
                }
            }
        }

        peopleList = getPeopleData();
        return SUCCESS;
    }

    /**
     * Redirects to the physical path of the requested branch when a branch jump was requested.
     *
     * @param engine the <code>RepositoryEngine</code> which in this context will never be the root engine.
     *
     * @return true if we redirected as a result of this
     */
    private boolean handleSvnConflictingBranches(RepositoryEngine engine) throws DbException, IOException {
        final HttpServletRequest req = getRequest();
        // Any brjump parameter triggers a redirect. It is stripped from the query so the
        // redirected request does not redirect again.
        if (req.getParameter("brjump") != null) {
            String queryString = req.getQueryString();
            queryString = WaybackSpec.removeParamFromQueryString("brjump", queryString);

            StringBuilder urlBuilder = new StringBuilder();
            final String pathUrl = RepositoryUtil.getPhysicalPathUrl(pi.getLocalPath(), waybackSpec, engine, pi.getRepname(), queryString);
            // The redirect URL is built as context path + "/users" + the physical path URL for
            // this engine and wayback spec.
            urlBuilder.append(req.getContextPath()).append("/users").append(pathUrl);

            // The response is committed here, and the caller returns NONE.
            getResponse().sendRedirect(urlBuilder.toString());
            return true;
        }
        return false;
    }

    private List<PersonDO> getPeopleData() throws Exception {
        // The generator receives the sort comparator, monitor, principal, path and repositories.
        UserListGenerator userListGenerator = userListGeneratorFactory.createUserListGenerator(getSortComparator(), monitor, currentUser, pi, reps);

        List<PersonDO> people = userListGenerator.getEveryoneSortedOnCriteria();
        // The full list is sorted before paging, so each page is a slice of one global order.
        sort(people);

        // The pager is sized on the full count before slicing.
        pagingData = PagingCalculator.getPagingCalculator(request, people.size());
        // For example, if the pager gives start 20 and end 40 for 45 people, only those 20 are
        // kept and completed below.
        people = people.subList(pagingData.getCurrentPageStart(), pagingData.getCurrentPageEnd());
        
        // Extra user data is loaded only for people on the current page.
        userListGenerator.completeUserData(people);

        return people;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Properties
    //

    public void setP(String p) {
        // The raw value is decoded before parsing, and it replaces the default empty path info.
        pi = new FishEyePathInfo(ServletUtils.decodeString(p));
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setServletResponse(HttpServletResponse response)
    {
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }



    public List<PersonDO> getPeopleList() {
        return peopleList;
    }

    public FishEyePathInfo getPi() {
        return pi;
    }

    private void setPi(FishEyePathInfo pi) {
        this.pi = pi;
    }

    public WaybackSpec getWaybackSpec() {
        return waybackSpec;
    }

    public boolean getShowUserLoc() {
        return showUserLoc;
    }

    public PagingCalculator getPagingCalculator() {
        return pagingData;
    }

    public DirTreeViewParams getDirTreeViewParams() {
        return dirTreeViewParams;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public String getRepositoryName() {
        return pi.getRepname();
    }

    protected boolean handleWaybackJump(String mmodeUrl, CookiePreferences preferences) throws IOException
    {
        final HttpServletRequest req = getRequest();
        // The last selected branch preference is handled on every request, before wbjump is
        // checked.
        branchPreferenceHandler.handleLastSelectedBranch(preferences, req, pi.getRepname());

        final String wbjump = req.getParameter("wbjump");
        if (wbjump != null)
        {
            // Builds the target spec from request parameters, based on the spec parsed from the
            // path.
            WaybackSpec wbSpec = WaybackSpec.fromRequest(req, waybackSpec);
            StringBuilder urlBuilder = new StringBuilder();
            // The URL is built as context path + mode URL + wayback command + "/" + full path.
            urlBuilder.append(req.getContextPath()).append(mmodeUrl).append(wbSpec.getUrlCommand()).append("/").append(pi.getFullPath().getAsUrl());

            String queryString = req.getQueryString();
            //Remove the old parameters..
            if (!StringUtil.nullOrEmpty(queryString))
                queryString = wbSpec.removeWbFromQueryString(queryString);
            // A non-empty brjump is removed and then appended once at the end. For example, a
            // query left as "a=1" becomes "a=1&brjump=" followed by the value.
            final String jumpTo = req.getParameter("brjump");
            if (!StringUtil.nullOrEmpty(jumpTo))
            {
                queryString = WaybackSpec.removeParamFromQueryString("brjump", queryString);
                if (!StringUtil.nullOrEmpty(queryString))
                    queryString+="&";
                else
                    queryString = "";

                queryString += "brjump="+req.getParameter("brjump");
            }

            // "?" is appended only when a non-empty query remains.
            if (!StringUtil.nullOrEmpty(queryString))
            {
                urlBuilder.append("?").append(queryString);
            }

            getResponse().sendRedirect(urlBuilder.toString());
            return true;
        }

        return false;
    }

    public boolean isShowCommitGraph()
    {
        // Reads baseParams, which doList sets only when listing a single repository.
        return baseParams.getRepositoryConfig().isSupportsCommitGraph();
    }
}
