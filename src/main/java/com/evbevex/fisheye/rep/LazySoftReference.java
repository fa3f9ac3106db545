package com.evbevex.fisheye.rep;

import java.lang.ref.SoftReference;

/**
 * A value loaded on first use and held softly: the garbage collector may drop it when memory is
 * short, and it is loaded again on the next use.
 */
public abstract class LazySoftReference<T> {

    private SoftReference<T> reference;

    protected abstract T load();

    public synchronized T get() {
        T value = reference == null ? null : reference.get();
        if (value == null) {
            value = load();
            reference = new SoftReference<T>(value);
        }
        return value;
    }
}
