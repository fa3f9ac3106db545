package com.atlassian.fecru.applinks;

import com.atlassian.applinks.api.ApplicationLink;

/**
 * A failure of a linked application, as shown to the user.
 */
public class RemoteErrorMessage {
    private final ApplicationLink applicationLink;
    private final String message;

    public RemoteErrorMessage(ApplicationLink applicationLink, String message) {
        this.applicationLink = applicationLink;
        this.message = message;
    }

    public ApplicationLink getApplicationLink() {
        return applicationLink;
    }

    public String getMessage() {
        return message;
    }
}
