package com.evbevex.fisheye.util;

/**
 * A holder of one value, e.g. for an anonymous class to pass a result out, or to cache a lookup
 * whose result may be null.
 */
public class ObjectReference<T>
{
    private T value;

    public ObjectReference()
    {
    }

    public ObjectReference(T value)
    {
        this.value = value;
    }

    public T get()
    {
        return value;
    }

    public void set(T value)
    {
        this.value = value;
    }
}
