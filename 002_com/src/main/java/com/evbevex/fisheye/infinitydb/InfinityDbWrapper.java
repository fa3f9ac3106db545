/*
 * Adapts a _mbeb4cIDB to the _ItemSpace type by passing each call straight to the wrapped
 * instance. rollback alone adds logic, skipping the underlying rollBack when nothing is dirty; the
 * other methods, commit included, forward their arguments and results unchanged. InfinityDbHandle
 * hands this object out as its _ItemSpace, and RecordingInfdbWrapper extends it to log each call
 * before forwarding.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbmbeb4c._Cu;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;
import com.evbevex.obfuscate.idbmbeb4c._mbeb4cIDB;

import java.io.IOException;

public class InfinityDbWrapper extends _ItemSpace {
  /**
   * Every forwarded call goes to this instance; the wrapper keeps no other state.
   */
  private final _mbeb4cIDB delegate;

  public InfinityDbWrapper(_mbeb4cIDB delegate) {
    this.delegate = delegate;
  }

  public void rollback() throws IOException {
    // Calls this class's isDirty, which a subclass may override, so rolling back an unchanged
    // database never reaches the delegate.
    if (isDirty()) {
      delegate.rollBack();
    }
  }

  public void commit() throws IOException {
    // Forwarded even when nothing is dirty, unlike rollback.
    delegate.commit();
  }


  /**
   * Callers in this package pass as i the length of the _Cu taken after writing a key prefix, as
   * in InfinityDbUtil and SimpleIndex; the value goes through unchanged.
   */
  public boolean next(_Cu _cu, int i) throws IOException {
    return delegate.next(_cu, i);
  }

  public boolean next(_Cu _cu) throws IOException {
    return delegate.next(_cu);
  }

  public boolean first(_Cu _cu, int i) throws IOException {
    return delegate.first(_cu, i);
  }

  public boolean first(_Cu _cu) throws IOException {
    return delegate.first(_cu);
  }

  public boolean previous(_Cu _cu, int i) throws IOException {
    return delegate.previous(_cu, i);
  }

  public boolean previous(_Cu _cu) throws IOException {
    return delegate.previous(_cu);
  }

  public boolean last(_Cu _cu, int i) throws IOException {
    return delegate.last(_cu, i);
  }

  public boolean last(_Cu _cu) throws IOException {
    return delegate.last(_cu);
  }

  public boolean exists(_Cu _cu) throws IOException {
    return delegate.exists(_cu);
  }

  /**
   * All five arguments and the int result pass through untouched.
   */
  public int move(_Cu _cu, int i, boolean b, boolean b1, boolean b2) throws IOException {
    return delegate.move(_cu, i, b, b1, b2);
  }

  public void insert(_Cu _cu) throws IOException {
    delegate.insert(_cu);
  }

  public void insert(Object o) throws IOException {
    delegate.insert(o);
  }

  public void delete(_Cu _cu) throws IOException {
    delegate.delete(_cu);
  }

  public void delete(Object o) throws IOException {
    delegate.delete(o);
  }

  /**
   * InfinityDbUtil.incrementLong calls this with the counter key's prefix length.
   */
  public void update(_Cu _cu, int i) throws IOException {
    delegate.update(_cu, i);
  }

  public long getMaxDiff(_Cu _cu, _Cu _cu1) throws IOException {
    return delegate.getMaxDiff(_cu, _cu1);
  }

  public long getMinDiff(_Cu _cu, _Cu _cu1) throws IOException {
    return delegate.getMinDiff(_cu, _cu1);
  }

  public int getMaxItemLength() {
    return delegate.getMaxItemLength();
  }

  /**
   * InfinityDbHandle.close calls this after it has already dropped its reference to the wrapper.
   */
  public void close() throws IOException {
    delegate.close();
  }

  public boolean isClosed() {
    return delegate.isClosed();
  }

  public void dispose() {
    delegate.dispose();
  }

  public boolean isWriteable() {
    return delegate.isWriteable();
  }

  /**
   * The set operations from here on return whatever the delegate returns, which need not be this
   * wrapper, so calls chained on the result may bypass a subclass's overrides.
   */
  public _ItemSpace clear() throws IOException {
    return delegate.clear();
  }

  public _ItemSpace copyFrom(_ItemSpace _itemSpace) throws IOException {
    return delegate.copyFrom(_itemSpace);
  }

  public _ItemSpace copyFrom(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    return delegate.copyFrom(o, _itemSpace, o1);
  }

  public _ItemSpace deleteSubspace(Object o) throws IOException {
    return delegate.deleteSubspace(o);
  }

  public _ItemSpace deleteSubspace(Object o, boolean b) throws IOException {
    return delegate.deleteSubspace(o, b);
  }

  public _ItemSpace intersectInto(_ItemSpace _itemSpace) throws IOException {
    return delegate.intersectInto(_itemSpace);
  }

  public _ItemSpace intersect(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    return delegate.intersect(o, _itemSpace, o1);
  }

  public _ItemSpace intersectInto(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    return delegate.intersectInto(o, _itemSpace, o1);
  }

  public _ItemSpace difference(_ItemSpace _itemSpace) throws IOException {
    return delegate.difference(_itemSpace);
  }

  public _ItemSpace differenceInto(_ItemSpace _itemSpace) throws IOException {
    return delegate.differenceInto(_itemSpace);
  }

  public _ItemSpace differenceInto(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    return delegate.differenceInto(o, _itemSpace, o1);
  }

  public _ItemSpace difference(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    return delegate.difference(o, _itemSpace, o1);
  }

  public _ItemSpace union(_ItemSpace _itemSpace) throws IOException {
    return delegate.union(_itemSpace);
  }

  public _ItemSpace unionInto(_ItemSpace _itemSpace) throws IOException {
    return delegate.unionInto(_itemSpace);
  }

  public _ItemSpace union(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    return delegate.union(o, _itemSpace, o1);
  }

  public _ItemSpace unionInto(Object o, _ItemSpace _itemSpace, Object o1) throws IOException {
    return delegate.unionInto(o, _itemSpace, o1);
  }

  public int nextItems(_Cu _cu, int i, byte[] bytes, int i1, int i2) throws IOException {
    return delegate.nextItems(_cu, i, bytes, i1, i2);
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

  /**
   * Used by rollback and by InfinityDbHandle.isDirty, which calls it without taking the handle's
   * lock.
   */
  public boolean isDirty() {
    return delegate.isDirty();
  }
}
