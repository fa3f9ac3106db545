package com.evbevex.fisheye.svn.diff;

/**
 * The output of "svn diff" could not be parsed.
 */
public class SvnDiffParsingException extends Exception {

    public SvnDiffParsingException(String message) {
        super(message);
    }

    public SvnDiffParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
