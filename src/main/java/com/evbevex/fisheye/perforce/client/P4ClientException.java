package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.rep.RepositoryClientException;

/**
 * A p4 command failed, or its output could not be understood.
 */
public class P4ClientException extends RepositoryClientException {

    public P4ClientException(String message) {
        super(message);
    }

    public P4ClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public P4ClientException(Throwable cause) {
        super(cause);
    }
}
