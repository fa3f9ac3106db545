/*
 * Holds a transition's numeric id and display name, both fixed at construction.
 */
package com.atlassian.fisheye.jira;

/**
 * A workflow transition an issue can take.
 */
public class JiraTransition {
    private final int id;
    private final String name;

    public JiraTransition(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
