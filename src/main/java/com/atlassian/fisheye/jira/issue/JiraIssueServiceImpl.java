/*
 * Looks up issues by key across a set of linked servers, resolves an issue's browse URL through a
 * project's entity links, and filters projects by linked project key. Every getJiraIssue overload
 * ends in the four-argument form, which tries each server from the QueryContext in order through
 * retrieveJiraIssue. Failures go to a RemoteExceptionHandler, which is wrapped so that a
 * credentials-required failure ends the search. getJiraIssueAggregateExceptions runs that same
 * search but collects the handler's reports into one RemoteJiraException message. The cache
 * methods do nothing, so an application-link event has no effect on later lookups.
 */
package com.atlassian.fisheye.jira.issue;

import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.applinks.api.event.ApplicationLinkEvent;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.User;
import com.atlassian.fisheye.jira.JiraIssue;
import com.atlassian.fisheye.jira.JiraIssueUtil;
import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.atlassian.fisheye.jira.OauthRequestsIgnoredException;
import com.atlassian.fisheye.jira.RemoteJiraException;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.UserAppLink;
import com.evbevex.crucible.model.managers.UserAppLinkManager;
import com.evbevex.fisheye.logging.Logs;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation that checks jiraServerService for jiraServers and looks up issues on them
 */
@Component
@AvailableToPlugins(JiraIssueService.class)
public class JiraIssueServiceImpl implements JiraIssueService {
    private final EffectiveUserProvider userProvider;
    private final JiraServerService jiraServerService;
    private final UserAppLinkManager userAppLinkManager;
    /**
     * Handler used by the overloads that take no handler of their own.
     */
    private final RemoteExceptionHandler defaultRemoteExceptionHandler;
    /**
     * Source of the project-to-remote-project links read by getJiraIssueUrl and
     * findLinkedCrucibleProjects.
     */
    private final EntityLinkService entityLinkService;

    @Autowired
    public JiraIssueServiceImpl(final EffectiveUserProvider effectiveUserProvider,
                                final JiraServerService jiraServerService,
                                UserAppLinkManager userAppLinkManager,
                                final EventPublisher eventPublisher,
                                final RemoteExceptionHandler remoteExceptionHandler,
                                EntityLinkService entityLinkService) {
        this.userProvider = effectiveUserProvider;
        this.jiraServerService = jiraServerService;
        this.userAppLinkManager = userAppLinkManager;
        this.defaultRemoteExceptionHandler = remoteExceptionHandler;
        this.entityLinkService = entityLinkService;
        // Registration lets onApplicationLinkEvent receive ApplicationLinkEvents from this
        // publisher.
        eventPublisher.register(this);
    }

    private QueryContext getQueryContext() {
        // A fresh context with builder defaults on each call, so the server list reflects
        // jiraServerService at call time.
        return QueryContextImpl.Builder.newInstance(jiraServerService).build();
    }

    public JiraIssue getJiraIssue(String issueKey) {
        return getJiraIssue(issueKey, getQueryContext(), defaultRemoteExceptionHandler);
    }

    public JiraIssue getJiraIssue(String issueKey, QueryContext context) {
        return getJiraIssue(issueKey, context, defaultRemoteExceptionHandler);
    }

    public JiraIssue getJiraIssue(String issueKey, RemoteExceptionHandler exceptionHandler){
        return getJiraIssue(issueKey, getQueryContext(), exceptionHandler);
    }

    public JiraIssue getJiraIssue(String issueKey, QueryContext context, RemoteExceptionHandler exceptionHandler) {
        Preconditions.checkNotNull(issueKey, "issueKey");
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(exceptionHandler, "exceptionHandler");
        // Set only by the wrapper's acceptCredentialsRequired, so other failures let the loop move
        // on to the next server.
        final MutableBoolean stop = new MutableBoolean(false);
        final RemoteExceptionHandler handler = new RemoteExceptionHandler() {
            public void acceptCredentialsRequired(final JiraServer jiraServer, final CredentialsRequiredException cre) {
                exceptionHandler.acceptCredentialsRequired(jiraServer, cre);
                stop.setValue(true);
            }

            public void acceptException(final JiraServer jiraServer, final Exception e) {
                exceptionHandler.acceptException(jiraServer, e);
            }
        };

        // Example: with servers A, B and C, if A throws CredentialsRequiredException the loop
        // returns null without asking B or C; if A fails with any other exception and B has the
        // issue, B's issue is returned.
        for (final JiraServer jiraServer : context.getJiraServers()) {
            final JiraIssue issue = retrieveJiraIssue(issueKey, jiraServer, handler);
            if (issue != null || stop.booleanValue()) {
                return issue;
            }
        }
        // Reached when the context has no servers, or when every server returned null or failed
        // with a non-credentials error.
        return null;
    }

    public JiraIssue getJiraIssueAggregateExceptions(String issueKey, QueryContext context) throws RemoteJiraException {
        // Holds the single message for the exception thrown when no issue is found; it is
        // discarded if an issue is found.
        final AtomicReference<String> message = new AtomicReference<String>();
        JiraIssue jiraIssue = getJiraIssue(issueKey, context, new RemoteExceptionHandler() {
            public void acceptCredentialsRequired(final JiraServer jiraServer, final CredentialsRequiredException cre) {
                // Overwrites any earlier message; since this failure also stops the search, it
                // ends up as the final text.
                String messageStr = "Your credentials for the remote JIRA server are missing or invalid. Please refresh the page.";
                message.set(messageStr);
            }

            public void acceptException(final JiraServer jiraServer, final Exception e) {
                // NotPermittedException is skipped, so a server that refuses access alone still
                // leads to the not-found message. The first other failure keeps its own message;
                // any later one replaces it with the generic multiple-failure text. For example,
                // two servers both failing with I/O errors yield the generic text.
                if (!(e instanceof NotPermittedException)) {
                    if (message.get() != null) {
                        message.set("Multiple exceptions occurred whilst retrieving attempting to retrieve " +
                                "the specified JIRA issue, see logs for details.");
                    } else {
                        message.set(e.getMessage());
                    }
                }
            }
        });
        // The not-found message applies only when no handler report set one.
        if (jiraIssue == null && message.get() == null) {
            message.set("Couldn't find JIRA issue with key " + issueKey);
        }
        if (jiraIssue == null) {
            throw new RemoteJiraException(message.get());
        } else {
            return jiraIssue;
        }
    }

    @EventListener
    public void onApplicationLinkEvent(final ApplicationLinkEvent event) {
        // application links have changed
        flushCache();
    }

    /**
     * Retrieves an issue from the given server, reporting failures to the exception handler.
     */
    private JiraIssue retrieveJiraIssue(final String issueKey, final JiraServer jiraServer, final RemoteExceptionHandler exceptionHandler) {
        Preconditions.checkNotNull(issueKey);
        Preconditions.checkNotNull(jiraServer);
        // With no effective user, the per-user ignore setting is not consulted and the server is
        // always queried.
        final User user = userProvider.getEffectiveUser();
        if (null != user) {
            final UserAppLink userAppLink = userAppLinkManager.getUserAppLink(user, jiraServer.getApplicationLink());
            // A user who has chosen to ignore this link gets an OauthRequestsIgnoredException
            // reported through acceptException rather than acceptCredentialsRequired, so
            // getJiraIssue goes on to the next server.
            if (null != userAppLink && userAppLink.isIgnore()) {
                exceptionHandler.acceptException(jiraServer, new OauthRequestsIgnoredException(issueKey, jiraServer.getApplicationLink().getName(),
                        jiraServer.getApplicationLink().getDisplayUrl()));
                return null;
            }
        }

        JiraIssue issue = null;
        try {
            // A null result from the server leaves issue null and reports nothing, which
            // getJiraIssue treats as not found on this server.
            issue = jiraServer.getIssue(issueKey);
        } catch (final CredentialsRequiredException cre) {
            exceptionHandler.acceptCredentialsRequired(jiraServer, cre);
            // The handler is notified before logging, and both failure kinds are logged only at
            // debug level.
            logException(cre, issueKey, jiraServer);
        } catch (final Exception e) {
            exceptionHandler.acceptException(jiraServer, e);
            logException(e, issueKey, jiraServer);
        }
        return issue;

    }

    private void logException(final Exception e, final String issueKey, final JiraServer jiraServer) {
        Logs.APP_LOG.debug(logMessage(issueKey, jiraServer), e);
    }

    private String logMessage(final String issueKey, final JiraServer jiraServer) {
        // Builds the server's issue URL for the key, so the log line shows where the lookup was
        // aimed.
        return "Error retrieving issue '" + issueKey + "' from JIRA server at " + jiraServer.getUrlForIssue(issueKey);
    }

    @Deprecated
    public void flushCache() {
        // issues are not cached
    }

    @Deprecated
    public void markAsStale(final String issueKey) {
        // issues are not cached
    }

    @Override
    public String getJiraIssueUrl(final String issueKey, final Project project) {
        if (issueKey != null) {
            // The project part of the issue key is compared with each link's key; the first
            // matching link decides which server builds the URL.
            String jiraProjectKey = JiraIssueUtil.getProjectKey(issueKey);
            Iterable<EntityLink> projectLinks = entityLinkService.getEntityLinks(project, JiraProjectEntityType.class);
            for (EntityLink link : projectLinks) {
                if (link.getKey().equals(jiraProjectKey)) {
                    JiraServer jiraServer = jiraServerService.getJiraServer(link.getApplicationLink().getId());
                    // Returns null when the key is null or none of the project's links carries the
                    // key's project part.
                    return jiraServer.getUrlForIssue(issueKey);
                }
            }
        }
        return null;
    }

    @Override
    public Iterable<Project> findLinkedCrucibleProjects(Iterable<Project> projects, final String projectKey) {
        // Guava's Iterables.filter returns a lazy view, so entity links are read again for every
        // project each time the result is iterated.
        return Iterables.filter(projects, new Predicate<Project>() {
            @Override
            public boolean apply(@Nullable final Project project) {
                Iterable<EntityLink> projectLinks = entityLinkService.getEntityLinks(project, JiraProjectEntityType.class);
                // find with a null default yields null when no link matches, which the next line
                // turns into false.
                EntityLink entityLink = Iterables.find(projectLinks, new Predicate<EntityLink>() {
                    @Override
                    public boolean apply(final EntityLink link) {
                        return link.getKey().equals(projectKey);
                    }
                }, null);
                return entityLink != null;
            }
        });
    }
}
