/*
 * Adapts an opened database to the _ItemSpace type so InfinityDbHandle can hand it out from get()
 * and manage it. Commit, rollback and close are called by the handle under its lock, and isDirty
 * backs the handle's isDirty. Every other method forwards its arguments to the delegate unchanged
 * and returns its result.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbn9vw1p._Cu;
import com.evbevex.obfuscate.idbn9vw1p._ItemSpace;
import com.evbevex.obfuscate.idbn9vw1p._n9vw1pIDB;

import java.io.IOException;

public class InfinityDbWrapper extends  _ItemSpace {

    /**
     * The single opened database behind this wrapper; InfinityDbHandle creates one wrapper per
     * open and drops it on close.
     */
    private final _n9vw1pIDB delegate;

    public InfinityDbWrapper(_n9vw1pIDB delegate) {
        this.delegate = delegate;
    }

    public void rollback() throws IOException {
        // Rolls back only when there are pending changes, so calling it on a clean database does
        // nothing.
        if (isDirty()) {
            delegate.rollBack();
        }
    }

    public void commit() throws IOException {
        // Unlike rollback, forwards unconditionally, whether or not isDirty() reports changes.
        delegate.commit();
    }


    //
    // The rest of this are just plain delegate methods

    public boolean next(_Cu cu, int i) throws IOException {
        // InfDbIterable.hasNext and both InfinityDbUtil counter helpers call this form, passing
        // elementOffset or the table-plus-name length as the second argument; the boolean result
        // decides whether an element or stored value is read.
        return delegate.next(cu, i);
    }

    public boolean next(_Cu cu) throws IOException {
        return delegate.next(cu);
    }

    public boolean first(_Cu cu, int i) throws IOException {
        return delegate.first(cu, i);
    }

    public boolean first(_Cu cu) throws IOException {
        return delegate.first(cu);
    }

    public boolean previous(_Cu cu, int i) throws IOException {
        // Used by InfDbIterable.hasPrevious with elementOffset; its result is cached as hasPrev.
        return delegate.previous(cu, i);
    }

    public boolean previous(_Cu cu) throws IOException {
        return delegate.previous(cu);
    }

    public boolean last(_Cu cu, int i) throws IOException {
        return delegate.last(cu, i);
    }

    public boolean last(_Cu cu) throws IOException {
        return delegate.last(cu);
    }

    public boolean exists(_Cu cu) throws IOException {
        return delegate.exists(cu);
    }

    public int move(_Cu cu, int i, boolean b, boolean b1, boolean b2) throws IOException {
        return delegate.move(cu, i, b, b1, b2);
    }

    public void insert(_Cu cu) throws IOException {
        delegate.insert(cu);
    }

    public void insert(Object o) throws IOException {
        delegate.insert(o);
    }

    public void delete(_Cu cu) throws IOException {
        delegate.delete(cu);
    }

    public void delete(Object o) throws IOException {
        delegate.delete(o);
    }

    public void update(_Cu cu, int i) throws IOException {
        // InfinityDbUtil.incrementLong writes the new counter through this, with the
        // table-plus-name length as the second argument.
        delegate.update(cu, i);
    }

    public long getMaxDiff(_Cu cu, _Cu cu1) throws IOException {
        return delegate.getMaxDiff(cu, cu1);
    }

    public long getMinDiff(_Cu cu, _Cu cu1) throws IOException {
        return delegate.getMinDiff(cu, cu1);
    }

    public int getMaxItemLength() {
        return delegate.getMaxItemLength();
    }

    public void close() throws IOException {
        // Reached from InfinityDbHandle.close, which has already cleared its wrapper reference, so
        // later get() calls open a new wrapper instead of reusing this one.
        delegate.close();
    }

    public boolean isClosed() {
        // InfinityDbHandle does not consult this; it treats a null wrapper reference as closed.
        return delegate.isClosed();
    }

    public void dispose() {
        delegate.dispose();
    }

    public boolean isWriteable() {
        return delegate.isWriteable();
    }

    public _ItemSpace clear() throws IOException {
        // This and the other methods returning _ItemSpace hand back the delegate's result rather
        // than this wrapper.
        return delegate.clear();
    }

    public _ItemSpace copyFrom(_ItemSpace itemSpace) throws IOException {
        return delegate.copyFrom(itemSpace);
    }

    public _ItemSpace copyFrom(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
        return delegate.copyFrom(o, itemSpace, o1);
    }

    public _ItemSpace deleteSubspace(Object o) throws IOException {
        return delegate.deleteSubspace(o);
    }

    public _ItemSpace deleteSubspace(Object o, boolean b) throws IOException {
        return delegate.deleteSubspace(o, b);
    }

    public _ItemSpace intersectInto(_ItemSpace itemSpace) throws IOException {
        return delegate.intersectInto(itemSpace);
    }

    public _ItemSpace intersect(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
        return delegate.intersect(o, itemSpace, o1);
    }

    public _ItemSpace intersectInto(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
        return delegate.intersectInto(o, itemSpace, o1);
    }

    public _ItemSpace difference(_ItemSpace itemSpace) throws IOException {
        return delegate.difference(itemSpace);
    }

    public _ItemSpace differenceInto(_ItemSpace itemSpace) throws IOException {
        return delegate.differenceInto(itemSpace);
    }

    public _ItemSpace differenceInto(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
        return delegate.differenceInto(o, itemSpace, o1);
    }

    public _ItemSpace difference(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
        return delegate.difference(o, itemSpace, o1);
    }

    public _ItemSpace union(_ItemSpace itemSpace) throws IOException {
        return delegate.union(itemSpace);
    }

    public _ItemSpace unionInto(_ItemSpace itemSpace) throws IOException {
        return delegate.unionInto(itemSpace);
    }

    public _ItemSpace union(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
        return delegate.union(o, itemSpace, o1);
    }

    public _ItemSpace unionInto(Object o, _ItemSpace itemSpace, Object o1) throws IOException {
        return delegate.unionInto(o, itemSpace, o1);
    }

    public int nextItems(_Cu cu, int i, byte[] bytes, int i1, int i2) throws IOException {
        return delegate.nextItems(cu, i, bytes, i1, i2);
    }

    public void flush() throws IOException {
        delegate.flush();
    }

    public long getMemoryUsageBytes() {
        return delegate.getMemoryUsageBytes();
    }

    public void writeItems(byte[] bytes, int i, int i1) throws IOException {
        delegate.writeItems(bytes, i, i1);
    }

    public boolean isDirty() {
        // Backs both rollback() here and InfinityDbHandle.isDirty, which reads it without taking
        // the handle's lock.
        return delegate.isDirty();
    }
}
