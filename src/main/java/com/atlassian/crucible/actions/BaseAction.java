package com.atlassian.crucible.actions;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUserUtils;
import com.atlassian.crucible.spi.services.SearchService;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fecru.user.UserProfileManager;
import com.atlassian.fisheye.spi.TxTemplate;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.SecureProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.PreferenceManager;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.xwork.ActionSupport;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base of the review web actions: the current user and principal, the request, the user's
 * preferences, the projects the user may see or create reviews in, and a Hibernate transaction
 * begun and ended by hand (beginTx, commitTx, and rollbackTxIfNotCommited in a finally block).
 */
public class BaseAction extends ActionSupport implements ServletRequestAware {
    /** Name of the request parameter and session attribute holding the form (XSRF) token. */
    public static final String TOKEN_NAME = "atl_token";

    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    @Resource
    protected EffectiveUserProvider effectiveUserProvider;

    protected ReviewManager reviewManager;

    @Resource
    protected ProjectManager projectManager;

    @Resource
    protected SourceFactory sourceFactory;

    @Resource
    protected UserManager userManager;

    @Resource
    protected UserProfileManager userProfileManager;

    @Resource
    protected TxTemplate txTemplate;

    @Resource
    protected SearchService searchService;

    @Resource
    protected CrucibleUserManager crucibleUserManager;

    @Resource
    private SecureProjectManager secureProjectManager;

    @Resource
    private SPIUserUtils spiUserUtils;

    private final TxHelper txHelper = new TxHelper();

    private HttpServletRequest request;

    @Resource
    public void setReviewManager(ReviewManager reviewManager) {
        this.reviewManager = reviewManager;
    }

    /**
     * @return the user the request runs as, null when anonymous
     */
    public User getCurrentUser() {
        return effectiveUserProvider.getEffectiveUser();
    }

    public UserData getCurrentUserData() {
        return spiUserUtils.createUserData(getCurrentUser());
    }

    public Principal getPrincipal() {
        return effectiveUserProvider.getEffectivePrincipal();
    }

    /**
     * The project the page is about; none here, pages about a project or review override it.
     */
    public Project getProject() {
        return null;
    }

    /**
     * @return the projects the current principal may see
     */
    public List<Project> getProjectList() {
        return secureProjectManager.getVisibleProjects(getPrincipal());
    }

    public List<Project> getProjectsCanCreateIn() {
        return secureProjectManager.getProjectsCanCreateIn(getPrincipal());
    }

    public List<Project> getProjectsCanDoActionIn(UserActionManager.Action action) {
        return secureProjectManager.getProjectsCanDoActionIn(getPrincipal(), action);
    }

    /**
     * @return the active users, the ones that may be named in projects and permission schemes
     */
    public Collection<User> getCrucibleUsers() {
        return userManager.getActiveUsers();
    }

    /**
     * @return the source of the default repository of the page's project, null when there is none
     */
    public Source getDefaultRepo() {
        Project project = getProject();
        String name = project == null ? null : project.getDefaultRepositoryName();
        return name == null || name.length() == 0 ? null : sourceFactory.getSource(name, getPrincipal());
    }

    public CookiePreferences getUserPreferences() {
        return PreferenceManager.getPreferences(getRequest());
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * @return the request given to this action, else the one of the running action
     */
    public HttpServletRequest getRequest() {
        return request != null ? request : ServletActionContext.getRequest();
    }

    public HttpServletResponse getResponse() {
        return ServletActionContext.getResponse();
    }

    public String getParameter(String name) {
        return getRequest().getParameter(name);
    }

    public Object getAttribute(String name) {
        return getRequest().getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        getRequest().setAttribute(name, value);
    }

    /**
     * The form token of this session, made on first use; pages put it in their forms as atl_token.
     */
    public String getXsrfToken() {
        HttpSession session = getRequest().getSession();
        String token = (String) session.getAttribute(TOKEN_NAME);
        if (token == null) {
            token = Long.toHexString(TOKEN_RANDOM.nextLong()) + Long.toHexString(TOKEN_RANDOM.nextLong());
            session.setAttribute(TOKEN_NAME, token);
        }
        return token;
    }

    /**
     * @return true unless the request carries the form token of its session
     */
    protected boolean isInvalidToken() {
        HttpSession session = getRequest().getSession(false);
        String expected = session == null ? null : (String) session.getAttribute(TOKEN_NAME);
        return expected == null || !expected.equals(getParameter(TOKEN_NAME));
    }

    protected void beginTx() {
        txHelper.beginTx();
    }

    protected void commitTx() {
        txHelper.commitTx();
    }

    /**
     * Called from finally blocks; after a commit there is nothing to roll back.
     */
    protected void rollbackTxIfNotCommited() {
        txHelper.rollbackTxIfNotCommitted();
    }
}
