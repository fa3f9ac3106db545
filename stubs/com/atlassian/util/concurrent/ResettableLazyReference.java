// Stand-in for the vendor's concurrency utilities (com.atlassian.util.concurrent): a value created on
// first use, once, until reset drops it; the next get then creates it again.
package com.atlassian.util.concurrent;

public abstract class ResettableLazyReference<T>
{
    private final Object lock = new Object();
    private volatile Holder<T> holder;

    protected abstract T create() throws Exception;

    /**
     * @return the value, creating it when there is none; other threads wait meanwhile
     * @throws LazyReference.InitializationException when create fails
     */
    public final T get()
    {
        Holder<T> h = holder;
        if (h == null)
        {
            synchronized (lock)
            {
                h = holder;
                if (h == null)
                {
                    try
                    {
                        h = new Holder<T>(create());
                    }
                    catch (Exception e)
                    {
                        throw new LazyReference.InitializationException(e);
                    }
                    holder = h;
                }
            }
        }
        return h.value;
    }

    /**
     * Drops the value, so the next get creates a new one.
     */
    public final void reset()
    {
        synchronized (lock)
        {
            holder = null;
        }
    }

    public final boolean isInitialized()
    {
        return holder != null;
    }

    private static final class Holder<T>
    {
        final T value;

        Holder(T value)
        {
            this.value = value;
        }
    }
}
