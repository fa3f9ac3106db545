package com.evbevex.obfuscate.idbn9vw1p;

/**
 * A shared / exclusive lock with a single permit.
 * The exclusive owner may lock exclusively again, or downgrade
 * to a shared lock by calling lockShared().
 */
public class _Semaphore
{
  // sharedCount > 0 only while exclusive == false
  // otherwise if exclusive == true then owner has exclusive access
  volatile int sharedCount;
  volatile boolean exclusive;
  Thread owner;

  final Object lock = new Object();


  public void lockShared()
  {
    synchronized (lock)
    {
      // The exclusive owner passes straight through, which is what allows a downgrade. Interrupts
      // are swallowed and the wait resumes.
      while (exclusive && owner != Thread.currentThread())
      {
        try
        {
          lock.wait();
        }
        catch (InterruptedException ex)
        {
        }
      }

      if (exclusive)
      {
        if (owner != Thread.currentThread())
          throw new IllegalStateException("non-owner has downgraded a semaphore locked in exclusive mode");
        // Downgrade: the exclusive hold becomes the single shared hold.
        sharedCount = 1;
      } else sharedCount++;

      exclusive = false;
      owner = null;
    }
  }

  public void lockExclusive()
  {
    synchronized (lock)
    {
      // Re-locking by the exclusive owner does not nest, so one release() frees it.
      while (sharedCount > 0 || (exclusive && Thread.currentThread() != owner))
      {
        try
        {
          lock.wait();
        }
        catch (InterruptedException ex)
        {
        }
      }
      exclusive = true;
      owner = Thread.currentThread();
    }
  }

  public void release()
  {
    synchronized (lock)
    {
      // Shared holds are counted, not tied to threads, so any caller's release decrements the
      // count.
      if (sharedCount > 0)
        sharedCount--;
      else if (exclusive)
      {
        if (owner != Thread.currentThread())
          throw new IllegalStateException("non-owner has released semaphore locked in exclusive mode");
        exclusive = false;
        owner = null;
      }

      // Both shared and exclusive waiters may now proceed, so every waiter is woken.
      lock.notifyAll();
    }
  }

}
