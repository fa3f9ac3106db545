/*
 * Holds an ApplicationLink together with a message and an authorisation URI. The constructor sets
 * all three final fields without checks and the getters return them as given, so a null passed in
 * comes back out as null.
 */
package com.atlassian.fecru.applinks;

import com.atlassian.applinks.api.ApplicationLink;

import java.net.URI;

/**
 * Asks the user to authorise this application at a linked one.
 */
public class CredentialsRequiredMessage {
    private final ApplicationLink applicationLink;
    private final String message;
    private final URI authorisationUri;

    public CredentialsRequiredMessage(ApplicationLink applicationLink, String message, URI authorisationUri) {
        this.applicationLink = applicationLink;
        this.message = message;
        this.authorisationUri = authorisationUri;
    }

    public ApplicationLink getApplicationLink() {
        return applicationLink;
    }

    public String getMessage() {
        return message;
    }

    public URI getAuthorisationUri() {
        return authorisationUri;
    }
}
