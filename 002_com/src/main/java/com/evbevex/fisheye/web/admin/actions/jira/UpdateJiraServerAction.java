/*
 * Lets an administrator view, change and test the settings of one JIRA server linked through an
 * application link, picked by its id. doDefault copies the saved server's values into the action's
 * fields for the form. execute writes the submitted values back onto that server object, or hands
 * off to testConnection when a test was requested. testConnection builds a separate server object
 * from the link and the typed credentials. It then fetches subtask issue types and resolutions for
 * Crucible, or makes a plain connection test otherwise. Failures become action errors, or an
 * authorisation URI when the link needs credentials.
 */
package com.evbevex.fisheye.web.admin.actions.jira;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.jira.JiraField;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerFactory;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.fisheye.jira.soap.axis.RemotePermissionException;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.opensymphony.xwork.ActionSupport;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;

/**
 * Allows the JIRA Applink configuration to be edited.
 * Handles testing of the JIRA configuration by plucking values for the JiraServer from the UI.
 */
public class UpdateJiraServerAction extends ActionSupport {
    /**
     * Looks up the configured server for the id in every action method; a null result means no
     * server exists for that id.
     */
    @Resource
    private JiraServerService jiraService;
    @Resource
    private JiraServerFactory jiraServerFactory;

    /**
     * Taken from the system property when the action is built; it has no setter, so the form
     * cannot change it.
     */
    private boolean showActivityItemProviderCheckbox = FishEyeSysProps.JIRA_ACTIVITY_ENABLED;
    private boolean activityItemProvider;
    /**
     * Filled by doDefault from the saved server and forced to true by testConnection when a
     * username was typed; there is no setter for it.
     */
    private boolean useBasicAuth;

    private boolean allowUnassigned;
    private boolean enableTimeTracking;

    private String name;
    private Long subtaskId;
    private Long subtaskResolutionActionId;
    private Long subtaskResolutionId;

    /**
     * String form of the application link id; every action method and the authorisation callback
     * URL use it.
     */
    private String id;
    private String username;
    private String password;
    /**
     * Any non-empty value makes execute run the connection test instead of saving.
     */
    private String testConnection;
    private JiraServer jiraServer;

    /**
     * Both lists stay null unless testConnection ran under Crucible; each is then sorted by field
     * name.
     */
    private List<JiraField> issueTypes;
    private List<JiraField> resolutions;
    /**
     * Set only when the test hits CredentialsRequiredException, so the page can offer a login link
     * naming the server.
     */
    private String authorisationUri;
    private String jiraServerName;

    public UpdateJiraServerAction() {
    }

    /**
     * When no server matches the id, every field keeps its default and the result is still
     * SUCCESS.
     */
    public String doDefault() throws Exception {
        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        if (jiraServer != null) {
            final ApplicationLink link = jiraServer.getApplicationLink();
            name = link.getName();
            activityItemProvider = jiraServer.isActivityItemProvider();
            // Empty stored credentials become null, so the form shows no value rather than an
            // empty string.
            username = StringUtils.defaultIfEmpty(jiraServer.getUsername(), null);
            password = StringUtils.defaultIfEmpty(jiraServer.getPassword(), null);
            allowUnassigned = jiraServer.isAllowUnassigned();
            enableTimeTracking = jiraServer.isTimeTrackingEnabled();
            allowUnassigned = jiraServer.isAllowUnassigned();
            useBasicAuth = jiraServer.isUseBasicAuthentication();
            // Subtask fields are copied only when a subtask configuration exists; otherwise they
            // stay null.
            final JiraServer.SubtaskConfiguration subtaskConfiguration = jiraServer.getSubtaskConfiguration();

            if (subtaskConfiguration != null) {
                subtaskId = subtaskConfiguration.getSubtaskId();
                subtaskResolutionActionId = subtaskConfiguration.getSubtaskResolutionActionId();
                subtaskResolutionId = subtaskConfiguration.getSubtaskResolutionId();
            }
        }

        return SUCCESS;
    }

    public void validate() {
    }

    /**
     * Server-side errors come back as ERROR with an action error; a test request returns whatever
     * testConnection returns.
     */
    public String execute() throws Exception {
        if (isTest()) {
            return testConnection();
        }

        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        if (jiraServer == null) {
            addActionError(String.format("Cannot update configuration for JIRA server %s. Server does not exist.", id));
            return ERROR;
        }

        // A blank username clears the stored credentials altogether; otherwise the submitted
        // password is stored with it as given.
        if (!StringUtils.isBlank(getUsername())) {
            jiraServer.setUsernameAndPassword(getUsername(), getPassword());
        } else {
            jiraServer.unsetUsernameAndPassword();
        }
        jiraServer.setActivityItemProvider(isActivityItemProvider());
        jiraServer.setAllowedUnassigned(isAllowUnassigned());
        jiraServer.setTimeTrackingEnabled(isEnableTimeTracking());
        // All three subtask values must be present; if any is missing, the server's existing
        // subtask configuration is left as it is.
        if (getSubtaskId() != null && getSubtaskResolutionActionId() != null &&
                getSubtaskResolutionId() != null) {
            // The anonymous configuration reads this action's getters on each call rather than
            // copying values, and each Long is unboxed to long; they were non-null at this check.
            jiraServer.setSubtaskConfiguration(new JiraServer.SubtaskConfiguration() {
                public long getSubtaskId() {
                    return UpdateJiraServerAction.this.getSubtaskId();
                }

                public long getSubtaskResolutionActionId() {
                    return UpdateJiraServerAction.this.getSubtaskResolutionActionId();
                }

                public long getSubtaskResolutionId() {
                    return UpdateJiraServerAction.this.getSubtaskResolutionId();
                }
            });
        }
        return SUCCESS;
    }

    private boolean isTest() {
        return !StringUtil.nullOrEmpty(getTestConnection());
    }

    /**
     * The saved server is only used for its application link; the test runs against the
     * credentials typed into the form.
     */
    public String testConnection() throws Exception {
        jiraServer = jiraService.getJiraServer(new ApplicationId(id));
        if (jiraServer == null) {
            addActionError(String.format("Cannot test connection for JIRA server %s. Server does not exist.", id));
            return ERROR;
        }
        // Using a separate server built for the test means the typed credentials reach only the
        // test, not the saved configuration.
        final JiraServer testServer = jiraServerFactory.getJiraServerForConnectionTest(jiraServer.getApplicationLink(),
                getUsername(), getPassword());
        if (!StringUtils.isBlank(getUsername())) {
            useBasicAuth = true;
        }
        try {
            // Collect the subtask issue types, then the valid resolutions
            if (AppConfig.isCrucible()) {
                issueTypes = new ArrayList<JiraField>(testServer.getSubtaskIssueTypes());
                if (issueTypes.isEmpty()) {
                    addActionMessage("No subtask issue types found. If you require Defect to Subtask creation, you must " +
                            "first enable subtasks in JIRA.");
                }
                Collections.sort(issueTypes, JiraField.NAME_COMPARATOR);

                // Take every possible resolution
                resolutions = new ArrayList<JiraField>(testServer.getFieldsOfType(JiraField.Type.RESOLUTION).values());
                if (resolutions.isEmpty()) {
                    addActionMessage("Couldn't resolve resolutions from your JIRA instance.");
                }
                Collections.sort(resolutions, JiraField.NAME_COMPARATOR);
            } else {
                testServer.testConnection();
            }
            addActionMessage("Test Successful");
            // INPUT sends the user back to the form, which now shows the success message and the
            // fetched lists.
            return INPUT;
        } catch (CredentialsRequiredException cre) {
            // The callback URL points back to this action's default view for the same id, so after
            // authorising the user returns to this server's form.
            authorisationUri = cre.getAuthorisationURI(getCallbackUrl()).toString();
            jiraServerName = testServer.getApplicationLink().getName();
            return ERROR;
        } catch (Exception e) {
            // Every other failure is shown as one action error, with the message chosen by
            // prettyConnectionErrorMessage.
            addActionError(prettyConnectionErrorMessage(e, testServer));
            return ERROR;
        }
    }

    /**
     * Checks run in order: I/O failure, remote JIRA failure, then permission denial; anything else
     * returns the exception's own message unchanged.
     */
    private String prettyConnectionErrorMessage(Exception cause, JiraServer server) {
        String msg = cause.getMessage();
        if (cause instanceof IOException) {
            return "Communication error while talking to JIRA: " + msg
                    + " - please ensure that (1) your JIRA server running and (2) you have enabled JIRA's remote API.";
        }
        if (cause instanceof RemoteJiraException) {
            return "Couldn't send SOAP request to JIRA: " + msg
                    + " - have you enabled your JIRA server's remote API?";
        }
        if (cause instanceof NotPermittedException) {
            // A permission failure whose cause is a remote permission error about missing Browse
            // Project permission for any project becomes a hint that JIRA needs at least one
            // project.
            if (cause.getCause() != null && cause.getCause() instanceof RemotePermissionException
                    && cause.getCause().toString().contains("does not have the Browse Project permission for any project in JIRA")) {
                return "Your JIRA instance must contain at least one Project";
            }
            return "You lack privileges to perform this test: " + msg;
        }

        return msg;
    }

    /**
     * Built from the configured site URL plus this action's default path and id; on a malformed
     * URI the error is logged and null is returned.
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

    public boolean isUseBasicAuth() {
        return this.useBasicAuth;
    }

    public boolean isAllowUnassigned() {
        return this.allowUnassigned;
    }

    public void setAllowUnassigned(boolean allowUnassigned) {
        this.allowUnassigned = allowUnassigned;
    }

    public boolean isEnableTimeTracking() {
        return this.enableTimeTracking;
    }

    public void setEnableTimeTracking(boolean enableTimeTracking) {
        this.enableTimeTracking = enableTimeTracking;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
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
