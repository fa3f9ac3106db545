/*
 * Holds a project version's numeric id and name. FROM_REMOTE converts SOAP versions into this
 * type.
 */
package com.atlassian.fisheye.jira;

import com.atlassian.fisheye.jira.soap.axis.RemoteVersion;
import com.google.common.base.Function;

/**
 * A version of a JIRA project.
 */
public class JiraVersion {
    public static final Function<RemoteVersion, JiraVersion> FROM_REMOTE = new Function<RemoteVersion, JiraVersion>() {
        public JiraVersion apply(RemoteVersion remoteVersion) {
            // The remote id arrives as a string and is parsed to a long here, so a non-numeric id
            // throws NumberFormatException.
            return new JiraVersion(Long.parseLong(remoteVersion.getId()), remoteVersion.getName());
        }
    };

    private final long id;
    private final String name;

    public JiraVersion(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
