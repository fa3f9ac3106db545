package com.evbevex.fisheye;

/**
 * Thrown when an operation would go beyond what the installed licence allows, for example adding
 * a user or indexing a repository past the licensed limits.
 */
public class LicensePolicyException extends Exception {

    public LicensePolicyException(String message) {
        super(message);
    }
}
