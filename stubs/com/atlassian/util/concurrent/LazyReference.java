// Stand-in for the vendor's concurrency utilities (com.atlassian.util.concurrent): a value created on
// first use, exactly once, whatever the number of threads asking for it.
package com.atlassian.util.concurrent;

public abstract class LazyReference<T>
{
    private final Object lock = new Object();
    private volatile boolean initialized;
    private T value;

    /**
     * Creates the value; called at most once successfully.
     */
    protected abstract T create() throws Exception;

    /**
     * @return the value, creating it on the first call; other threads wait meanwhile
     * @throws InitializationException when create fails (the next call tries again)
     */
    public final T get()
    {
        if (!initialized)
        {
            synchronized (lock)
            {
                if (!initialized)
                {
                    try
                    {
                        value = create();
                    }
                    catch (Exception e)
                    {
                        throw new InitializationException(e);
                    }
                    initialized = true;
                }
            }
        }
        return value;
    }

    /**
     * @return whether the value has been created
     */
    public final boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Thrown by get when the value could not be created.
     */
    public static class InitializationException extends RuntimeException
    {
        public InitializationException(Throwable cause)
        {
            super(cause);
        }
    }
}
