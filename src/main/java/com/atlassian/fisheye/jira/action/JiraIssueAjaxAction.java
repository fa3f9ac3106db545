/*
 * A WebWork action that looks up one JIRA issue by key through JiraIssueService, optionally
 * limited to the project named by projectKey. The key and other inputs arrive through the setters
 * before an execute method runs. execute collects credential prompts and remote errors into two
 * lists, which the view then reads. executeInline also gathers work-log and subtask details.
 * redirectToJira sets successURL for a redirect to the issue, or sends the user to an OAuth
 * authorisation page when credentials are needed.
 */
package com.atlassian.fisheye.jira.action;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.actions.RemoteRequestAjaxResponse;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fecru.applinks.CredentialsRequiredMessage;
import com.atlassian.fisheye.jira.JiraExceptionMessage;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.OauthRequestsIgnoredException;
import com.atlassian.fisheye.jira.issue.JiraIssueService;
import com.atlassian.fisheye.jira.issue.QueryContext;
import com.atlassian.fisheye.jira.issue.QueryContextImpl;
import com.atlassian.fisheye.jira.issue.RemoteExceptionHandler;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.UrlHelper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.opensymphony.webwork.interceptor.ServletResponseAware;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exposes {@link com.atlassian.fisheye.jira.issue.JiraIssueService#getJiraIssue(String, com.atlassian.fisheye.jira.issue.QueryContext, com.atlassian.fisheye.jira.issue.RemoteExceptionHandler)}
 */
public class JiraIssueAjaxAction extends ActionSupport implements RemoteRequestAjaxResponse, ServletRequestAware, ServletResponseAware {
    @Resource
    private JiraIssueService jiraIssueService;
    /**
     * Used only by getProject, which resolves projectKey to a Project.
     */
    @SuppressWarnings({"UnusedDeclaration"}) @Resource
    private ProjectManager projectManager;

    private String key;
    /**
     * Optional; when null or empty, the query context covers the servers without a project
     * restriction.
     */
    private String projectKey;
    /**
     * Stays null when the lookup finds nothing, so every getter that uses it checks for null
     * first.
     */
    private JiraIssue issue;
    private Integer maxTitleLength;
    private String errorMsg;
    /**
     * Both lists only grow during one request; getException reads just the first entry of
     * jiraExceptions.
     */
    private List<CredentialsRequiredMessage> credentialsRequired = new ArrayList<CredentialsRequiredMessage>();
    private List<JiraExceptionMessage> jiraExceptions = new ArrayList<JiraExceptionMessage>();
    private String successURL;
    /**
     * Defaults to true; when false, executeInline skips the three metadata calls and their flags
     * stay false.
     */
    private boolean shouldGetIssueMetadata = true;
    private boolean hideIssueTitle;
    private boolean canLogWork;
    private boolean subtasksConfigured;
    private boolean issueIsSubtask;

    //Servlet Request for building up URLs.
    private HttpServletRequest request;
    /**
     * Needed only when credentials are required, to send the browser to the authorisation URI.
     */
    private HttpServletResponse response;

    @SuppressWarnings({"UnusedDeclaration"})
    @Autowired
    protected JiraServerService jiraServerService;

    private static final String NOT_FOUND = "notfound";

    /**
     * Returns "success" even when the issue is null or errors were collected, so the view must
     * check the issue and both message lists itself.
     */
    @RequireSecurityToken(false)
    public String execute() throws Exception {

        issue = jiraIssueService.getJiraIssue(key, buildQueryContext(), new RemoteExceptionHandler() {
            @Override
            public void acceptCredentialsRequired(JiraServer jiraServer, CredentialsRequiredException cre) {
                // The false argument builds the plain-text message rather than the HTML one.
                credentialsRequired.add(JiraIssueUtil.buildCredentialsRequired(jiraServer, cre, false));
            }

            @Override
            public void acceptException(JiraServer jiraServer, Exception e) {
                jiraExceptions.add(JiraIssueUtil.buildJiraException(jiraServer, e, false));
            }
        });
        return "success";
    }

    @RequireSecurityToken(false)
    public String executeInline() throws Exception {
        // Must run first so that issue is set before its metadata is read.
        execute();
        if (issue != null && shouldGetIssueMetadata) {
            canLogWork = issue.canLogWork();
            // Subtasks count as configured whenever the server has any subtask configuration,
            // whatever its ids are.
            subtasksConfigured = issue.getJiraServer().getSubtaskConfiguration() != null;
            issueIsSubtask = issue.isSubTask();
        }
        return "success";
    }

    @RequireSecurityToken(false)
     public String redirectToJira() throws IOException {
        // The credentials branch builds a callback such as <base>/action/jira-issue.do plus the
        // parameters key=ABC-12 and, if set, projectKey. It then redirects to the authorisation
        // URI that wraps this callback, so the user returns here after signing in. Any failure
        // while building or sending the redirect is rethrown unchecked.
        RemoteExceptionHandler exceptionHandler = new RemoteExceptionHandler() {
            @Override
            public void acceptCredentialsRequired(final JiraServer jiraServer, final CredentialsRequiredException credentialsException) {
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append(ServletUtils.getBaseUrl(request));
                urlBuilder.append("/action/jira-issue.do");
                UrlHelper helper = new UrlHelper();
                helper.putParam("key", key);
                if (!StringUtil.nullOrEmpty(projectKey)) {
                    helper.putParam("projectKey", projectKey);
                }
                urlBuilder.append(helper.getParamString());

                try {
                    URI fisheyeCallbackUri = new URI(urlBuilder.toString());
                    URI oAuthUri = credentialsException.getAuthorisationURI(fisheyeCallbackUri);
                    response.sendRedirect(oAuthUri.toString());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void acceptException(JiraServer jiraServer, Exception e) {
                // A NotPermittedException is dropped here, so it never reaches jiraExceptions and
                // isNotFound stays false on this path.
                if (!(e instanceof NotPermittedException))
                    jiraExceptions.add(JiraIssueUtil.buildJiraException(jiraServer, e, false));
                
            }
        };

        QueryContext context = buildQueryContext();
        List<JiraServer> servers = new ArrayList<JiraServer>();
        //If we only have one server, we will redirect with no initiation.
        for (JiraServer server : context.getJiraServers()) {
            servers.add(server);
        }


        // With exactly one server, the URL is built without a remote call, so no credential prompt
        // can happen: key ABC-12 gives <display url>/browse/ABC-12. Zero or several servers fall
        // through to the lookup.
        if (servers.size() == 1) {
            successURL = servers.get(0).getDisplayUrl() + "/browse/" + key;
            return SUCCESS;
        }

        issue = jiraIssueService.getJiraIssue(key, context, exceptionHandler);

        if (issue != null) {
            // A found issue supplies its own display URL, which covers the case where several
            // servers were searched.
            successURL = issue.getDisplayUrl();
            return SUCCESS;
        }

        // ERROR is chosen only for a non-empty errorMsg; otherwise a missing issue yields the
        // "notfound" result.
        if (!StringUtil.nullOrEmpty(errorMsg)) {
            return ERROR;
        }

        return NOT_FOUND;
    }

    public String getSuccessURL() {
        return successURL;
    }

    public boolean isCanLogWork() {
        return canLogWork;
    }

    /**
     * The project is added only for a non-empty projectKey, and getProject's result is passed to
     * the builder as it is.
     */
    private QueryContext buildQueryContext() {
        final QueryContextImpl.Builder builder = QueryContextImpl.Builder.newInstance(jiraServerService);
        if (!StringUtil.nullOrEmpty(projectKey)) {
            builder.project(getProject());
        }
        return builder.build();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getKey() {
        return key;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setKey(String key) {
        this.key = key;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getProjectKey() {
        return projectKey;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public Integer getMaxTitleLength() {
        return maxTitleLength;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setMaxTitleLength(final Integer maxTitleLength) {
        this.maxTitleLength = maxTitleLength;
    }

    public boolean isShouldGetIssueMetadata() {
        return shouldGetIssueMetadata;
    }

    public void setShouldGetIssueMetadata(final boolean shouldGetIssueMetadata) {
        this.shouldGetIssueMetadata = shouldGetIssueMetadata;
    }

    public boolean isHideIssueTitle() {
        return hideIssueTitle;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setHideIssueTitle(final boolean hideIssueTitle) {
        this.hideIssueTitle = hideIssueTitle;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public JiraIssue getIssue() {
        return issue;
    }

    public Project getProject() {
        return projectManager.getProjectByKey(projectKey);
    }

    /**
     * Prefers the fetched issue's URL. Without an issue, it asks the service for a URL built from
     * the key and the project, and returns null when neither is available.
     */
    public String getJiraIssueUrl() {
        if (issue != null) {
            return issue.getDisplayUrl();
        } else if (!StringUtil.nullOrEmpty(projectKey)) {
            final Project project = getProject();
            if (project != null) {
                return jiraIssueService.getJiraIssueUrl(key, project);
            }
        }
        return null;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public String getErrorMsg() {
        return errorMsg;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean isError() {
        // A message made only of whitespace does not count as an error.
        return StringUtils.isNotBlank(errorMsg);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public boolean isWorked() {
        return true;
    }

    @SuppressWarnings({"UnusedDeclaration"}) @Override
    public List<CredentialsRequiredMessage> getCredentialsRequired() {
        return credentialsRequired;
    }

    @SuppressWarnings({"UnusedDeclaration"}) @Override
    public List<JiraExceptionMessage> getJiraExceptions() {
        return jiraExceptions;
    }

    public boolean isNotFound() {
        // True only when the first collected exception is a NotPermittedException; later entries
        // are ignored.
        return getException() instanceof NotPermittedException;
    }

    public boolean isOauthIgnored() {
        return getException() instanceof OauthRequestsIgnoredException;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public Exception getException() {
        // Returns null when no exception was collected; otherwise it returns the exception behind
        // the first message.
        return getJiraExceptions().isEmpty() ? null : getJiraExceptions().get(0).getOriginalException();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void setServletRequest(final HttpServletRequest request) {
        this.request = request;
    }

    public void setServletResponse(final HttpServletResponse response) {
        this.response = response;
    }

    public boolean isIssueIsSubtask() {
        return issueIsSubtask;
    }

    public boolean isSubtasksConfigured() {
        // Stays false unless executeInline ran with a found issue and metadata enabled.
        return subtasksConfigured;
    }
}
