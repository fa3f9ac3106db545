// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// what the client sends to sign a user in.
package com.atlassian.crowd.model.authentication;

import com.atlassian.crowd.embedded.api.PasswordCredential;

public class UserAuthenticationContext {
    private final String name;
    private final PasswordCredential credential;
    private final ValidationFactor[] validationFactors;
    private final String application;

    public UserAuthenticationContext(String name, PasswordCredential credential, ValidationFactor[] validationFactors, String application) {
        this.name = name;
        this.credential = credential;
        this.validationFactors = validationFactors;
        this.application = application;
    }

    public String getName() {
        return name;
    }
}
