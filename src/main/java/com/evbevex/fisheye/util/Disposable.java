package com.evbevex.fisheye.util;

/**
 * Something that holds a resource until it is disposed, typically registered with a {@link Disposer}.
 */
public interface Disposable
{
    void dispose();
}
