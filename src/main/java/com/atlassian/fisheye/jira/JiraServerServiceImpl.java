/*
 * Maps application links to server objects and keeps a single instance per link across calls.
 * Every lookup ends in asJiraServers, whether it covers all issue-server links or only those
 * reached through a project's or a repository's entity links. That synchronized method takes the
 * cached server whose link equals the given one, or creates one with the factory and adds it to
 * the cache. Results are immutable lists in the order the links were given.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.google.common.collect.ImmutableList;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("jiraServerService")
@AvailableToPlugins
public class JiraServerServiceImpl implements JiraServerService
{
    private final ApplicationLinkService applicationLinkService;
    private final EntityLinkService entityLinkService;
    private final JiraServerFactory jiraServerFactory;


    /**
     * Holds every server created by asJiraServers, so the same instance is reused for a link.
     */
    private List<JiraServer> jiraServerCache = new ArrayList<JiraServer>();

    @Autowired
    public JiraServerServiceImpl(final ApplicationLinkService applicationLinkService,
            final EntityLinkService entityLinkService,
            final JiraServerFactory jiraServerFactory)
    {
        this.applicationLinkService = applicationLinkService;
        this.entityLinkService = entityLinkService;
        this.jiraServerFactory = jiraServerFactory;
    }

    public JiraServer getJiraServer(ApplicationId applicationId)
    {
        // Linear scan over every JIRA link. This call also adds servers for uncached links to the cache.
        // Returns null when no link has the id.
        for (JiraServer server : getJiraServers())
        {
            if (applicationId.equals(server.getApplicationLink().getId()))
            {
                return server;
            }
        }
        return null;
    }

    public Iterable<JiraServer> getJiraServers()
    {
        return asJiraServers(applicationLinkService.getApplicationLinks(JiraApplicationType.class));
    }

    public Iterable<JiraServer> getLinkedJiraServers(Project project)
    {
        return aggregateJiraServers(entityLinkService.getEntityLinks(project, JiraProjectEntityType.class));
    }

    public Iterable<JiraServer> getLinkedJiraServers(RepositoryHandle repository)
    {
        return aggregateJiraServers(entityLinkService.getEntityLinks(repository, JiraProjectEntityType.class));
    }

    /**
     * Links reached through several entity links to the same server collapse to one entry. The
     * linked set keeps the order in which links were first seen.
     */
    private Iterable<JiraServer> aggregateJiraServers(Iterable<EntityLink> entityLinks)
    {
        final ObjectLinkedOpenHashSet<ApplicationLink> applicationLinks = new ObjectLinkedOpenHashSet<ApplicationLink>();
        for (EntityLink entityLink : entityLinks)
        {
            applicationLinks.add(entityLink.getApplicationLink());
        }
        return asJiraServers(applicationLinks);
    }

    /**
     * For each link the cache is scanned linearly, so the cost grows with links times cached
     * servers. Cache entries are only ever added here, never removed.
     */
    private synchronized Iterable<JiraServer> asJiraServers(Iterable<ApplicationLink> applicationLinks)
    {

        // Servers for the given links are collected here. Servers whose links are not in this call
        // stay in the cache, so a later call reuses them.
        final List<JiraServer> updatedCache = new ArrayList<JiraServer>();
        for (ApplicationLink jiraLink : applicationLinks)
        {

            boolean matched = false;
            // reuse the cached server for this link, if there is one
            for (JiraServer storedServer : jiraServerCache)
            {
                // Servers are matched by equality of their application links.
                if (storedServer.getApplicationLink().equals(jiraLink))
                {
                    updatedCache.add(storedServer);
                    matched = true;
                    break;
                }
            }
            if (!matched)
            {
                // The new server is cached so later calls return this same instance, together with
                // its caches.
                final JiraServer newServer = jiraServerFactory.getJiraServer(jiraLink);
                jiraServerCache.add(newServer);
                updatedCache.add(newServer);
            }
        }
        // The caller gets an immutable copy that later cache changes cannot alter.
        return ImmutableList.copyOf(updatedCache);

    }


}
