package com.evbevex.obfuscate.idbn9vw1p;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The ItemSpace used during a transaction.
 * Changes are kept in a DeltaItemSpace; the items touched are
 * locked through the database and recorded in a local lock space.
 */

public class _TransactionalItemSpace extends _ItemSpace implements _TransactionManager
{
  _n9vw1pIDB idb;
  volatile _ItemSpaceTransactionManager transactionManager;
  volatile _DeltaItemSpace deltaItemSpace;
  volatile boolean inTransaction;
  /**
   * SERIALIZABLE locks items on reads as well as writes; READ_COMMITTED locks only on writes.
   */
  volatile _TransactionIsolationLevel isolationLevel = _TransactionIsolationLevel.SERIALIZABLE;

  /**
   * Items locked by this connection; resetTransaction() releases them and then clears this space.
   */
  _VolatileItemSpace locks = new _VolatileItemSpace();

  /**
   * Constructs a new TransactionalItemSpace on the given database.
   */
  _TransactionalItemSpace(_n9vw1pIDB idb) throws IOException
  {
    this.idb = idb;
    transactionManager = new _ItemSpaceTransactionManager(this);
    deltaItemSpace = new _DeltaItemSpace(idb);
  }

  public void setTransactionIsolationLevel(_TransactionIsolationLevel tril)
  {
    // Changing the level also ends the current transaction, dropping its locks and pending
    // changes. dumpLocks holds the same monitor.
    synchronized (idb.lockManager.monitor)
    {
      isolationLevel = tril;
      resetTransaction();
    }
  }

  public _TransactionIsolationLevel getTransactionIsolationLevel()
  {
    return isolationLevel;
  }

  public _ItemSpaceTransactionManager getTransactionManager()
  {
    return transactionManager;
  }

  public void dispose()
  {
  }

  public void setPassThroughRetrievals(boolean tf)
  {
    deltaItemSpace.setPassThroughRetrievals(tf);
  }

  public boolean isPassThroughRetrievals()
  {
    return deltaItemSpace.isPassThroughRetrievals();
  }


  /**
   * Locks the item and inserts it into the delta space.
   *
   * @param toInsert _Cu to Insert
   */
  public void insert(_Cu toInsert) throws IOException
  {
    // The lock is taken before the delta space changes, so if locking throws, nothing is inserted.
    idb.lockManager.lock(toInsert, toInsert.length(), this);
    deltaItemSpace.insert(toInsert);
  }

  /**
   * Locks the item and deletes it from the delta space.
   */
  public void delete(_Cu toDelete) throws IOException
  {
    idb.lockManager.lock(toDelete, toDelete.length(), this);
    deltaItemSpace.delete(toDelete);
  }

  /**
   * Locks the item and updates it in the delta space.
   *
   * @param toUpdate        Cu containing data to be updated.
   * @param transactionMark The int transaction mark of this update.
   */
  public void update(_Cu toUpdate, int transactionMark) throws IOException
  {
    idb.lockManager.lock(toUpdate, toUpdate.length(), this);
    deltaItemSpace.update(toUpdate, transactionMark);
  }

  /**
   * Under SERIALIZABLE isolation the item is locked first;
   * the move itself is done by the delta space.
   */
  public int move(_Cu n, int transactionMark, boolean andGreater, boolean let, boolean hit) throws IOException
  {
    // Under READ_COMMITTED reads skip locking, so repeated reads may see different data.
    if (isolationLevel == _TransactionIsolationLevel.SERIALIZABLE)
      idb.lockManager.lock(n, n.length(), this);
    return deltaItemSpace.move(n, transactionMark, andGreater, let, hit);
  }

  public boolean next(_Cu itemToReturn, int transactionMark) throws IOException
  {
    if (isolationLevel == _TransactionIsolationLevel.SERIALIZABLE)
      idb.lockManager.lock(itemToReturn, itemToReturn.length(), this);
    return deltaItemSpace.next(itemToReturn, transactionMark);
  }


  public boolean first(_Cu n, int transactionMark) throws IOException
  {
    if (isolationLevel == _TransactionIsolationLevel.SERIALIZABLE)
      idb.lockManager.lock(n, n.length(), this);
    return deltaItemSpace.first(n, transactionMark);
  }

  public boolean previous(_Cu n, int transactionMark) throws IOException
  {
    if (isolationLevel == _TransactionIsolationLevel.SERIALIZABLE)
      idb.lockManager.lock(n, n.length(), this);
    return deltaItemSpace.previous(n, transactionMark);
  }

  public boolean last(_Cu n, int transactionMark) throws IOException
  {
    if (isolationLevel == _TransactionIsolationLevel.SERIALIZABLE)
      idb.lockManager.lock(n, n.length(), this);
    return deltaItemSpace.last(n, transactionMark);
  }

  public void begin()
  {
    // Only sets the flag; no lock is taken until an item is touched.
    inTransaction = true;
  }

  public void commit(boolean allLocal)
  {
    try
    {
      idb.lockManager.commit(allLocal, this);
    }
    catch (IOException e)
    {
      // Rethrown unchecked because the interface methods declare no IOException; only the message
      // is kept, not the cause.
      throw new RuntimeException(e.getMessage());
    }
  }

  public void commit()
  {
    try
    {
      // Identical to commit(true).
      idb.lockManager.commit(true, this);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  public void rollback()
  {
    resetTransaction();
  }


  /**
   * Releases the locks held by this connection and discards pending changes.
   */
  void resetTransaction()
  {
    try
    {
      // Locks must be released before the local record is cleared, or the release would see an
      // empty set. Each step catches its own IOException, so a failed release still clears local
      // state.
      idb.lockManager.lockedItems.difference(locks);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }

    try
    {
      locks.clear();
      deltaItemSpace.reset();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // Set even if either step above failed.
    inTransaction = false;
  }

  public _TransactionalItemSpace getNewTransactionalItemSpace() throws IOException
  {
    return idb.lockManager.getNewTransactionalItemSpace();
  }

  public long getMaxDiff(_Cu lowerBound, _Cu upperBound) throws IOException
  {
    return idb.getMaxDiff(lowerBound, upperBound);
  }

  public long getMinDiff(_Cu lowerBound, _Cu upperBound) throws IOException
  {
    return idb.getMinDiff(lowerBound, upperBound);
  }


  /**
   * Returns the maximum item length allowed for this ItemSpace.
   *
   * @return maximum item length
   */
  public int getMaxItemLength()
  {
    return idb.getMaxItemLength();
  }

  public void dumpLocks(PrintStream to)
  {
    // Not printed while setTransactionIsolationLevel resets the lock space, since both hold this
    // monitor.
    synchronized (idb.lockManager.monitor)
    {
      // Disposed in finally, even when reading the locks fails.
      _Cu c = _Cu.alloc();
      try
      {
        to.println("connection locks:");
        while (locks.next(c))
        {
          to.println(c);
        }
        to.println();
      }
      catch (IOException e)
      {
        e.printStackTrace(to);
      }
      finally
      {
        c.dispose();
      }
    }
  }

  static int counter = 0;

  /**
   * Always 0, equal to STATUS_NO_TRANSACTION, even while inTransaction is true.
   */
  public int getStatus()
  {
    return 0;
  }

  /**
   * No _Transaction object exists here; suspend() also returns null and resume() ignores its
   * argument.
   */
  public _Transaction getTransaction()
  {
    return null;
  }

  public void resume(_Transaction tran)
  {
  }

  public void setRollbackOnly() throws IllegalStateException
  {

  }

  public void setTransactionTimeout(int seconds)
  {

  }

  public _Transaction suspend()
  {
    return null;
  }
}
