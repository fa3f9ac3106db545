// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// a password given to the client.
package com.atlassian.crowd.embedded.api;

public class PasswordCredential {
    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }
}
