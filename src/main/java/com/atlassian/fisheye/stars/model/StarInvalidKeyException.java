package com.atlassian.fisheye.stars.model;

/**
 * A star key lacks the values its type needs.
 */
public class StarInvalidKeyException extends Exception {
    public StarInvalidKeyException(String message) {
        super(message);
    }
}
