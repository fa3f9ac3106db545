/*
 * Schedules and runs ping requests for one repository handle, and keeps the periodic incremental
 * scan going. Requests are either run at once through processRequest or wrapped in a PingTask,
 * handed to PingManager with a delay and tracked in queuedTasks until they fire. When the
 * incremental request finishes, its callback queues it again after the handle's effective poll
 * period. cancel drops every task still waiting.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ping.IncrementalPingRequest;
import com.evbevex.fisheye.rep.ping.PingCallback;
import com.evbevex.fisheye.rep.ping.PingManager;
import com.evbevex.fisheye.rep.ping.PingRequest;
import com.evbevex.fisheye.util.Disposer;

import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

public class RepositoryPinger {

  private PingRequest incrementalRequest;
  private RepositoryHandle repHandle;
  /**
   * Delay of 60000 ms (one minute) before retrying a request whose execution was rejected.
   */
  private static final long RESCHEDULE_DELAY = 60000L;

  private class PingTask extends TimerTask {
      private PingRequest request;

      private PingTask(PingRequest request) {
          this.request = request;
      }

      public PingRequest getRequest() {
          return request;
      }

      public void run() {
          // The task removes itself before processing, so cancel only sees tasks that have not
          // fired yet.
          synchronized (queuedTasks) {
            queuedTasks.remove(this);
          }

          processRequest(request);
      }
  }

  private final Set<PingTask> queuedTasks = new HashSet<PingTask>();


  public RepositoryPinger(RepositoryHandle repHandle) {
      this.repHandle = repHandle;
      // Each finished incremental ping schedules the next one, which makes incremental indexing
      // loop on its own.
      this.incrementalRequest = new IncrementalPingRequest(repHandle, new PingCallback() {
          public void done() {
              scheduleIncremental();
          }
      });
  }


  public void startIncrementalIndexing(long delay) {
      queueRequest(incrementalRequest, delay);
  }

  public void processRequest(final PingRequest request) {
      Disposer.with(new Runnable() {
          public void run() {
              try {
                  final RepositoryEngine engine = repHandle.acquireEngine();
                  PingManager.performRequest(engine.wantInitialSlurp(), request);
              } catch (RejectedExecutionException e) {
                  Logs.APP_LOG.warn("Unable to request engine ping, rescheduling", e);
                  queueRequest(request, RESCHEDULE_DELAY);
              } catch (RepositoryHandle.StateException ignored) {
              }
          }
      });
  }

  private synchronized void queueRequest(PingRequest pingRequest, long delay) {
      PingTask pingTask = new PingTask(pingRequest);
      synchronized (queuedTasks) {
          PingManager.schedule(pingTask, delay);
          queuedTasks.add(pingTask);
      }
  }

  private void scheduleIncremental() {
      long pollPeriod = repHandle.getEffectivePollPeriod();
      // A poll period of zero, seen when the background updater is disabled or the repository is
      // not running, ends the incremental loop.
      if (pollPeriod > 0) {
          queueRequest(incrementalRequest, pollPeriod);
      }
  }

  public void cancel() {
    synchronized (queuedTasks) {
        for (PingTask task : queuedTasks) {
              task.cancel();
        }
        queuedTasks.clear();
    }
  }
}
