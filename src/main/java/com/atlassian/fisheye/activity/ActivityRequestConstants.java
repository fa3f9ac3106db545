package com.atlassian.fisheye.activity;

/**
 * Values shared by the pages and servlets that ask for activity.
 */
public class ActivityRequestConstants {
    /** How long (ms) an activity search for a page may take before it stops with what it has. */
    public static final long DEFAULT_TIMEOUT_SHORT = 5000L;
}
