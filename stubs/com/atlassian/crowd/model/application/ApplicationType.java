// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// the kinds of application that can be registered with the service.
package com.atlassian.crowd.model.application;

public enum ApplicationType {
    CRUCIBLE("Crucible"),
    FISHEYE("FishEye");

    private final String displayName;

    ApplicationType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
