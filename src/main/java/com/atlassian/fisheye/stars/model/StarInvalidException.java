package com.atlassian.fisheye.stars.model;

/**
 * A star cannot be made for the item given.
 */
public class StarInvalidException extends Exception {
    public StarInvalidException(String message) {
        super(message);
    }
}
