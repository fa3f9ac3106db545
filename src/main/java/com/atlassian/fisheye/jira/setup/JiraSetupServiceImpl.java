/*
 * Connects this server to a remote server as an application-link peer and hands local user
 * authentication over to the remote server's Crowd directory. linkFishEyeToJIRA drives the
 * sequence. It first checks the remote manifest type and the admin credentials, then creates a
 * reciprocal link and a local primary link and configures trusted authentication on it. Next it
 * registers a generated application with the remote server over REST, writes that application's
 * name and password into the local Crowd config section and reloads users, and finally adds the
 * admin groups. The link and config steps sit in one try block whose failure handling deletes the
 * link and removes the Crowd section before rethrowing.
 */
package com.atlassian.fisheye.jira.setup;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.applinks.host.spi.HostApplication;
import com.atlassian.applinks.spi.Manifest;
import com.atlassian.applinks.spi.application.TypeId;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationException;
import com.atlassian.applinks.spi.auth.AuthenticationScenario;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.link.ReciprocalActionException;
import com.atlassian.applinks.spi.manifest.ManifestNotFoundException;
import com.atlassian.applinks.spi.manifest.ManifestRetriever;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.crowd.model.application.ApplicationType;
import com.atlassian.fisheye.trustedapplications.FisheyeAuthenticationListener;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.security.random.DefaultSecureTokenGenerator;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.ConfigUtil;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.CrowdAuthConfigType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.PropertiesUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Implementation of the Setup JIRA service */
@Component
public class JiraSetupServiceImpl implements JiraSetupService {

    /**
     * Written verbatim as the Crowd resync period string.
     */
    private static final String DEFAULT_SYNC_PERIOD = "1 hour";

    private final MutatingApplicationLinkService applicationLinkService;
    private final TypeAccessor typeAccessor;
    private final UserManager userManager;
    private final ManifestRetriever manifestRetriever;
    private final FisheyeAuthenticationListener fisheyeAuthenticationListener;
    private final HostApplication hostApplication;

    @Autowired
    public JiraSetupServiceImpl(
            MutatingApplicationLinkService applicationLinkService, TypeAccessor typeAccessor
            , UserManager userManager, HostApplication hostApplication, ManifestRetriever manifestRetriever
            , FisheyeAuthenticationListener fisheyeAuthenticationListener) {
        this.applicationLinkService = applicationLinkService;
        this.hostApplication = hostApplication;
        this.typeAccessor = typeAccessor;
        this.userManager = userManager;
        this.manifestRetriever = manifestRetriever;
        this.fisheyeAuthenticationListener = fisheyeAuthenticationListener;
    }

    @Override
    public void linkFishEyeToJIRA(URI remoteRpcUrl, URI localRpcUrl, String username, String password
            , Iterable<String> groupsToSynchronise, Iterable<String> adminGroups) throws JiraSetupException {
        // Both checks run before the try block, so their failures leave nothing to roll back and
        // propagate unchanged.
        checkServerIsJiraWithEmbeddedCrowd(remoteRpcUrl);
        checkAdminCredentials(remoteRpcUrl, username, password);

        ApplicationLink applicationLink = null;
        boolean crowdSetupStarted = false;
        try {
            // Order matters: the link must exist before authentication can be configured on it and
            // before requests can be sent over it. The application's generated name and password
            // from the remote registration then feed the local Crowd config.
            applicationLink = createReciprocatedApplicationLink(remoteRpcUrl, localRpcUrl, username, password);

            authenticateApplicationLink(applicationLink, username, password, localRpcUrl);

            CrowdApplicationEntity crowdApplication = createFishEyeApplicationInCrowd(applicationLink, username, password);

            // Set before the call, so a failure part-way through writing or reloading the config
            // still triggers removal of the Crowd section.
            crowdSetupStarted = true;
            setupCrowdAuthentication(remoteRpcUrl, crowdApplication.getName(), crowdApplication.getPassword(), groupsToSynchronise);
        } catch (Exception e) {
            //roll back the local configuration; failures of the rollback are only logged
            try {
                // Null when link creation itself failed, including when only the reciprocal remote
                // link was made, so there is nothing local to delete.
                if (applicationLink != null) {
                    applicationLinkService.deleteApplicationLink(applicationLink);
                }
                // This runs only once setupCrowdAuthentication has been started. It removes
                // whatever crowd section is present in the config.
                if (crowdSetupStarted) {
                    rollbackCrowdAuthentication();
                }
                Logs.APP_LOG.info("Rolled back connection attempt to JIRA");
            } catch (Exception rollbackException) {
                Logs.APP_LOG.error("Failed to rollback local UAL/Crowd configuration", rollbackException);
            }

            //rethrow, unless it's already what we signed up for
            if (e instanceof JiraSetupException) {
                throw (JiraSetupException) e;
            }
            // Other exceptions, such as a NullPointerException from the argument checks in
            // createReciprocatedApplicationLink, are wrapped with their message.
            throw new JiraSetupException("Failed to setup JIRA integration: " + e.getMessage(), e);
        }

        // Runs only after every earlier step succeeded; its own save failures are logged, not
        // thrown.
        setupAdminUsers(adminGroups);
    }

    /**
     * Check that the server is JIRA 4.3+ - and is running Crowd in embedded mode.
     *
     * @param remoteRpcUrl the URL of that JIRA instance
     * @throws JiraSetupException if JIRA 4.3+ with embedded Crowd could not be detected
     */
    private void checkServerIsJiraWithEmbeddedCrowd(URI remoteRpcUrl) throws JiraSetupException {
        // OBS: Side-effect: will retrieve a manifest from the specified URL
        Manifest manifest;
        try {
            // ManifestNotFoundException becomes a JiraSetupException; anything else thrown by the
            // retriever propagates as is.
            manifest = manifestRetriever.getManifest(remoteRpcUrl);
        } catch (ManifestNotFoundException e) {
            Logs.APP_LOG.error("Failed to retrieve manifest from " + remoteRpcUrl, e);
            throw new JiraSetupException("Could not retrieve manifest from " + remoteRpcUrl +
                                                 ". Please check the JIRA Server URL, and ensure it is JIRA 4.3 or later.");
        }

        JiraApplicationType jiraType = typeAccessor.getApplicationType(JiraApplicationType.class);
        if (jiraType == null) { // some sanity checking in case they messed up their dependencies
            // An IllegalStateException rather than a JiraSetupException, and because it is raised
            // before the try block in linkFishEyeToJIRA it is not wrapped.
            throw new IllegalStateException("JiraApplicationType not installed, have you modified or disabled the Application Link plugin?");
        }
        // The check rests only on the manifest's type id matching the installed
        // JiraApplicationType.
        if (!manifest.getTypeId().equals(TypeId.getTypeId(jiraType))) {
            throw new JiraSetupException("Specified url " + remoteRpcUrl + " appears to be an application of type: " + manifest.getTypeId()
                                                 + ". Please specify a JIRA 4.3+ server.");
        }
    }

    /**
     * Check that the specified JIRA administration credentials are valid, otherwise throw a JiraSetupException
     */
    private void checkAdminCredentials(URI remoteRpcUrl, String username, String password) throws JiraSetupException {
        try {
            // A false answer and a ResponseException both become a JiraSetupException, the latter
            // with the cause kept.
            if (!applicationLinkService.isAdminUserInRemoteApplication(remoteRpcUrl, username, password)) {
                throw new JiraSetupException("The password was incorrect or the user '" + username + "' is not a " +
                                                     "system administrator in the specified JIRA server.");
            }
        } catch (ResponseException e) {
            throw new JiraSetupException("An exception occurred whilst checking the specified JIRA user credentials", e);
        }
    }

    /**
     * Creates and registers a reciprocated application link between this Crucible server and the JIRA instance.
     *
     * @param remoteRpcUrl url to JIRA server
     * @param localRpcUrl  url to this Crucible server
     * @param username     JIRA admin username
     * @param password     JIRA admin password
     * @return the created ApplicationLink instance
     * @throws JiraSetupException if a reciprocated link could not be created
     */
    private ApplicationLink createReciprocatedApplicationLink(URI remoteRpcUrl, URI localRpcUrl, String username, String password)
            throws JiraSetupException {
        try {
            // The inline checkNotNull calls throw NullPointerException before any remote call when
            // an argument is null.
            applicationLinkService.createReciprocalLink(
                    Preconditions.checkNotNull(remoteRpcUrl, "remoteRpcUrl"),
                    Preconditions.checkNotNull(localRpcUrl, "localRpcUrl"),
                    Preconditions.checkNotNull(username, "username"),
                    Preconditions.checkNotNull(password, "password")
            );
        } catch (ReciprocalActionException e) {
            // Raised when the reciprocal action fails; the message names the local product label
            // and both URLs.
            throw new JiraSetupException(String.format("Failed to create application link from JIRA server at %s to this %s server at %s?. " +
                                                               "Please read the troubleshooting guide.",
                                                       remoteRpcUrl, getDownloadedProductName(), localRpcUrl), e);
        }

        // may be null if the developer disabled parts of the application links plugin
        JiraApplicationType jiraType = typeAccessor.getApplicationType(JiraApplicationType.class);
        if (jiraType == null) { // some sanity checking in case they messed up their dependencies
            // Unlike the same check in checkServerIsJiraWithEmbeddedCrowd, a missing type here
            // becomes a JiraSetupException, which leads to rollback in the caller.
            throw new JiraSetupException("Failed to load the application type: " + JiraApplicationType.class + ". " +
                                                 "Have you disabled some modules of the Application Links plugin?");
        }

        try {
            // The remote URL is used for both the RPC and the display address, and the link is
            // marked primary.
            ApplicationLinkDetails linkDetails = ApplicationLinkDetails.builder()
                                                                       .rpcUrl(remoteRpcUrl)
                                                                       .displayUrl(remoteRpcUrl)
                                                                       .isPrimary(true)
                                                                       .name(generateLinkName(remoteRpcUrl)).build();
            ApplicationLink applicationLink = applicationLinkService.createApplicationLink(jiraType, linkDetails);

            return applicationLink;
        } catch (ManifestNotFoundException e) {
            throw new JiraSetupException("Failed to retrieve manifest from the remote JIRA server. Is your JIRA server running and accessible from the server that FishEye is installed on?", e);
        }
    }

    private void authenticateApplicationLink(ApplicationLink applicationLink, String username, String password, URI localRpcUrl) throws JiraSetupException {
        // since the link are reciprocated, we assert common user base authentication
        AuthenticationScenario authenticationScenario = new AuthenticationScenario() {
            public boolean isCommonUserBase() {
                return true;
            }

            public boolean isTrusted() {
                return true;
            }
        };

        try {
            // Failure logging is muted while authentication is configured, and the finally block
            // unmutes it whether or not configuration throws.
            fisheyeAuthenticationListener.muteFailureLogging();
            applicationLinkService.configureAuthenticationForApplicationLink(applicationLink, authenticationScenario, username, password);
        } catch (AuthenticationConfigurationException e) {
            throw new JiraSetupException(String.format("Failed to authenticate application link between JIRA server at %s to this %s server at %s?. " +
                                                               "Please read the troubleshooting guide.",
                                                       applicationLink.getRpcUrl(), getDownloadedProductName(), localRpcUrl), e);
        } finally {
            fisheyeAuthenticationListener.unmuteFailureLogging();
        }
    }

    /**
     * Registers this FishEye/Crucible instance in an embedded Crowd, so that user authentication will be shared with JIRA
     *
     * @param applicationLink UAL instance for JIRA
     * @param username        JIRA admin username
     * @param password        JIRA admin password
     * @return created Crowd application
     * @throws JiraSetupException if the configuration operation failed in JIRA
     */
    private CrowdApplicationEntity createFishEyeApplicationInCrowd(ApplicationLink applicationLink, String username, String password) throws JiraSetupException {
        // The anonymous factory sends no stored credentials; the admin credentials are added as
        // basic authentication just below.
        ApplicationLinkRequestFactory requestFactory = applicationLink.createAuthenticatedRequestFactory(Anonymous.class);
        ApplicationLinkRequest request;
        try {
            request = requestFactory.createRequest(Request.MethodType.POST, "rest/appmanagement/1/application?include-request-address=true");
        } catch (CredentialsRequiredException e) {
            throw new IllegalStateException("Anonymous authentication provider should never throw CredentialsRequiredException", e);
        }
        request.addBasicAuthentication(username, password);

        CrowdApplicationEntity applicationEntity = createApplicationEntity();
        // The generated entity is the request body and is also the return value, so the caller
        // holds the same name and password that were sent to the remote server.
        request.setEntity(applicationEntity);

        CrowdResult crowdResult = executeRequest(request);

        // Both NOT_20x and BAD_RESPONSE results become a JiraSetupException carrying the result's
        // message and its exception, which may be null.
        if (!crowdResult.isOk()) {
            throw new JiraSetupException(crowdResult.message, crowdResult.exception);
        }
        return applicationEntity;
    }

    private CrowdApplicationEntity createApplicationEntity() {
        // The application type depends only on AppConfig.isCrucibleOnly.
        ApplicationType type = AppConfig.isCrucibleOnly() ? ApplicationType.CRUCIBLE : ApplicationType.FISHEYE;
        String appname = generateName(type);
        // A random token from DefaultSecureTokenGenerator serves as the application's password; it
        // is stored locally in setupCrowdAuthentication.
        String password = DefaultSecureTokenGenerator.getInstance().generateToken();
        // The date uses the JVM default locale's date format.
        String description = "Automatically created by the setup of " + type.getDisplayName() + " on " + SimpleDateFormat.getDateInstance().format(new Date());
        return new CrowdApplicationEntity(type, appname, password, description, true);
    }

    /**
     * Generates a human readable name for our application instance.
     */
    private String generateName(ApplicationType type) {
        ApplicationId id = hostApplication.getId();
        URI url = hostApplication.getBaseUrl();
        // Example: a display name D, a base URL with host h and an application id i give "D - h -
        // i"; when the base URL has no host, defaultString yields an empty string and the name
        // becomes "D -  - i".
        return type.getDisplayName() + " - " + StringUtils.defaultString(url.getHost()) + " - " + id;
    }

    /**
     * NOT_20x means the remote server answered with a non-success status, BAD_RESPONSE means the
     * exchange itself threw, and OK means success.
     */
    private static enum CrowdResultType {NOT_20x, BAD_RESPONSE, OK}

    /**
     * For OK, message and exception are null; NOT_20x carries a message but no exception;
     * BAD_RESPONSE carries both.
     */
    private static class CrowdResult {

        final CrowdResultType type;
        final String message;
        final Exception exception;

        private CrowdResult(CrowdResultType type, String message, Exception exception) {
            this.type = type;
            this.message = message;
            this.exception = exception;
        }

        boolean isOk() {
            return type == CrowdResultType.OK;
        }
    }

    private CrowdResult executeRequest(ApplicationLinkRequest request) {
        try {
            return request.execute(new ApplicationLinkResponseHandler<CrowdResult>() {
                @Override
                public CrowdResult credentialsRequired(Response response) {
                    // Not expected with the anonymous factory used in
                    // createFishEyeApplicationInCrowd; it surfaces as an IllegalStateException
                    // instead of a CrowdResult.
                    throw new IllegalStateException("Anonymous authentication provider should never invoke ApplicationLinkResponseHandler#credentialsRequired()");
                }

                @Override
                public CrowdResult handle(Response response) throws ResponseException {
                    if (!response.isSuccessful()) {
                        // The status code and text are folded into the message that the caller
                        // throws.
                        return new CrowdResult(CrowdResultType.NOT_20x, String.format(
                                "Failed to register FishEye configuration in JIRA for shared user management." +
                                        " Received: %s %s", response.getStatusCode(), response.getStatusText()), null);
                    } else {
                        return new CrowdResult(CrowdResultType.OK, null, null);
                    }
                }
            });
        } catch (ResponseException e) {
            // The exception's string form is put into the message and the exception itself is kept
            // as the cause.
            return new CrowdResult(CrowdResultType.BAD_RESPONSE, String.format(
                    "Failed to register FishEye configuration in JIRA for shared user management." +
                            " An exception occurred whilst communicating with JIRA: %s", e), e);
        }
    }

    /**
     * Configures this Crucible instance to use JIRA's Crowd, so that user authentication will be shared.
     *
     * @param url               the url for the crowd server
     * @param applicationName   name of the Crowd application
     * @param password          password for the Crowd application
     * @param groupsToSynchronise Crowd groups the FishEye/Crucible application should be synchronized with
     * @throws JiraSetupException if the configuration operation failed
     */
    private void setupCrowdAuthentication(URI url, String applicationName, String password, Iterable<String> groupsToSynchronise)
            throws JiraSetupException {
        try {
            // Name, password and server URL are serialised into one properties string stored in
            // the Crowd config.
            Properties properties = new Properties();
            properties.put("application.name", applicationName);
            properties.put("application.password", password);
            properties.put("crowd.server.url", url.toString());

            //Create the XML-structure
            CrowdAuthConfigType crowdConfig = CrowdAuthConfigType.Factory.newInstance();

            // SSO is off, unknown users are added automatically, and groups are resynchronised
            // every DEFAULT_SYNC_PERIOD.
            crowdConfig.setSsoEnabled(false);
            crowdConfig.setAutoAdd(true);
            crowdConfig.setResync(true);
            crowdConfig.setResyncPeriod(DEFAULT_SYNC_PERIOD);

            // A newly created XMLBeans instance has no group list set, so it is added here before
            // the groups are written into it.
            if (!crowdConfig.isSetResyncGroupsList()) {
                crowdConfig.addNewResyncGroupsList();
            }
            crowdConfig.getResyncGroupsList().setGroupArray(ConfigUtil.createGroupArray(groupsToSynchronise));
            crowdConfig.setCrowdProperties(PropertiesUtil.saveToString(properties));

            //Save down
            ConfigDocument.Config adminConfig = AppConfig.getsConfig().getConfig();
            // Replaces any Crowd section already in the security config.
            adminConfig.getSecurity().setCrowd(crowdConfig);

            AppConfig.getsConfig().saveConfig();

            // The reload runs after the save, so a ConfigException here leaves the new section
            // saved; the caller's rollback then removes it.
            userManager.reload(AppConfig.getsConfig().getConfig());
        } catch (IOException e) {
            throw new JiraSetupException("Error setting Crowd authentication", e);
        } catch (ConfigException e) {
            throw new JiraSetupException("Error reloading Crowd authentication", e);
        }
    }

    /**
     * Rolls back the configuration set by {@link #setupCrowdAuthentication}
     *
     * @throws IOException if the configuration could not be saved
     */
    private void rollbackCrowdAuthentication() throws IOException {
        //Save down
        ConfigDocument.Config adminConfig = AppConfig.getsConfig().getConfig();
        // The save happens only when a section was present, so rolling back with no Crowd section
        // writes nothing.
        if (adminConfig.getSecurity().isSetCrowd()) {
            adminConfig.getSecurity().unsetCrowd();
            AppConfig.getsConfig().saveConfig();
        }
    }

    private void setupAdminUsers(Iterable<String> adminGroups) {
        AdminUserConfig adminUserManager = AppConfig.getsConfig().getAdminUserManager();
        // Each group is added before a single save; with no groups the save still runs.
        for (String group : adminGroups) {
            adminUserManager.addGroup(group);
        }
        try {
            adminUserManager.save();
        } catch (IOException e) {
            // the failure is only logged
            final String message = String.format("Could not save configuration after setting the admin groups %s " +
                                                         "(error: %s)", Iterables.toString(adminGroups), e.getMessage());
            // The link and Crowd setup stay in place even when these admin groups could not be
            // saved.
            Logs.APP_LOG.error(message, e);
        }
    }

    private static String generateLinkName(URI remoteRpcUrl) {
        String name = "JIRA";
        if (remoteRpcUrl.getHost() != null) {
            // Example: a URL with host "tracker" gives "tracker JIRA"; a URI with no host keeps
            // the bare "JIRA".
            name = remoteRpcUrl.getHost() + " " + name;
        }
        return name;
    }

    private static String getDownloadedProductName() {
        // The first label is chosen only when isFisheyeDownload is true and isCrucibleDownload is
        // false; every other combination, including both true, gives the second.
        return (AppConfig.isFisheyeDownload() && !AppConfig.isCrucibleDownload()) ? "FishEye" : "Crucible";
    }
}
