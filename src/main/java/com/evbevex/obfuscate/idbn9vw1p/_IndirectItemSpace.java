/*
 * A delegating item space: each of its eight operations calls the same method on the source space
 * with the same arguments and returns its result, so a subclass may override any one of them and
 * keep the rest.
 */
package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * Passes every operation on to another ItemSpace.
 */
public class _IndirectItemSpace extends _ItemSpace {
    /**
     * Protected and not final, so subclasses can read it or point it at another space; it must be
     * non-null before any call.
     */
    protected _ItemSpace source;

    public _IndirectItemSpace(_ItemSpace source) {
        this.source = source;
    }

    public int move(_Cu cu, int protectedLength, boolean acceptEqual, boolean forwards, boolean lazy)
            throws IOException {
        return source.move(cu, protectedLength, acceptEqual, forwards, lazy);
    }

    public boolean exists(_Cu cu) throws IOException {
        return source.exists(cu);
    }

    public void insert(_Cu toInsert) throws IOException {
        source.insert(toInsert);
    }

    public void delete(_Cu toDelete) throws IOException {
        source.delete(toDelete);
    }

    public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        return source.getMaxDiff(lowerBound, upperBound);
    }

    public long getMinDiff(_Cu lowerBound, _Cu upperBound) throws IOException {
        return source.getMinDiff(lowerBound, upperBound);
    }

    public int getMaxItemLength() {
        return source.getMaxItemLength();
    }

    public boolean isWriteable() {
        return source.isWriteable();
    }
}
