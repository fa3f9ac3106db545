package com.evbevex.crucible.hibernate;

/**
 * A problem with the review database: connecting, running a schema script or starting Hibernate.
 */
public class CruDBException extends Exception {
    public CruDBException(String message) {
        super(message);
    }

    public CruDBException(String message, Throwable cause) {
        super(message, cause);
    }

    public CruDBException(Throwable cause) {
        super(cause);
    }
}
