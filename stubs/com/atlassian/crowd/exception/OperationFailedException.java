// Stand-in for the remote sign-in service's client library (Crowd). The service is not rebuilt:
// this exception is raised by the stand-in client when it refuses a request.
package com.atlassian.crowd.exception;

public class OperationFailedException extends Exception {

    public OperationFailedException(String message) {
        super(message);
    }
}
