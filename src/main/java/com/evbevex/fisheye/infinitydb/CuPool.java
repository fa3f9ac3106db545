/*
 * Keeps a process-wide free list of _Cu objects in a concurrent queue: alloc reuses one from the
 * queue when it can and otherwise creates a new one, and free clears a _Cu and returns it for
 * reuse. A _Cu must not be touched after it is freed, because another caller may already hold it.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.obfuscate.idbn9vw1p._Cu;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CuPool {
  private static final Queue<_Cu> pool = new ConcurrentLinkedQueue<_Cu>();

  public static _Cu alloc() {
    try {
      _Cu result = pool.poll();
      return result != null ? result : _Cu.alloc();
    }
    catch (Exception e) {
      throw new RuntimeException("Unable to allocate a databse cursor", e);
    }
  }

  public static void free(_Cu cu) {
    try {
      if (cu != null) {
        cu.clear();
        pool.add(cu);
      }
    } catch (Exception e) {
      // A failure while clearing or queueing is only logged, so that _Cu is not returned to the
      // pool and the caller sees no error.
      Logs.APP_LOG.warn("Unable to deallocate database cursor");
    }
  }
}
