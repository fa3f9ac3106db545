package com.atlassian.fisheye.jira.setup;

import com.atlassian.crowd.model.application.ApplicationType;

/**
 * This server as an application of JIRA's user directory (Crowd): type, name, password,
 * description and whether it is active. Sent as the body of the request that registers it.
 */
public class CrowdApplicationEntity {
    private final ApplicationType type;
    private final String name;
    private final String password;
    private final String description;
    private final boolean active;

    public CrowdApplicationEntity(ApplicationType type, String name, String password, String description, boolean active) {
        this.type = type;
        this.name = name;
        this.password = password;
        this.description = description;
        this.active = active;
    }

    public ApplicationType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }
}
