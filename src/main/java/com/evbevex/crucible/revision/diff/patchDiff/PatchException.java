package com.evbevex.crucible.revision.diff.patchDiff;

/**
 * A patch cannot be parsed, anchored or applied.
 */
public class PatchException extends Exception {
    public PatchException(String message) {
        super(message);
    }

    public PatchException(String message, Throwable cause) {
        super(message, cause);
    }

    public PatchException(Throwable cause) {
        super(cause);
    }
}
