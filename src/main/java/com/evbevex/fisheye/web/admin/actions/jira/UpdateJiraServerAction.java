/*
 * Loads and saves the settings of a linked issue-tracker server that is identified by its
 * application-link id. doDefault copies the stored server's settings into the form fields. execute
 * runs a connection test when testConnection is non-empty; otherwise it writes the activity,
 * unassigned and subtask settings onto the server object the service returns. The test builds a
 * separate server from the factory. When credentials are missing, it records an authorisation URI
 * whose callback leads back to this action's default page for the same id.
 */
package com.evbevex.fisheye.web.admin.actions.jira;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.fisheye.jira.JiraField;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerFactory;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.guava.collect.Lists;
import com.atlassian.xwork.RequireSecurityToken;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

public class UpdateJiraServerAction extends ActionSupport {

    @Resource
    private JiraServerService jiraService;
    @Resource
    private JiraServerFactory jiraServerFactory;
    /**
     * Read from FishEyeSysProps when the action is created; it only decides whether the page
     * offers the activity checkbox.
     */
    private boolean showActivityItemProviderCheckbox = FishEyeSysProps.JIRA_ACTIVITY_ENABLED;

    private boolean activityItemProvider;
    private boolean allowUnassigned;

    private String name;
    /**
     * Boxed so that null means the field was not submitted; execute relies on this to decide
     * whether to change the subtask configuration.
     */
    private Long subtaskId, subtaskResolutionActionId;
    private Long subtaskResolutionId;
    private String id;
    /**
     * Any non-empty value sends execute down the test path instead of saving.
     */
    private String testConnection;
    private JiraServer jiraServer;
    private List<JiraField> issueTypes;
    private List<JiraField> resolutions;
    /**
     * Set only when the test reports that credentials are required; the page uses it with
     * jiraServerName to offer a login link.
     */
    private String authorisationUri;
    private String jiraServerName;

    /**
     * If no server exists for the id, the fields keep their defaults and the page still shows with
     * SUCCESS. The subtask ids stay null when the server has no subtask configuration.
     */
    @RequireSecurityToken(false)
    public String doDefault() throws Exception {
        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        if (jiraServer != null) {
            final ApplicationLink link = jiraServer.getApplicationLink();
            name = link.getName();
            activityItemProvider = jiraServer.isActivityItemProvider();
            allowUnassigned = jiraServer.isAllowUnassigned();
            allowUnassigned = jiraServer.isAllowUnassigned();
            final JiraServer.SubtaskConfiguration subtaskConfiguration = jiraServer.getSubtaskConfiguration();
            if (subtaskConfiguration != null) {
                subtaskId = subtaskConfiguration.getSubtaskId();
                subtaskResolutionActionId = subtaskConfiguration.getSubtaskResolutionActionId();
                subtaskResolutionId = subtaskConfiguration.getSubtaskResolutionId();
            }
        }
        return SUCCESS;
    }

    /**
     * Left empty, so no validation runs before execute; the three-way subtask check in execute is
     * the only input check.
     */
    public void validate() {
    }

    @Override
    public String execute() throws Exception {
        // The test is checked first, so a test request never changes any server settings.
        if (isTest()) {
            return testConnection();
        }

        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        if (jiraServer == null) {
            addActionError(String.format("Cannot update configuration for JIRA server %s. Server does not exist.", id));
            return ERROR;
        }

        jiraServer.setActivityItemProvider(isActivityItemProvider());
        jiraServer.setAllowedUnassigned(isAllowUnassigned());
        // The subtask configuration changes only when all three ids are present or all three are
        // absent. For example, subtaskId 10 with the other two null leaves the existing
        // configuration as it was, and the action still returns SUCCESS. When all three are null,
        // the server gets a configuration whose getters all return null.
        if ((getSubtaskId() != null && getSubtaskResolutionActionId() != null && getSubtaskResolutionId() != null) ||
            (getSubtaskId() == null && getSubtaskResolutionActionId() == null && getSubtaskResolutionId() == null)) {
            // The anonymous configuration calls the action's getters whenever it is read, instead
            // of copying the values at this point.
            jiraServer.setSubtaskConfiguration(new JiraServer.SubtaskConfiguration() {
                public Long getSubtaskId() {
                    return UpdateJiraServerAction.this.getSubtaskId();
                }

                public Long getSubtaskResolutionActionId() {
                    return UpdateJiraServerAction.this.getSubtaskResolutionActionId();
                }

                public Long getSubtaskResolutionId() {
                    return UpdateJiraServerAction.this.getSubtaskResolutionId();
                }
            });
        }
        return SUCCESS;
    }

    private boolean isTest() {
        //noinspection ConstantConditions
        return !StringUtil.nullOrEmpty(getTestConnection());
    }

    public String testConnection() throws Exception {
        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        if (jiraServer == null) {
            addActionError(String.format("Cannot test connection for JIRA server %s. Server does not exist.", id));
            return ERROR;
        }
        // A separate server instance is built from the stored application link, and only that
        // instance is used for the test calls.
        final JiraServer testServer = jiraServerFactory.getJiraServer(jiraServer.getApplicationLink());
        try {
            // The field lists are fetched only for Crucible, and fetching them is the test; otherwise
            // the test reads the projects, and issueTypes and resolutions remain null.
            if (AppConfig.isCrucible()) {
                issueTypes = Lists.newArrayList(testServer.getFieldsOfType(JiraField.Type.SUBTASK_TYPE));
                if (issueTypes.isEmpty()) {
                    addActionMessage("No subtask issue types found. If you require Defect to Subtask creation, you must first enable subtasks in JIRA.");
                }
                else {
                    Collections.sort(issueTypes, JiraField.NAME_COMPARATOR);
                }

                resolutions = Lists.newArrayList(testServer.getFieldsOfType(JiraField.Type.RESOLUTION));
                if (resolutions.isEmpty()) {
                    addActionMessage("Couldn't resolve resolutions from your JIRA instance.");
                }
                else {
                    Collections.sort(resolutions, JiraField.NAME_COMPARATOR);
                }
            } else {
                testServer.testConnection();
            }

            // Success returns INPUT so the form is shown again with this message and any fetched
            // issue types and resolutions.
            addActionMessage("Test Successful");
            return INPUT;
        } catch (CredentialsRequiredException cre) {
            authorisationUri = cre.getAuthorisationURI(getCallbackUrl()).toString();
            jiraServerName = testServer.getApplicationLink().getName();
            return ERROR;
        } catch (Exception e) {
            addActionError(prettyConnectionErrorMessage(e, testServer));
            return ERROR;
        }
    }

    /**
     * Checks IOException first, then RemoteJiraException; any other exception passes its message
     * through unchanged, and that message can be null.
     */
    private String prettyConnectionErrorMessage(Exception e, JiraServer server) {
        String msg = e.getMessage();

        if (e instanceof IOException) {
            return "Communication error while talking to JIRA: " + msg +
                   " - please ensure that (1) your JIRA server running and (2) you have enabled JIRA's remote API.";
        }
        else if (e instanceof RemoteJiraException) {
            return "Couldn't send SOAP request to JIRA: " + msg + " - have you enabled your JIRA server's remote API?";
        }
        else {
            return msg;
        }
    }

    /**
     * The URL is the site URL followed by "/admin/updateJiraServer-default.do?id=" and the id,
     * with the id added unencoded. Characters that are not allowed in a URI make the constructor
     * throw; that error is logged and null is returned.
     */
    private URI getCallbackUrl() {
        try {
            return new URI(AppConfig.getsConfig().getSiteURL() + "/admin/updateJiraServer-default.do?id=" + id);
        } catch (URISyntaxException use) {
            Logs.APP_LOG.error("Unable to form authorization callback URL for JIRA server login.", use);
            return null;
        }
    }

    public JiraServer getJiraServer() {
        return jiraServer;
    }

    /**
     * Stays null unless a test ran with AppConfig.isCrucible() true; resolutions behaves the same
     * way.
     */
    public List<JiraField> getIssueTypes() {
        return issueTypes;
    }

    public List<JiraField> getResolutions() {
        return resolutions;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSubtaskId() {
        return subtaskId;
    }

    public void setSubtaskId(Long subtaskId) {
        this.subtaskId = subtaskId;
    }

    public Long getSubtaskResolutionActionId() {
        return subtaskResolutionActionId;
    }

    public void setSubtaskResolutionActionId(Long subtaskResolutionActionId) {
        this.subtaskResolutionActionId = subtaskResolutionActionId;
    }

    public Long getSubtaskResolutionId() {
        return subtaskResolutionId;
    }

    public void setSubtaskResolutionId(Long subtaskResolutionId) {
        this.subtaskResolutionId = subtaskResolutionId;
    }

    public boolean isShowActivityItemProviderCheckbox() {
        return showActivityItemProviderCheckbox;
    }

    public boolean isActivityItemProvider() {
        return activityItemProvider;
    }

    public void setActivityItemProvider(boolean activityItemProvider) {
        this.activityItemProvider = activityItemProvider;
    }

    public boolean isAllowUnassigned() {
        return allowUnassigned;
    }

    public void setAllowUnassigned(boolean allowUnassigned) {
        this.allowUnassigned = allowUnassigned;
    }

    public String getTestConnection() {
        return testConnection;
    }

    public void setTestConnection(String testConnection) {
        this.testConnection = testConnection;
    }

    public String getAuthorisationUri() {
        return authorisationUri;
    }

    public String getJiraServerName() {
        return jiraServerName;
    }
}
