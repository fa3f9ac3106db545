package com.evbevex.fisheye.rep;

/**
 * Failure reading or writing a repository's cache or the database (unchecked, so it can leave
 * visitors and callbacks).
 */
public class DbException extends RuntimeException {

    public DbException(String message) {
        super(message);
    }

    public DbException(Throwable cause) {
        super(cause);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
