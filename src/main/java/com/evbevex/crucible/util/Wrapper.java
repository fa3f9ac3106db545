package com.evbevex.crucible.util;

/**
 * Turns one object into another, e.g. a model object into the view object that shows it.
 */
public interface Wrapper<F, T> {
    T wrap(F from);
}
