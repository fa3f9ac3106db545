package com.evbevex.fisheye.rep;

/**
 * Failure talking to a repository through its client (svn, p4, git, hg, ...).
 */
public class RepositoryClientException extends Exception {

    public RepositoryClientException(String message) {
        super(message);
    }

    public RepositoryClientException(Throwable cause) {
        super(cause);
    }

    public RepositoryClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
