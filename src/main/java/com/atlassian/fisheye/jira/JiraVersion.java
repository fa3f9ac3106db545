package com.atlassian.fisheye.jira;

/**
 * A version of a JIRA project.
 */
public class JiraVersion {
    private final String id;
    private final String name;

    public JiraVersion(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
