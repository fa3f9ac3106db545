/*
 * Opens one database file on first use, behind a ReentrantLock, and hands out the same
 * InfinityDbWrapper until close() drops it. open() first creates the file and its parent
 * directories through InfinityDbUtil.createIfNeccessary, then opens the file with the current
 * cacheSize; get() makes the same call but turns IOException into DbException. commit, rollback
 * and close act on the current wrapper under the lock and do nothing when none is open. After a
 * close, the next open() starts afresh with whatever cache size is set by then.
 */
package com.evbevex.fisheye.infinitydb;

import com.atlassian.fisheye.util.DevMode;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbmbeb4c._EntityClass;
import com.evbevex.obfuscate.idbmbeb4c._ItemSpace;
import com.evbevex.obfuscate.idbmbeb4c._mbeb4cIDB;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class InfinityDbHandle implements UniqueStringTableFactory {
  /**
   * Guards wrapper and openTrace; every method that reads or replaces wrapper holds it, except
   * isDirty.
   */
  private final ReentrantLock access = new ReentrantLock();
  private final File file;
  /**
   * Read only when open() creates a new database, so setCacheSize affects the next open after a
   * close, not an open database.
   */
  private volatile long cacheSize;
  private InfinityDbWrapper wrapper;
  /**
   * Set only in dev mode, to keep the stack of the call that opened the database; cleared on
   * close.
   */
  private Exception openTrace;

  public InfinityDbHandle(File file) {
    // Default cache size of 2500000, passed unchanged to the database open call.
    this(file, 2500000);
  }

  public InfinityDbHandle(File file, long cacheSize) {
    this.file = file;
    this.cacheSize = cacheSize;
  }

  public _ItemSpace get() throws DbException {
    try {
      return open();
    } catch (IOException ioe) {
      throw new DbException(ioe);
    }
  }

  public _ItemSpace open() throws IOException {
    try {
      access.lock();
      // Only the first call after construction or close opens the file; later calls return the
      // same wrapper, so all callers share one instance.
      if (wrapper == null) {
        Logs.APP_LOG.info("opening " + file + " with cachesize=" + cacheSize);
        InfinityDbUtil.createIfNeccessary(file);
        _mbeb4cIDB db = _mbeb4cIDB.open(file.getPath(), true, cacheSize);
        if (DevMode.isDevMode()) {
          openTrace = new Exception("DB open Trace");
        }
        wrapper = new InfinityDbWrapper(db);
      }
      return wrapper;
    } finally {
      access.unlock();
    }
  }


  public void close() throws IOException {
    try {
      access.lock();
      // The field is cleared before closing, so even if dbWrapper.close throws, the handle reports
      // closed and the next open() builds a new wrapper.
      InfinityDbWrapper dbWrapper = this.wrapper;
      this.wrapper = null;
      this.openTrace = null;
      if (dbWrapper != null) {
        Logs.APP_LOG.info("closing " + file);
        dbWrapper.close();
      }
    } finally {
      access.unlock();
    }
  }

  public void commit() throws IOException {
    try {
      access.lock();
      // A closed handle makes commit and rollback no-ops rather than errors.
      if (wrapper != null) {
        wrapper.commit();
      }

    } finally {
      access.unlock();
    }
  }

  public void rollback() throws IOException {
    try {
      access.lock();

      if (wrapper != null) {
        wrapper.rollback();
      }
    } finally {
      access.unlock();
    }

  }

  public boolean isOpen() {
    try {
      access.lock();
      return wrapper != null;
    } finally {
      access.unlock();
    }
  }

  /**
   * A closed handle reports not dirty. This method does not take the lock.
   */
  public boolean isDirty() {
    // Reads the field once so a concurrent close cannot null it between the check and the call.
    InfinityDbWrapper current = wrapper;
    return current != null && current.isDirty();
  }

  public long getCacheSize() {
    return cacheSize;
  }

  public void setCacheSize(long cacheSize) {
    this.cacheSize = cacheSize;
  }

  public File getFile() {
    return file;
  }

  public Exception getOpenTrace() {
    return openTrace;
  }

  /**
   * @param tableId _EntityClass id
   */
  public UniqueStringTable createUniqueStringTable(Object tableId) {
    // tableId must be an _EntityClass, or the cast throws ClassCastException; the new table keeps
    // this handle and is passed through the delegator builder, which may wrap it.
    return UniqueStringTable.DelegatorFactory.Builder.get().delegate(new UniqueStringTableImpl(this, (_EntityClass) tableId));
  }
}
