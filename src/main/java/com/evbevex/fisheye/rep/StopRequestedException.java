package com.evbevex.fisheye.rep;

/**
 * Thrown inside a scan when a stop of the repository has been requested.
 */
public class StopRequestedException extends RuntimeException {

    public StopRequestedException() {
        super("Stop requested");
    }
}
