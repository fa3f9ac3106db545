package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;

/**
 * This is a read-only subspace.
 * Calls to update(), insert(), delete(), deleteSubspace()
 * are no-ops, unless throwing on updates is enabled, in which
 * case they throw an IOException.
 *
 */

public class _ReadOnlyItemSpace extends _IndirectItemSpace
{
  /**
   * Off by default, so update(), insert(), delete() and deleteSubspace() are silently ignored
   * until setIsThrowingExceptionsOnUpdates(true) is called.
   */
  private boolean throwOnUpdates;

  public _ReadOnlyItemSpace(_ItemSpace source)
  {
    super(source);
  }

  public void insert(_Cu toInsert) throws IOException
  {
    if (throwOnUpdates) throw new IOException("Attempt to modify a read-only ItemSpace");
  }

  public void delete(_Cu toDelete) throws IOException
  {
    if (throwOnUpdates) throw new IOException("Attempt to modify a read-only ItemSpace");
  }

  public void update(_Cu toUpdate, int transactionMark) throws IOException
  {
    if (throwOnUpdates) throw new IOException("Attempt to modify a read-only ItemSpace");
  }

  public void deleteSubspace(_Cu subspaceKey) throws IOException
  {
    if (throwOnUpdates) throw new IOException("Attempt to modify a read-only ItemSpace");
  }

  /**
   * Always false, whether modifications are dropped or rejected.
   */
  public boolean isWriteable()
  {
    return false;
  }

  public boolean isThrowExceptionOnUpdates()
  {
    return throwOnUpdates;
  }

  public void setIsThrowingExceptionsOnUpdates(boolean b)
  {
    throwOnUpdates = b;
  }

}
