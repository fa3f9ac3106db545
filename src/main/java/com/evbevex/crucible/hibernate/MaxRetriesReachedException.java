package com.evbevex.crucible.hibernate;

/**
 * Thrown when a retriable transaction still fails after its last attempt.
 */
public class MaxRetriesReachedException extends RuntimeException {
    public MaxRetriesReachedException(String message) {
        super(message);
    }
}
