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

/**
 * Wraps JIRA application links as JiraServer objects and reuses the same instance for a link
 * across calls, so the per-server caches are kept.
 */
@Component("jiraServerService")
@AvailableToPlugins
public class JiraServerServiceImpl implements JiraServerService
{
    private final ApplicationLinkService applicationLinkService;
    private final EntityLinkService entityLinkService;
    private final JiraServerFactory jiraServerFactory;


    /**
     * Holds only the servers produced by the most recent asJiraServers call.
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
        // Linear scan over every JIRA link. This call also rebuilds the cache from all links.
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

    private Iterable<JiraServer> aggregateJiraServers(Iterable<EntityLink> entityLinks)
    {
        // Several entity links can point to the same application link. The linked set keeps one of
        // each, in first-seen order.
        final ObjectLinkedOpenHashSet<ApplicationLink> applicationLinks = new ObjectLinkedOpenHashSet<ApplicationLink>();
        for (EntityLink entityLink : entityLinks)
        {
            applicationLinks.add(entityLink.getApplicationLink());
        }
        return asJiraServers(applicationLinks);
    }

    private Iterable<JiraServer> asJiraServers(Iterable<ApplicationLink> applicationLinks)
    {

        // The cache is rebuilt from the given links only. Servers whose links are not in this call
        // are dropped, and a later call creates new instances for them.
        final List<JiraServer> updatedCache = new ArrayList<JiraServer>();
        for (ApplicationLink jiraLink : applicationLinks)
        {

            boolean matched = false;
            // reuse the cached server for this link, if there is one
            for (JiraServer storedServer : jiraServerCache)
            {
                if (storedServer.getApplicationLink().equals(jiraLink))
                {
                    updatedCache.add(storedServer);
                    matched = true;
                    break;
                }
            }
            if (!matched)
            {
                updatedCache.add(jiraServerFactory.getJiraServer(jiraLink));
            }
        }
        jiraServerCache = updatedCache;
        // A copy is returned so callers cannot change the cache.
        return ImmutableList.copyOf(jiraServerCache);

    }


}
