/*
 * Moves JIRA server entries from the root config into application links when the plugin with the
 * applinks key is enabled. migrateJIRAServers walks the configured servers and removes each entry
 * whose migration returns normally. Entries whose migration throws are logged and kept. For each
 * entry, migrate derives an application id from the RPC URL, or the display URL when the RPC URL
 * is empty. It creates a link only if none exists with that id, then copies server settings,
 * credentials, trusted-apps registration, subtask defaults and repository and project mappings
 * onto it. When a link with that id already exists, migrate only logs, so the entry is still
 * removed. The config is saved once at the end.
 */
package com.atlassian.fisheye.jira.applinks;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.TypeNotInstalledException;
import com.atlassian.applinks.api.application.fecru.FishEyeCrucibleProjectEntityType;
import com.atlassian.applinks.api.application.fecru.FishEyeRepositoryEntityType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.api.auth.types.TrustedAppsAuthenticationProvider;
import com.atlassian.applinks.spi.auth.AuthenticationConfigurationManager;
import com.atlassian.applinks.spi.link.ApplicationLinkDetails;
import com.atlassian.applinks.spi.link.MutatingApplicationLinkService;
import com.atlassian.applinks.spi.link.MutatingEntityLinkService;
import com.atlassian.applinks.spi.util.TypeAccessor;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerImpl;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.JiraCrucibleMappingType;
import com.evbevex.fisheye.config1.JiraKeyType;
import com.evbevex.fisheye.config1.JiraProjectMappingType;
import com.evbevex.fisheye.config1.JiraRepositoryMappingType;
import com.evbevex.fisheye.config1.JiraServerType;
import com.evbevex.fisheye.config1.JiraServersType;
import com.evbevex.fisheye.config1.JiraSubtask;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Upgrade old JIRA server configs into applinks when the Applinks plugin is enabled.
 */
@Component
public class JiraUALUpgrader {
    /**
     * Plugin key compared against each PluginEnabledEvent; other plugins' enable events are
     * ignored.
     */
    private static final String APPLINKS_PLUGIN_KEY = "com.atlassian.applinks.applinks-plugin";

    private final ApplicationLinkHelper linkHelper;
    private final MutatingApplicationLinkService applicationLinkService;
    private final MutatingEntityLinkService entityLinkService;
    private final JiraServerService jiraServerService;
    private final AuthenticationConfigurationManager authenticationConfigurationManager;
    private final TypeAccessor typeAccessor;
    private final RootConfig rootConfig;

    @Autowired
    public JiraUALUpgrader(
        MutatingApplicationLinkService applicationLinkService,
        MutatingEntityLinkService entityLinkService,
        AuthenticationConfigurationManager authenticationConfigurationManager,
        PluginEventManager pluginEventManager,
        TypeAccessor typeAccessor,
        JiraServerService jiraServerService,
        ApplicationLinkHelper linkHelper,
        RootConfig rootConfig)
    {
        this.authenticationConfigurationManager = authenticationConfigurationManager;
        this.applicationLinkService = applicationLinkService;
        this.entityLinkService = entityLinkService;
        this.typeAccessor = typeAccessor;
        this.jiraServerService = jiraServerService;
        this.linkHelper = linkHelper;
        this.rootConfig = rootConfig;
        // Registers this object so onPluginEnable receives plugin events.
        pluginEventManager.register(this);
    }

    @PluginEventListener
    public void onPluginEnable(PluginEnabledEvent enabledEvent) {
        if (APPLINKS_PLUGIN_KEY.equals(enabledEvent.getPlugin().getKey())) {
            migrateJIRAServers();
        }
    }

    private void migrateJIRAServers() {
        // Does nothing, not even a save, when the config has no JIRA servers element.
        if (rootConfig.getConfig().isSetJiraServers()) {
            JiraServersType serversElement = rootConfig.getConfig().getJiraServers();
            JiraServerType[] servers = serversElement.getJiraServerArray();
            int removedCount = 0;
            // Example: three entries where the first two migrate. i=0 removes index 0, i=1 also
            // removes index 0, and if i=2 fails, the third entry stays at index 0.
            for (int i = 0; i < servers.length; i++) {
                try {
                    String name = servers[i].getName();
                    // If migrate throws, removedCount is not incremented, so later removal indexes
                    // still point at the right entries.
                    migrate(servers[i]);

                    // remove the migrated server; earlier removals shift the remaining entries down.
                    serversElement.removeJiraServer(i - removedCount);
                    removedCount++;
                    Logs.CONSOLE.info(String.format("Promoted JIRA server \"%s\" to an Application Link.", name));
                } catch (Exception e) {
                    Logs.APP_LOG.error("Unable to migrate JIRA server record found in config.xml into an Application Link.", e);
                }
            }
            // The whole element is dropped once every entry has been removed.
            if (serversElement.sizeOfJiraServerArray() == 0) {
                rootConfig.getConfig().unsetJiraServers();
            }
            try {
                // Saved even when no entry migrated. A save failure is logged, not rethrown.
                rootConfig.saveConfig();
            } catch (IOException ioe) {
                Logs.CONSOLE.error("Error saving updated JIRA server configuration: " + ioe.getMessage(), ioe);
            }
        }
    }

    /**
     * A blank string gives null instead of an exception. A malformed URL throws
     * URISyntaxException, which the loop in migrateJIRAServers catches.
     */
    private URI toURI(String uri) throws URISyntaxException {
        return StringUtils.isBlank(uri) ? null : new URI(uri);

    }

    private void migrate(JiraServerType serverType) throws URISyntaxException, TypeNotInstalledException {
        String rpcUrl = serverType.getRpcUrl();
        String displayUrl = serverType.getUrl();
        // Prefers the RPC URL as the id source. Example: an empty RPC URL with a display URL set
        // derives the id from the display URL.
        ApplicationId applicationId = linkHelper.getJiraApplicationId(toURI(StringUtils.defaultIfEmpty(rpcUrl, displayUrl)));
        if (applicationLinkService.getApplicationLink(applicationId) == null) {
            ApplicationLink applicationLink = applicationLinkService.addApplicationLink(
                applicationId,
                typeAccessor.getApplicationType(JiraApplicationType.class),
                ApplicationLinkDetails.builder().
                    name(serverType.getName()).
                    displayUrl(toURI(displayUrl)).
                    rpcUrl(toURI(rpcUrl)).
                build());

            // Settings and mappings are copied only onto a newly created link, never onto a link
            // that already existed.
            configureApplicationLink(serverType, applicationLink);
        } else {
            Logs.APP_LOG.info(
                String.format("An Application Link for JIRA server \"%s\" already exists (%s). Skipping migration.",
                              serverType.getName(),
                              applicationId.toString()));
        }
    }

    private void configureApplicationLink(JiraServerType oldServer, ApplicationLink applicationLink)
    {
        // Looks up the server view of the new link by id and casts it to JiraServerImpl to reach
        // its setters.
        JiraServerImpl newServer = (JiraServerImpl) jiraServerService.getJiraServer(applicationLink.getId());
        newServer.setTimeTrackingEnabled(oldServer.getEnableTimeTracking());
        newServer.setAllowedUnassigned(oldServer.getAllowUnassigned());
        newServer.setActivityItemProvider(oldServer.getActivityItemProvider());

        migrateAuthenticationConfiguration(oldServer, newServer, applicationLink);
        migrateSubtaskConfiguration(oldServer, newServer);
        // Mappings are copied only when the old entry has a mappings element.
        if (oldServer.isSetJiraMappings()) {
            migrateRepositoryMapping(oldServer.getJiraMappings(), applicationLink);
            migrateProjectMapping(oldServer.getJiraMappings(), applicationLink);
        }
    }

    private void migrateSubtaskConfiguration(JiraServerType oldServer, JiraServer newServer)
    {
        if (oldServer.isSetDefaultJiraSubtask()) {
            final JiraSubtask jiraSubtask = oldServer.getDefaultJiraSubtask();
            // Values are copied into finals captured by the anonymous configuration and boxed to
            // Long when read.
            final long subtaskId = jiraSubtask.getSubtaskId();
            final long subtaskResolutionActionId = jiraSubtask.getSubtaskResolutionActionId();
            final long subtaskResolutionId = jiraSubtask.getSubtaskResolutionId();
            newServer.setSubtaskConfiguration(
                new JiraServer.SubtaskConfiguration() {
                    public Long getSubtaskId() {
                        return subtaskId;
                    }

                    public Long getSubtaskResolutionActionId() {
                        return subtaskResolutionActionId;
                    }

                    public Long getSubtaskResolutionId() {
                        return subtaskResolutionId;
                    }
                });
        }
    }

    private void migrateAuthenticationConfiguration(JiraServerType oldServer, JiraServerImpl newServer, ApplicationLink applicationLink)
    {
        // Username and password are copied only when the old entry has default authentication set.
        if (oldServer.isSetDefaultAuth()) {
            newServer.setUsernameAndPassword(oldServer.getDefaultAuth().getUsername(), oldServer.getDefaultAuth().getPassword());
        }

        // Trusted apps are registered for the new link with an empty configuration map.
        if (oldServer.getUsesTrustedApps()) {
            authenticationConfigurationManager.registerProvider(applicationLink.getId(),
                                                                TrustedAppsAuthenticationProvider.class,
                                                                ImmutableMap.<String, String>of());
        }
    }

    private void migrateRepositoryMapping(JiraProjectMappingType jiraProjectMapping, ApplicationLink applicationLink)
    {
        // Adds one entity link per (repository, JIRA key) pair. For example, a repository listing
        // two keys gets two links.
        for (JiraRepositoryMappingType repMapping : jiraProjectMapping.getRepositoryArray()) {
            for (JiraKeyType jiraKey : repMapping.getJiraKeyArray()) {
                entityLinkService.addEntityLink(
                    repMapping.getName(),
                    FishEyeRepositoryEntityType.class,
                    createEntityLink(applicationLink, jiraKey));
            }
        }
    }

    private void migrateProjectMapping(JiraProjectMappingType jiraProjectMapping, ApplicationLink applicationLink)
    {
        // Adds one entity link per (Crucible project, JIRA key) pair, keyed by the project name.
        for (JiraCrucibleMappingType projectMapping : jiraProjectMapping.getCrucibleProjectArray()) {
            for (JiraKeyType jiraKey : projectMapping.getJiraKeyArray()) {
                entityLinkService.addEntityLink(
                    projectMapping.getProject(),
                    FishEyeCrucibleProjectEntityType.class,
                    createEntityLink(applicationLink, jiraKey));
            }
        }
    }

    /**
     * Builds a JIRA project entity link on the given application link, taking its key and name
     * from the old mapping entry.
     */
    private EntityLink createEntityLink(ApplicationLink applicationLink, JiraKeyType jiraKey) {
        return entityLinkService.
            getEntityLinkBuilderFactory().
            builder().
            applicationLink(applicationLink).
            key(jiraKey.getKey()).
            name(jiraKey.getName()).
            type(typeAccessor.getEntityType(JiraProjectEntityType.class)).
            build();
    }


}
