package com.atlassian.crucible.spi.services;

/**
 * The user is not allowed to perform the requested action on a review, or the action has no
 * transition from the review's current state.
 */
public class AuthorizationException extends RuntimeException {
    public AuthorizationException(String message) {
        super(message);
    }
}
