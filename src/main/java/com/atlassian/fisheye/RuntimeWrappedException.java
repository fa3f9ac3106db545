package com.atlassian.fisheye;

/**
 * If you want to wrap a checked exception in a RuntimeException but still be able to rethrow the cause exception later.
 * Be aware that this only works with types of exceptions that you expect.
 */
public class RuntimeWrappedException extends RuntimeException {
    private static final long serialVersionUID = 2585748181607503672L;

    public RuntimeWrappedException() {
    }

    public RuntimeWrappedException(String message, Throwable cause) {
        super(message, cause);
    }

    public RuntimeWrappedException(String message) {
        super(message);
    }

    public RuntimeWrappedException(Throwable cause) {
        super(cause);
    }

    /**
     * Returns the cause only when it is an instance of causeType or a subclass of it. The cast
     * holds because of that check. Returns null with no cause or a cause of another type.
     */
    public <T extends Throwable> T getCauseAs(Class<T> causeType) {
        Throwable ex = getCause();
        if (ex != null && causeType.isAssignableFrom(ex.getClass())) {
            return (T)ex; 
        }
        return null;
    }
    /**
     * Throw the cause again if it matches a certain exception class
     * @param causeType exception class type you're catching
     */
    public <T extends Throwable> void rethrowCause(Class<T> causeType) throws T {
        // When the cause is not of causeType this returns normally, and the caller has to handle
        // that case itself.
        T cause = getCauseAs(causeType);
        if (cause != null) throw cause;
    }

    /**
     * Or throws a runtime exception with the cause as a nested exception
     */
    public void rethrowAsRuntime() {
        // Always throws. The new RuntimeException wraps the cause, not this wrapper, and wraps
        // null if there is no cause.
        throw new RuntimeException(getCause());
    }
}
