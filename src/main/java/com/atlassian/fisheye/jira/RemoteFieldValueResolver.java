/*
 * Each constant turns one field of a remote issue into a RemoteFieldValue, which pairs the
 * constant's field name with string values read from the issue. The versions and components fields
 * give one id per element. The other fields pass a single value, or null, to
 * StringUtil.asArrayRemovingNulls. getRemoteFieldValue is the only public entry point, and each
 * constant supplies resolveValues.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.fisheye.jira.soap.axis.RemoteComponent;
import com.atlassian.fisheye.jira.soap.axis.RemoteFieldValue;
import com.atlassian.fisheye.jira.soap.axis.RemoteIssue;
import com.atlassian.fisheye.jira.soap.axis.RemoteVersion;
import com.evbevex.fisheye.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public enum RemoteFieldValueResolver {
    /**
     * One entry per affects-version, holding its id, in the order the issue returns them. A null
     * array from the issue throws NullPointerException in the loop.
     */
    AFFECTS_VERSIONS("versions") {
        protected String[] resolveValues(RemoteIssue remoteIssue) {
            final List<String> values = new ArrayList<String>();
            for (RemoteVersion version : remoteIssue.getAffectsVersions()) {
                values.add(version.getId());
            }
            return values.toArray(new String[values.size()]);
        }
    },
    ASSIGNEE("assignee") {
        public String[] resolveValues(RemoteIssue remoteIssue) {
            return StringUtil.asArrayRemovingNulls(remoteIssue.getAssignee());
        }
    },
    /**
     * Component ids in issue order. A null components array throws NullPointerException just as
     * the versions fields do.
     */
    COMPONENTS("components") {
        public String[] resolveValues(RemoteIssue remoteIssue) {
            final List<String> values = new ArrayList<String>();
            for (RemoteComponent component : remoteIssue.getComponents()) {
                values.add(component.getId());
            }
            return values.toArray(new String[values.size()]);
        }
    },
    /**
     * The created time is sent as epoch milliseconds written as a decimal string. A null time is
     * passed as null.
     */
    CREATED("created") {
        protected String[] resolveValues(RemoteIssue remoteIssue) {
            return StringUtil.asArrayRemovingNulls(
                    remoteIssue.getCreated() != null ? String.valueOf(remoteIssue.getCreated().getTimeInMillis()) : null);
        }
    },
    DESCRIPTION("description") {
        protected String[] resolveValues(RemoteIssue remoteIssue) {
            return StringUtil.asArrayRemovingNulls(remoteIssue.getDescription());
        }
    },
    /**
     * A new SimpleDateFormat is built on each call because the class is not thread-safe. It
     * formats with the default locale and time zone.
     */
    DUE_DATE("duedate") {
        protected String[] resolveValues(RemoteIssue remoteIssue) {
            return StringUtil.asArrayRemovingNulls(
                    remoteIssue.getDuedate() != null ? new SimpleDateFormat(JIRA_SOAP_DATE_FORMAT).format(remoteIssue.getDuedate().getTime()) : null);
        }
    },
    ENVIRONMENT("environment") {
        protected String[] resolveValues(RemoteIssue remoteIssue) {
            return StringUtil.asArrayRemovingNulls(remoteIssue.getEnvironment());
        }
    },
    /**
     * Same handling as AFFECTS_VERSIONS, applied to the fix versions.
     */
    FIX_VERSIONS("fixVersions") {
        protected String[] resolveValues(RemoteIssue remoteIssue) {
            final List<String> values = new ArrayList<String>();
            for (RemoteVersion version : remoteIssue.getFixVersions()) {
                values.add(version.getId());
            }
            return values.toArray(new String[values.size()]);
        }
    },
    ISSUE_TYPE("issuetype") {
        protected String[] resolveValues(RemoteIssue remoteIssue) {
            return StringUtil.asArrayRemovingNulls(remoteIssue.getType());
        }
    },
    PRIORITY("priority") {
        protected String[] resolveValues(RemoteIssue remoteIssue) {
            return StringUtil.asArrayRemovingNulls(remoteIssue.getPriority());
        }
    },
    REPORTER("reporter") {
        public String[] resolveValues(RemoteIssue remoteIssue) {
        return StringUtil.asArrayRemovingNulls(remoteIssue.getReporter());
        }
    },
    RESOLUTION("resolution") {
        public String[] resolveValues(RemoteIssue remoteIssue) {
        return StringUtil.asArrayRemovingNulls(remoteIssue.getResolution());
        }
    },
    STATUS("status") {
        public String[] resolveValues(RemoteIssue remoteIssue) {
        return StringUtil.asArrayRemovingNulls(remoteIssue.getStatus());
        }
    },
    SUMMARY("summary") {
        public String[] resolveValues(RemoteIssue remoteIssue) {
        return StringUtil.asArrayRemovingNulls(remoteIssue.getSummary());
        }
    };

    /**
     * Pattern for the due date: day without zero padding, short month name and two-digit year,
     * separated by slashes.
     */
    private static final String JIRA_SOAP_DATE_FORMAT = "d/MMM/yy";

    private final String fieldName;

    private RemoteFieldValueResolver(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Final, so every constant builds its value the same way: the stored field name plus that
     * constant's resolveValues result.
     */
    public final RemoteFieldValue getRemoteFieldValue(RemoteIssue remoteIssue) {
        return new RemoteFieldValue(fieldName, resolveValues(remoteIssue));
    }

    /**
     * Some constants override this as public, which Java allows because it widens access.
     */
    abstract protected String[] resolveValues(RemoteIssue remoteIssue);
}
