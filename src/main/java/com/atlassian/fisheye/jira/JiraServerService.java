package com.atlassian.fisheye.jira;

import com.atlassian.applinks.api.ApplicationId;
import com.evbevex.crucible.model.Project;
import com.evbevex.fisheye.rep.RepositoryHandle;

/**
 * The JIRA servers this application is linked to (through JIRA application links), in all or for a
 * project or repository.
 */
public interface JiraServerService {
    JiraServer getJiraServer(ApplicationId applicationId);

    Iterable<JiraServer> getJiraServers();

    Iterable<JiraServer> getLinkedJiraServers(Project project);

    Iterable<JiraServer> getLinkedJiraServers(RepositoryHandle repository);
}
