/*
 * Wraps one application link to a remote issue server and serves its settings, credentials and
 * remote data. Per-link settings live in a Properties object stored as a single link property, and
 * basic-auth credentials are registered with the authentication configuration manager. Remote
 * calls are SOAP operations run by an invoker that the factory builds for this server on each
 * call. Several results are held on the instance: the project key-to-id map, the subtask issue
 * types, the server version, and LRU caches of users and of field maps by type. Lookups that miss
 * in a cache fetch from the server once more before they fail or return null.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.auth.types.BasicAuthenticationProvider;
import com.atlassian.applinks.api.auth.types.TrustedAppsAuthenticationProvider;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.jira.soap.JiraSoapInvokerFactory;
import com.atlassian.fisheye.jira.soap.JiraSoapOperation;
import com.atlassian.fisheye.jira.soap.axis.AbstractRemoteConstant;
import com.atlassian.fisheye.jira.soap.axis.JiraSoapService;
import com.atlassian.fisheye.jira.soap.axis.RemoteIssue;
import com.atlassian.fisheye.jira.soap.axis.RemoteIssueType;
import com.atlassian.fisheye.jira.soap.axis.RemoteProject;
import com.atlassian.fisheye.jira.soap.axis.RemoteUser;
import com.evbevex.fisheye.FishEyeSysProps;
import com.evbevex.fisheye.util.LRUCache;
import com.evbevex.fisheye.util.LRUCacheStrong;
import com.evbevex.fisheye.web.tags.ExpressionUtil;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a remote JIRA server.
 */
public class JiraServerImpl implements JiraServer
{
    /**
     * Each constant's name is used as a string key. SERVER_PROPERTIES is the key on the
     * application link that holds the whole Properties object, and the other constants are keys
     * inside that object.
     */
    static private enum PropertyKeys {
        SERVER_PROPERTIES,
        IS_ACTIVITY_ITEM_PROVIDER,
        IS_ALLOW_UNASSIGNED,
        IS_TIME_TRACKING_ENABLED,
        SUBTASK_ID,
        SUBTASK_RESOLVE_ACTION_ID,
        SUBTASK_RESOLUTION_ID
    }

    private final ApplicationLink applicationLink;
    private final JiraSoapInvokerFactory invokerFactory;
    private final AuthenticationConfigurationManager authenticationConfigurationManager;

    /**
     * Filled on first call to getVersion and then kept for the life of this instance.
     */
    private RemoteJiraServerVersion version = null;
    /**
     * Filled on first call to getSubtaskIssueTypes and never refreshed afterwards.
     */
    private Set<JiraField> subtaskTypes = null;
    /**
     * Replaced as a whole by getProjects and never changed in place, so a reader holding the old
     * map still sees a complete map.
     */
    private volatile Map<String,Long> projectIds = null;
    
    /**
     * Users keyed by username; on a miss the value comes from the factory passed to get in
     * getUser.
     */
    @SuppressWarnings({"ThisEscapedInObjectConstruction"})
    private final JiraSoapCache<String, JiraUser> userCache = new JiraSoapCache<String, JiraUser>(new LRUCacheStrong<String, JiraUser>(1000, null));
    /**
     * Field maps keyed by field type, used only by resolveFieldHelper. getFieldsOfType and the
     * retry in resolveField fetch from the server without going through this cache.
     */
    @SuppressWarnings({"ThisEscapedInObjectConstruction"})
    private final JiraSoapCache<JiraField.Type, Map<String, JiraField>> fieldTypeCache = new JiraSoapCache<JiraField.Type, Map<String, JiraField>>(new LRUCacheStrong<JiraField.Type, Map<String, JiraField>>(1000, null));


    protected JiraServerImpl(ApplicationLink applicationLink, JiraSoapInvokerFactory invokerFactory, AuthenticationConfigurationManager authenticationConfigurationManager) {
        this.applicationLink = applicationLink;
        this.invokerFactory = invokerFactory;
        this.authenticationConfigurationManager = authenticationConfigurationManager;
    }

    /**
     * Reads the settings from the link. When none are stored yet, it stores the defaults so later
     * reads and saveProperty work on the same object.
     */
    private Properties getServerProperties()
    {
        Properties serverProperties = (Properties) applicationLink.getProperty(PropertyKeys.SERVER_PROPERTIES.name());
        if (serverProperties == null)
        {
            serverProperties = getDefaultProperties();
            applicationLink.putProperty(PropertyKeys.SERVER_PROPERTIES.name(), serverProperties);
        }
        return serverProperties;
    }

    /**
     * Every setter writes through here. The whole Properties object is put back under
     * SERVER_PROPERTIES after each single key change. Values are stored as strings because the
     * getters cast what they read to String.
     */
    private void saveProperty(String key, Object value)
    {
        Properties serverProperties = getServerProperties();
        serverProperties.put(key, value);
        applicationLink.putProperty(PropertyKeys.SERVER_PROPERTIES.name(), serverProperties);
    }    

    /**
     * Only the three boolean flags get defaults, all "false". The subtask keys are left absent, so
     * getSubtaskConfiguration returns null until setSubtaskConfiguration has run.
     */
    private Properties getDefaultProperties()
    {
        Properties props = new Properties();
        props.setProperty(PropertyKeys.IS_ACTIVITY_ITEM_PROVIDER.name(), Boolean.FALSE.toString());
        props.setProperty(PropertyKeys.IS_ALLOW_UNASSIGNED.name(), Boolean.FALSE.toString());
        props.setProperty(PropertyKeys.IS_TIME_TRACKING_ENABLED.name(), Boolean.FALSE.toString());
        return props;
    }

    /**
     * Appends "/browse/" and the key to the link's display URI. For key "ABC-12" the result is the
     * display URL followed by "/browse/ABC-12".
     */
    public String getUrlForIssue(String issueKey)
    {
        return applicationLink.getDisplayUrl() + "/browse/" + issueKey;
    }

    public String getDisplayUrl()
    {
        return getApplicationLink().getDisplayUrl().toASCIIString();
    }

    /**
     * Returns null unless all three subtask keys are stored. The strings are parsed on each getter
     * call, so a non-numeric stored value throws NumberFormatException when a getter is called,
     * not here.
     */
    public SubtaskConfiguration getSubtaskConfiguration()
    {
        SubtaskConfiguration subtaskConfiguration = null;
        final String subtaskIdString = (String) getServerProperties().get(PropertyKeys.SUBTASK_ID.name());
        final String subtaskResolveActionId = (String) getServerProperties().get(PropertyKeys.SUBTASK_RESOLVE_ACTION_ID.name());
        final String subtaskResolutionId = (String) getServerProperties().get(PropertyKeys.SUBTASK_RESOLUTION_ID.name());
        if (isNotNull(subtaskIdString, subtaskResolveActionId, subtaskResolutionId)) {
            subtaskConfiguration = new SubtaskConfiguration() {
                public Long getSubtaskId() {return Long.parseLong(subtaskIdString);}
                public Long getSubtaskResolutionActionId() {return Long.parseLong(subtaskResolveActionId);}
                public Long getSubtaskResolutionId() {return Long.parseLong(subtaskResolutionId);}
            };
        }
        return subtaskConfiguration;
    }

    /**
     * Returns false at the first null argument. With no arguments it returns true.
     */
    private boolean isNotNull(Object... objects)
    {
        for (Object o : objects) {
            if (o == null) {
                return false;
            }
        }
        return true;
    }

    public boolean isActivityItemProvider()
    {
        // Both the system-wide flag and the stored flag must be true. Boolean.parseBoolean treats
        // a missing key (null) as false.
        return FishEyeSysProps.JIRA_ACTIVITY_ENABLED && Boolean.parseBoolean((String) getServerProperties().get(PropertyKeys.IS_ACTIVITY_ITEM_PROVIDER.name()));
    }

    public boolean isAllowUnassigned()
    {
        return Boolean.parseBoolean((String) getServerProperties().get(PropertyKeys.IS_ALLOW_UNASSIGNED.name()));
    }

    public boolean isTimeTrackingEnabled()
    {
        return Boolean.parseBoolean((String) getServerProperties().get(PropertyKeys.IS_TIME_TRACKING_ENABLED.name()));
    }

    public ApplicationLink getApplicationLink()
    {
        return applicationLink;
    }

    /**
     * Basic authentication counts as in use whenever a non-blank username is registered for this
     * link.
     */
    public boolean isUseBasicAuthentication()
    {
        return !StringUtils.isBlank(getUsername());
    }

    public void setActivityItemProvider(boolean activityItemProvider)
    {
        saveProperty(PropertyKeys.IS_ACTIVITY_ITEM_PROVIDER.name(), (Boolean.valueOf(activityItemProvider)).toString());
    } 

    /**
     * Stores the three ids as decimal strings, with one save per id. The ids are unboxed by
     * Long.valueOf, so a null id throws NullPointerException, and any ids saved before that point
     * stay stored.
     */
    public void setSubtaskConfiguration(SubtaskConfiguration configuration)
    {
        saveProperty(PropertyKeys.SUBTASK_ID.name(), (Long.valueOf(configuration.getSubtaskId())).toString());
        saveProperty(PropertyKeys.SUBTASK_RESOLUTION_ID.name(), (Long.valueOf(configuration.getSubtaskResolutionId())).toString());
        saveProperty(PropertyKeys.SUBTASK_RESOLVE_ACTION_ID.name(), (Long.valueOf(configuration.getSubtaskResolutionActionId())).toString());
    }

    public void setAllowedUnassigned(boolean allowedUnassigned)
    {
        saveProperty(PropertyKeys.IS_ALLOW_UNASSIGNED.name(), (Boolean.valueOf(allowedUnassigned)).toString());
    }

    public void setTimeTrackingEnabled(boolean timeTrackingEnabled)
    {
        saveProperty(PropertyKeys.IS_TIME_TRACKING_ENABLED.name(), (Boolean.valueOf(timeTrackingEnabled)).toString());

    }

    private final static String BASIC_AUTH_USERNAME_KEY = "username";
    private final static String BASIC_AUTH_PASSWORD_KEY = "password";

    /**
     * A blank username removes the basic-auth provider instead of storing it. A null password is
     * stored as an empty string, because ImmutableMap rejects null values.
     */
    public void setUsernameAndPassword(String username, String password)
    {
        if (StringUtils.isBlank(username)) {
            unsetUsernameAndPassword();
        }
        else {
            Map<String,String> basicAuthProps = ImmutableMap.of(
                BASIC_AUTH_USERNAME_KEY, username,
                BASIC_AUTH_PASSWORD_KEY, password != null ? password : "");
            authenticationConfigurationManager.registerProvider(getApplicationLink().getId(), BasicAuthenticationProvider.class, basicAuthProps);
        }
    }

    public void unsetUsernameAndPassword()
    {
        authenticationConfigurationManager.unregisterProvider(getApplicationLink().getId(), BasicAuthenticationProvider.class);
  
    }

       /**
        * Returns an empty map when no basic-auth provider is registered, so getUsername and
        * getPassword then return null.
        */
       private Map<String, String> getBasicAuthConfiguration()
    {
        Map<String,String> configuration = authenticationConfigurationManager.getConfiguration(applicationLink.getId(), BasicAuthenticationProvider.class);
        if (configuration == null)  {
            return ImmutableMap.of();
        }
        return configuration;
         
    }

    public String getUsername()
    {
        return getBasicAuthConfiguration().get(BASIC_AUTH_USERNAME_KEY);
    }

    public String getPassword()
    {
        return getBasicAuthConfiguration().get(BASIC_AUTH_PASSWORD_KEY);
    }

    /**
     * Counts the user base as shared when the link can build a request factory for trusted-apps
     * authentication.
     */
    public boolean isSharedUserBase() {
        return applicationLink.createAuthenticatedRequestFactory(TrustedAppsAuthenticationProvider.class) != null;
    }

    /**
     * A fresh invoker is created for every call. The operation receives the SOAP service and an
     * auth token from that invoker.
     */
    private <T> T invoke(JiraSoapOperation<T> operation) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        return invokerFactory.createSoapInvoker(this).invoke(operation);
    }

    /**
     * A null result from the server becomes a null issue. getRequiredIssue turns that null into a
     * RemoteJiraException.
     */
    public JiraIssue getIssue(final String issueKey) throws IOException, CredentialsRequiredException, NotPermittedException, RemoteJiraException
    {
        RemoteIssue remotePermission = invoke(new JiraSoapOperation<RemoteIssue>() {
            public RemoteIssue run(JiraSoapService jiraSoapService, String authToken) throws RemoteException {
                return jiraSoapService.getIssue(authToken, issueKey);
            }
        });
        return remotePermission == null ? null : new JiraIssueImpl(invokerFactory, this, remotePermission);
    }

    public JiraIssue getRequiredIssue(String issueKey) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        final JiraIssue issue = getIssue(issueKey);
        if (issue == null)  {
            throw new RemoteJiraException(String.format("JIRA issue with key %s not found.", issueKey));
        }
        return issue;
    }

    /**
     * A null key is rejected before any remote call. The cached map is tried first, then one full
     * refresh, and only then does it throw. For example, a project created on the server after the
     * map was filled misses on the first lookup and is found after the refresh.
     */
    public Long getProjectId(String projectKey) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        if (projectKey == null) {
            throw new RemoteJiraException("JIRA instance " + getDisplayUrl() + " returned null project key");
        }

        Long id = getProjects(false).get(projectKey);
        if (id == null) {
            id = getProjects(true).get(projectKey);
            if (id == null) {
                throw new RemoteJiraException("Didn't find project with key '" + projectKey + "' in JIRA instance " + getDisplayUrl());
            }
        }

        return id;
    }

    /**
     * Forces a full project fetch, so any connection, credential or permission problem surfaces as
     * the thrown exception.
     */
    public void testConnection() throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        getProjects(true);
    }

    /**
     * Returns a map keyed off project key with values of jira project id. If refresh is true or the local project id cache hasn't been
     * populated, then getProjectsNoSchemes will be called on the jira server returning ALL projects!
     * @param refresh skip the map cache and refresh from the jira server
     * @return project ids keyed by project key
     */
    private synchronized Map<String, Long> getProjects(boolean refresh) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        // Rebuilds on a forced refresh or on first use. The method is synchronized, so concurrent
        // callers never run two rebuilds at once.
        if (refresh|| projectIds == null)
        {
            final ImmutableMap.Builder<String,Long> builder = ImmutableMap.builder();
            for (RemoteProject project : invoke(new JiraSoapOperation<RemoteProject[]>() {
                public RemoteProject[] run(JiraSoapService jiraSoapService, String authToken) throws RemoteException {
                    return jiraSoapService.getProjectsNoSchemes(authToken);
                }
            }))
            {
                // Project ids arrive as strings and are parsed to Long, so a non-numeric id throws
                // NumberFormatException. A key that appears twice makes the Guava builder throw
                // when build is called.
                builder.put(project.getKey(), Long.parseLong(project.getId()));
            }
            projectIds = builder.build();
        }

        return projectIds;

    }

    /**
     * Always fetches from the server; this path does not use fieldTypeCache.
     */
    public Iterable<JiraField> getFieldsOfType(JiraField.Type type) throws IOException, CredentialsRequiredException, NotPermittedException, RemoteJiraException
    {
        return getFieldMapOfType(type).values();
    }

    /**
     * Builds a new map keyed by constant id on every call. If two constants share an id, the later
     * one replaces the earlier. Types without a case in the switch throw IllegalArgumentException
     * from inside the operation.
     */
    private Map<String, JiraField> getFieldMapOfType(final JiraField.Type type) throws IOException, CredentialsRequiredException, NotPermittedException, RemoteJiraException
    {
        Map<String, JiraField> fields = new HashMap<String, JiraField>();
        for (AbstractRemoteConstant remoteConstant : invoke(new JiraSoapOperation<AbstractRemoteConstant[]>() {
            public AbstractRemoteConstant[] run(JiraSoapService jiraSoapService, String authToken) throws RemoteException {
                switch(type) {
                    case TYPE: return jiraSoapService.getIssueTypes(authToken);
                    case SUBTASK_TYPE: return jiraSoapService.getSubTaskIssueTypes(authToken);
                    case RESOLUTION: return jiraSoapService.getResolutions(authToken);
                    case STATUS: return jiraSoapService.getStatuses(authToken);
                    default: throw new IllegalArgumentException("Unknown issue type: " + type.getFieldName());
                }
            }
        })) {
            fields.put(remoteConstant.getId(), new JiraField(remoteConstant));
        }
        return fields;

    }

    /**
     * Fetched once and converted to JiraField values. Later calls return the same set even if the
     * server's types change.
     */
    public Set<JiraField> getSubtaskIssueTypes() throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        if (subtaskTypes == null) {
            subtaskTypes = ImmutableSet.copyOf(Iterables.transform(Arrays.asList(invoke(new JiraSoapOperation<RemoteIssueType[]>() {
                public RemoteIssueType[] run(JiraSoapService jiraSoapService, String authToken) throws RemoteException {
                    return jiraSoapService.getSubTaskIssueTypes(authToken);
                }
            })), JiraField.TO_JIRA_FIELD));
        }

        return subtaskTypes;
    }

    /**
     * A null username returns null without a remote call.
     */
    public JiraUser getUser(final String username) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        if (username == null) return null;
        
        return userCache.get(username, new LRUCache.ValueFactory<String, JiraUser>()
        {
            public JiraUser createValue() throws Exception {
                RemoteUser remoteUser = invoke(new JiraSoapOperation<RemoteUser>() {
                    public RemoteUser run(JiraSoapService jiraSoapService, String authToken) throws RemoteException {
                        return jiraSoapService.getUser(authToken, username);
                    }
                });
                // A null result from the server gives a null user rather than an exception.
                return remoteUser == null ? null : new JiraUser(remoteUser);
            }

            // Left empty, so a cached user is never updated in place.
            public void updateValue(String key, JiraUser newval) throws Exception {
            }
        });
    }

    /**
     * Computed once through JiraCommsHelper and reused on later calls.
     */
    public RemoteJiraServerVersion getVersion() throws IOException
    {
        if (version == null)
        {
            version = new JiraCommsHelper(this).getRemoteJiraServerVersion();
        }

        return version;
    }

    /**
     * After a miss, the field map is fetched fresh from the server once more, and its result is
     * returned even if it is null.
     */
    public JiraField resolveField(JiraField.Type type, String id) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException {
        // The first lookup goes through the per-type cached map.
        final JiraField jiraField = resolveFieldHelper(type, id);
        if (jiraField == null)   // try again
        {
            // The freshly fetched map is not stored in fieldTypeCache. A later miss for the same
            // id therefore triggers another remote fetch.
            return getFieldMapOfType(type).get(id);
        }
        else
            return jiraField;
    }

    /**
     * Gets the map for this type from fieldTypeCache, fetching it from the server on a cache miss.
     * The empty updateValue leaves a cached map as it is.
     */
    private JiraField resolveFieldHelper(final JiraField.Type type, final String id) throws IOException, RemoteJiraException, CredentialsRequiredException, NotPermittedException
    {
        Map<String, JiraField> fields = fieldTypeCache.get(type, new LRUCache.ValueFactory<JiraField.Type, Map<String, JiraField>>() {
            public Map<String, JiraField> createValue() throws Exception {
                return getFieldMapOfType(type);
            }

            public void updateValue(JiraField.Type key, Map<String, JiraField> newval) throws Exception {
            }
        });
        return fields.get(id);
    }

    /**
     * Passes the link name through ExpressionUtil.escapeString before it is returned.
     */
    public String getEscapedName() {
        return ExpressionUtil.escapeString(applicationLink.getName());
    }

    public String toString()
    {
        return applicationLink.toString();
    }

}
