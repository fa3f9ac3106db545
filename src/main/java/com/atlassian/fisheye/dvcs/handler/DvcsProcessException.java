package com.atlassian.fisheye.dvcs.handler;

import com.atlassian.utils.process.ProcessException;

/**
 * A VCS command failed to run or exited with an error.
 */
public class DvcsProcessException extends Exception {

    public DvcsProcessException(String message) {
        super(message);
    }

    public DvcsProcessException(String message, Throwable cause) {
        super(message, cause);
    }

    public DvcsProcessException(Throwable cause) {
        super(cause);
    }

    /**
     * True when a process failure in the cause chain ended with the given exit code.
     */
    public boolean isExitCode(int exitCode) {
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            if (t instanceof ProcessException && ((ProcessException) t).getExitCode() == exitCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws the first exception of the given type found in the cause chain, if any. Output
     * handlers wrap checked exceptions in runtime ones, and this brings them back.
     */
    public <T extends Throwable> void rethrowCauseIfItsA(Class<T> type) throws T {
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                throw type.cast(t);
            }
        }
    }
}
