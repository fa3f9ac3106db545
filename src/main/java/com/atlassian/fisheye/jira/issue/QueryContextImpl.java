/*
 * Resolves which JIRA servers a lookup searches. The choice is left to JiraServerService on each
 * getJiraServers call rather than fixed into a list at build time. Instances come only from the
 * nested Builder, because the constructor is private.
 */
package com.atlassian.fisheye.jira.issue;

import com.atlassian.fisheye.jira.JiraServer;
import com.atlassian.fisheye.jira.JiraServerService;
import com.evbevex.crucible.model.Project;

/**
 * Searches the JIRA servers linked to a project, or every linked JIRA server when no project is
 * given.
 */
public class QueryContextImpl implements QueryContext {
    private final JiraServerService jiraServerService;
    /**
     * Null when the builder was given no project or a null one; getJiraServers then returns every
     * server instead of the linked ones.
     */
    private final Project project;

    private QueryContextImpl(JiraServerService jiraServerService, Project project) {
        this.jiraServerService = jiraServerService;
        this.project = project;
    }

    public Iterable<JiraServer> getJiraServers() {
        return project == null ? jiraServerService.getJiraServers() : jiraServerService.getLinkedJiraServers(project);
    }

    public static class Builder {
        private final JiraServerService jiraServerService;
        private Project project;

        private Builder(JiraServerService jiraServerService) {
            this.jiraServerService = jiraServerService;
        }

        public static Builder newInstance(JiraServerService jiraServerService) {
            return new Builder(jiraServerService);
        }

        /**
         * Optional; a second call replaces the project set earlier.
         */
        public Builder project(Project project) {
            this.project = project;
            return this;
        }

        public QueryContext build() {
            return new QueryContextImpl(jiraServerService, project);
        }
    }
}
