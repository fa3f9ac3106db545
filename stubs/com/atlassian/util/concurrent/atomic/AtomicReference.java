// Stand-in for the vendor's concurrency utilities (com.atlassian.util.concurrent.atomic): an atomic
// reference; the JDK's one does the work.
package com.atlassian.util.concurrent.atomic;

public class AtomicReference<V> extends java.util.concurrent.atomic.AtomicReference<V>
{
    public AtomicReference()
    {
    }

    public AtomicReference(V initialValue)
    {
        super(initialValue);
    }
}
