package com.atlassian.fisheye.dvcs.handler;

/**
 * Carries a checked exception out of an output handler callback, which may not throw it. The
 * command's DvcsProcessException then finds it again through its cause chain.
 */
public class DvcsProcessRuntimeException extends RuntimeException {

    public DvcsProcessRuntimeException(Throwable cause) {
        super(cause);
    }
}
