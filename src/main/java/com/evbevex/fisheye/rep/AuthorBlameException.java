package com.evbevex.fisheye.rep;

/**
 * Failure working out which author wrote each line of a revision.
 */
public class AuthorBlameException extends Exception {

    public AuthorBlameException(String message) {
        super(message);
    }

    public AuthorBlameException(String message, Throwable cause) {
        super(message, cause);
    }
}
