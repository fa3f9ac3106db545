package com.atlassian.fisheye.jira;

import java.util.Comparator;

/**
 * A value of one of JIRA's constant fields (issue type, sub-task type, status, resolution), by id
 * and name.
 */
public class JiraField {
    public enum Type {
        TYPE, SUBTASK_TYPE, STATUS, RESOLUTION, PRIORITY
    }

    public static final Comparator<JiraField> NAME_COMPARATOR = new Comparator<JiraField>() {
        public int compare(JiraField a, JiraField b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private final String id;
    private final String name;

    public JiraField(String id, String name) {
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
