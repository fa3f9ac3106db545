// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// this exception is raised by the stand-in client when it refuses a request.
package com.atlassian.crowd.exception;

public class UserNotFoundException extends Exception {

    public UserNotFoundException(String message) {
        super(message);
    }
}
