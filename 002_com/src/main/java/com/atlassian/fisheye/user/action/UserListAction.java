/*
 * Serves a list of the people who commit to one repository or to all repositories the current user
 * can see, sorted and paged for the view. The framework first injects the request and response and
 * the p path parameter, then calls doList. doList may end early with a redirect for a wayback or
 * branch jump, or send anonymous users to login. It resolves the set of repositories, then
 * getPeopleData asks a UserListGenerator for everyone, sorts and pages the result, and fills in
 * details only for the visible page. The view reads the outcome through the getters after doList
 * returns.
 */
package com.atlassian.fisheye.user.action;

import com.atlassian.fecru.exception.RepositoryNotFoundException;
import com.atlassian.fisheye.activity.ActivitySearchMonitor;
import com.atlassian.fisheye.user.action.userlistgenerator.UserListGenerator;
import com.atlassian.fisheye.user.action.userlistgenerator.UserListGeneratorFactory;
import com.atlassian.fisheye.user.action.view.PersonDO;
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
import com.evbevex.fisheye.web.FishEyePathInfo;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.RepositoryAction;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.SortableListAction;
import com.evbevex.fisheye.web.WaybackSpec;
import com.evbevex.fisheye.web.dirtree.DirTreeViewParamsImpl;
import com.evbevex.fisheye.web.managed.ForkUtils;
import com.evbevex.fisheye.web.paging.PagingCalculator;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.DirTreeViewParams;
import com.evbevex.fisheye.web.util.RepositoryUtil;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the users committing to the repositories visible to the current user.
 */
public class UserListAction //
        extends SortableListAction //
        implements ServletRequestAware, ServletResponseAware {
    private static final String NOTFOUND = "PATH_NOT_FOUND";
    private HttpServletRequest request;
    /**
     * Starts as an empty path built from null, so a request without a p parameter makes doList
     * list people across every visible repository.
     */
    private FishEyePathInfo pi = new FishEyePathInfo((String) null);
    private List<PersonDO> peopleList;
    private boolean showUserLoc = false;
    private DirTreeViewParams dirTreeViewParams;
    private BaseActionParams baseParams;
    private PagingCalculator pagingData;
    private WaybackSpec waybackSpec;
    private Principal currentUser;
    private List<RepositoryHandle> reps;
    @Resource
    private UserListGeneratorFactory userListGeneratorFactory;
    @Resource
    private UserManager userManager;
    private HttpServletResponse response;
    @Resource
    private RootConfig rootConfig;


    /**
     * Decodes the raw parameter before parsing it into path info, and each call replaces the
     * previous path.
     */
    public void setP(String p) {
        pi = new FishEyePathInfo(ServletUtils.decodeString(p));
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    // >> Fields necessary in basic operation of the action
    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }
    // << End Fields necessary in basic operation of the action

    // >> Fields read by the view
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

    /**
     * Relies on baseParams, which doList assigns only when the path names a single repository.
     */
    public boolean isShowCommitGraph() {
        return baseParams.getRepositoryConfig().isSupportsCommitGraph();
    }

    public String getRepositoryName() {
        return pi.getRepname();
    }
    // << End Fields read by the view

    private boolean isAllowUserListsAnon() {
        return rootConfig.getConfig().getSecurity().getAllowUserListsAnon();
    }

    private boolean isEnableUserLists() {
        return rootConfig.getConfig().getSecurity().getEnableUserLists();
    }

    /**
     * Falls back to a default spec when the path carries none, so doList can call
     * waybackSpec.getBranchOrTag() without a null check.
     */
    protected WaybackSpec parseWaybackSpec(FishEyePathInfo pi) {
        WaybackSpec wbSpec = WaybackSpec.fromPathInfo(pi);
        return (wbSpec != null ? wbSpec : new WaybackSpec());
    }

    public String doList() throws Exception {
        // A fresh monitor bounded by timeout is created on every call and later handed to the user
        // list generator in getPeopleData.
        monitor = new ActivitySearchMonitor(timeout);
        waybackSpec = parseWaybackSpec(pi);
        // Runs first because it may already have sent a redirect, and "none" tells the framework
        // not to render a view.
        if (handleWaybackJump("/users")) {
            return "none";
        }
        currentUser = userManager.getCurrentUser(request);
        // A missing user is treated as anonymous, so the equals check below always has a non-null
        // receiver.
        if (currentUser == null) currentUser = Principal.Anonymous.ANON;
        // Login is demanded only while user lists are enabled; when they are disabled the flow
        // continues to the "disabled" message further down.
        if (isEnableUserLists() && currentUser.equals(Principal.Anonymous.ANON) && !isAllowUserListsAnon()) {
            return "login";
        }
        String repositoryName = pi.getRepname();
        Path p;
        // An empty path stands for the repository root.
        if (pi.isEmpty()) {
            p = new Path();
        } else {
            p = pi.getLocalPath();
        }
        if (!pi.isEmpty()) {
            // In a Crucible-only setup there are no browsable repositories, so any repository path
            // answers 404.
            if (AppConfig.isCrucibleOnly()) {
                return "404";
            }

            try {
                RepositoryHandle h = getRepositoryHandle(repositoryName);
                RepositoryEngine engine = h.acquireEngine();
                // Must run after the engine is acquired, because the redirect URL is built from
                // that engine.
                if (handleSvnConflictingBranches(engine)) {
                    return "none";
                }
                // Wrapping the single handle in a list lets the rest of doList and the generator
                // treat one-repository and all-repository requests the same way.
                reps = Collections.singletonList(h);
                baseParams = new BaseActionParams(repositoryName, ForkUtils.resolveForkParent(engine.getCfg()), PreferenceManager.getPreferences(request));

                FisheyeRepositoryExplorer explorer = new FisheyeRepositoryExplorer(engine, pi.getLocalPath(), waybackSpec, PreferenceManager.getPreferences(request));
                dirTreeViewParams = new DirTreeViewParamsImpl(explorer, p);
            } catch (RepositoryAction.RepositoryPermissionException rpe) {
                // A permission failure returns the same not-found result as a missing repository,
                // with only the error text differing.
                addActionError("You do not have permission to access the repository '" + repositoryName + "'");
                return NOTFOUND;
            } catch (RepositoryNotFoundException e) {
                String message = "FishEye could not find the repository '" + repositoryName + "'.";

                Logs.APP_LOG.debug(message, e);
                addActionError(message);

                return NOTFOUND;
            }
        } else {
            // With no path, the list covers every repository visible to currentUser.
            reps = RepositoryUtil.repositories(currentUser);
        }
        if (!pi.isEmpty()) {
            // reps holds exactly the one handle set in the try block above, so index 0 is the
            // requested repository.
            pi.initEngine(reps.get(0));
            if (!pi.pathExists()) {
                return NOTFOUND;
            }
        }
        // When lists are disabled, the view still needs a paging calculator, built here for zero
        // items, while peopleList stays null.
        if (!isEnableUserLists()) {
            // we need paging data for UI
            pagingData = PagingCalculator.getPagingCalculator(request, 0);
            addActionError("User listings have been disabled. Please contact your administrator for more details.");
            return SUCCESS;
        }
        if (!showUserLoc) {
            // show LOC if any running repository has author LOC enabled
            if (waybackSpec.getBranchOrTag() != null) {
                // The loop runs only when the wayback spec names a branch or tag; otherwise LOC
                // stays hidden even if a repository has author LOC enabled.
                for (RepositoryHandle rep : reps) {
                    if (rep.isRunning() && rep.getCfg().isAuthorLocEnabled()) {
                        showUserLoc = true;
                        break;
                    }
                }
            }
        }
        // get list of people
        peopleList = getPeopleData();
        return SUCCESS;
    }

    /**
     * If there is a branch conflict, we will need to redirect to resolve them.
     */
    private boolean handleSvnConflictingBranches(RepositoryEngine engine)
            throws DbException, IOException {
        // Only acts when a brjump parameter is present. It strips brjump from the query string so
        // the redirected page does not jump again, then redirects to /users plus the physical path
        // URL. Returns true when a redirect was sent.
        HttpServletRequest req = getRequest();
        if (req.getParameter("brjump") != null) {
            String queryString = req.getQueryString();
            queryString = WaybackSpec.removeParamFromQueryString("brjump", queryString);

            StringBuilder urlBuilder = new StringBuilder();
            String pathUrl = RepositoryUtil.getPhysicalPathUrl(pi.getLocalPath(), waybackSpec, engine, pi.getRepname(), queryString);
            urlBuilder.append(req.getContextPath()).append("/users").append(pathUrl);
            getResponse().sendRedirect(urlBuilder.toString());
            return true;
        }
        return false;
    }

    /**
     * The generator returns everyone and sort applies the list ordering. Paging is computed from
     * the full count, so the page links cover all people. The subList then keeps only the current
     * page, so completeUserData does its extra work only for visible rows; for example, if the
     * calculator reports start 20 and end 40, just those 20 people get completed.
     */
    private List<PersonDO> getPeopleData() throws Exception {
        UserListGenerator userListGenerator = userListGeneratorFactory
                .createUserListGenerator(getSortComparator(), monitor, currentUser, pi, reps);

        List<PersonDO> people = userListGenerator.getEveryoneSortedOnCriteria();
        sort(people);

        pagingData = PagingCalculator.getPagingCalculator(request, people.size());

        people = people.subList(pagingData.getCurrentPageStart(), pagingData.getCurrentPageEnd());

        userListGenerator.completeUserData(people);

        return people;
    }

    /**
     * Only acts when a wbjump parameter is present. It redirects to the context path plus
     * mmodeUrl, the wayback URL command, "/" and the full path, and drops the wayback parameters
     * from the query string. Returns true when a redirect was sent.
     */
    protected boolean handleWaybackJump(String mmodeUrl) throws IOException {
        HttpServletRequest req = getRequest();
        if (req.getParameter("wbjump") != null) {
            WaybackSpec wbSpec = WaybackSpec.fromRequest(req, waybackSpec);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder
                    .append(req.getContextPath())
                    .append(mmodeUrl)
                    .append(wbSpec.getUrlCommand())
                    .append("/")
                    .append(pi.getFullPath().getAsUrl());
            String queryString = req.getQueryString();
            if (!StringUtil.nullOrEmpty(queryString)) {
                queryString = wbSpec.removeWbFromQueryString(queryString);
            }
            // A non-empty brjump is removed and re-appended at the end, URL-encoded as UTF-8, so
            // the branch jump survives the redirect. For example, an empty remaining query becomes
            // just "brjump=<value>", while "a=1" becomes "a=1&brjump=<value>".
            if (!StringUtil.nullOrEmpty(req.getParameter("brjump"))) {
                queryString = WaybackSpec.removeParamFromQueryString("brjump", queryString);
                if (!StringUtil.nullOrEmpty(queryString)) {
                    queryString += "&";
                } else {
                    queryString = "";
                }
                queryString += "brjump=" + URLEncoder.encode(req.getParameter("brjump"), "UTF-8");
            }
            if (!StringUtil.nullOrEmpty(queryString)) {
                urlBuilder.append("?").append(queryString);
            }
            getResponse().sendRedirect(urlBuilder.toString());
            return true;
        }
        return false;
    }
}
