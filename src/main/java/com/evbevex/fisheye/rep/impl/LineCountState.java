package com.evbevex.fisheye.rep.impl;

/**
 * How far the line counts of a file revision are known.
 */
public enum LineCountState {
    /** No line counts yet. */
    NONE,
    /** Lines added and removed are known from the diff, the full line count is not. */
    DIFF,
    /** Line count, lines added and lines removed are all known. */
    FULL
}
