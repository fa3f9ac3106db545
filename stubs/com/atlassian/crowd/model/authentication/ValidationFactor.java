// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// a request attribute (such as the remote address) a sign-in token is bound to.
package com.atlassian.crowd.model.authentication;

public class ValidationFactor {
    private final String name;
    private final String value;

    public ValidationFactor(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
