/*
 * A checked exception for a diff that cannot be read. PatchDiff wraps it in a PatchException
 * prefixed "Could not parse patch: ".
 */
package com.evbevex.crucible.revision.diff.unified;

/**
 * A unified diff cannot be read.
 */
public class UnifiedDiffException extends Exception {
    public UnifiedDiffException(String message) {
        super(message);
    }

    public UnifiedDiffException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnifiedDiffException(Throwable cause) {
        super(cause);
    }
}
