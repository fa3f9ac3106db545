/*
 * Wraps a constant value's id and name. TO_JIRA_FIELD converts remote constants from SOAP replies
 * into this type, and NAME_COMPARATOR orders fields by name.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.fisheye.jira.soap.axis.AbstractRemoteConstant;
import com.google.common.base.Function;

import java.util.Comparator;

/**
 * A value of one of JIRA's constant fields (issue type, sub-task type, status, resolution), by id
 * and name.
 */
public class JiraField {
    public enum Type {
        /**
         * Each kind carries the field name string that getFieldName returns.
         */
        TYPE("issuetype"), SUBTASK_TYPE("subtasktype"), STATUS("status"), RESOLUTION("resolution"), PRIORITY("priority");

        private final String fieldName;

        Type(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    /**
     * Stateless, so one shared instance serves every conversion; each call builds a new field from
     * the constant's id and name.
     */
    public static final Function<AbstractRemoteConstant, JiraField> TO_JIRA_FIELD = new Function<AbstractRemoteConstant, JiraField>() {
        public JiraField apply(AbstractRemoteConstant remoteConstant) {
            return new JiraField(remoteConstant);
        }
    };

    public static final Comparator<JiraField> NAME_COMPARATOR = new Comparator<JiraField>() {
        public int compare(JiraField a, JiraField b) {
            // Ignores case, so "Bug" and "bug" compare equal and sort side by side.
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    private final String id;
    private final String name;

    public JiraField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public JiraField(AbstractRemoteConstant remoteConstant) {
        this(remoteConstant.getId(), remoteConstant.getName());
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
