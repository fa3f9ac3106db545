/*
 * Each method throws UnsupportedOperationException, so callers may hold this object but cannot
 * commit, roll back or enlist anything through it.
 */
package com.evbevex.obfuscate.idbn9vw1p;

/**
 * Placeholder transaction; every operation is unsupported.
 */
public class _Transaction
{


  public void commit()
  {
    throw new UnsupportedOperationException();
  }

  public boolean delistResource(XAResource xaRes, int flag)
  {
    throw new UnsupportedOperationException();
  }

  public boolean enlistResource(XAResource xaRes)
  {
    throw new UnsupportedOperationException();
  }

  public int getStatus()
  {
    throw new UnsupportedOperationException();
  }

  public void registerSynchronization(_Synchronization _sync)
  {
    throw new UnsupportedOperationException();
  }

  public void rollback()
  {
    throw new UnsupportedOperationException();
  }

  public void setRollbackOnly()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Empty non-static inner class typing the enlist and delist parameters; creating one needs an
   * enclosing _Transaction.
   */
  class XAResource
  {
  }
}
