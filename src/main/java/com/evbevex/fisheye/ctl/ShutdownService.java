/*
 * Runs a background TCP control listener that takes one command per connection: the first line
 * must match the configured control key and the second names the command (stop, fullscan, reindex,
 * reindexsync, rescan, scannow, scansync, backup). Each accepted socket gets its own thread, and
 * arguments follow as more lines until a blank line or end of stream. Replies are CRLF-terminated
 * text lines, and a failure is reported as the control key followed by the code 1. start must run
 * before any client is served, and setWebServer lets the shared shutdown sequence stop the web
 * server as well.
 */
package com.evbevex.fisheye.ctl;

import com.atlassian.crucible.migration.BackupManager;
import com.atlassian.crucible.migration.ProgressMonitor;
import com.atlassian.crucible.migration.item.Message;
import com.atlassian.crucible.migration.item.Warning;
import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.DBControlFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.web.WebServer;
import com.atlassian.fisheye.web.NetworkLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShutdownService {
  private final NetworkLocation mBind;
  private final InstanceLock mLock;

  /**
   * Set by stopImpl and checked by the accept loop, so closing the server socket during shutdown
   * ends the loop without a warning.
   */
  private boolean mStopping = false;
  /**
   * Read once at construction; every client must send it as its first line, and sendStatus echoes
   * it before each status code.
   */
  private String mControlKey = AppConfig.getsConfig().getConfig().getControlKey();
  private static final int FAILURE_CODE = 1;
  private ServerSocket mSvr;
  private WebServer mWS;
  /**
   * With the feedback delay below, 60000 / 100 gives 600 polls between progress messages.
   */
  private final static int REINDEX_CHECK_DELAY = 100; // time to delay between polling the repository for status
  private final static int REINDEX_FEEDBACK_DELAY = 60 * 1000; // time to wait between send feedback messages

  public ShutdownService(NetworkLocation bind, InstanceLock lock) {
    mBind = bind;
    mLock = lock;
  }

  public void start() throws IOException {
    // A backlog of 0 lets ServerSocket use its default queue length, and binding to the given
    // address limits which interface accepts connections.
    mSvr = new ServerSocket(mBind.getPort(), 0, mBind.getInetAddress());    
    Runnable srvRunner = new Runnable() {
      public void run() {
        runServer();
      }
    };
    Thread srvThread = new Thread(srvRunner, "FishEye Shutdown Service");
    // Daemon so the listener alone does not keep the JVM running.
    srvThread.setDaemon(true);
    srvThread.start();
  }

  private void runServer() {
    Logs.APP_LOG.info("listening on " + mBind);
    try {
      while (!mStopping) {
        // Blocks until a client connects; once mSvr is closed, accept throws IOException, which
        // leaves the loop.
        final Socket socket = mSvr.accept();
        Logs.APP_LOG.debug("Socket timeout is " + socket.getSoTimeout());
        try {
          // One thread per connection, so a long synchronous reindex or backup does not hold up
          // other clients.
          Thread commandThread = new Thread(new Runnable() {
            public void run() {
              handleClient(socket);
            }
          });
          commandThread.start();
        } catch (RuntimeException rex) {
          // we don't let uncaught exceptions kill the thread
          Logs.APP_LOG.error("unexpected exception", rex);
        } catch (Error rex) {
          // we don't let uncaught exceptions kill the thread
          Logs.APP_LOG.error("unexpected error", rex);
        }
      }
    } catch (IOException e) {
      if (!mStopping) {
        Logs.APP_LOG.warn("shutdown socket disabled", e);
      }
    }
  }

  private void handleClient(Socket socket) {
    try {
      socket.setTcpNoDelay(true);
      LineNumberReader lin = new LineNumberReader(new InputStreamReader(socket.getInputStream()));
      OutputStream out = socket.getOutputStream();

      String key = lin.readLine();
      // A null key, from a client that closed before sending anything, also fails equals; the
      // socket is then closed by the finally block without any reply.
      if (!mControlKey.equals(key)) {
        Logs.APP_LOG.warn("invalid control key from " + socket.getInetAddress());
        return;
      }

      // A missing command line leaves cmd null, which falls through to the unknown-command branch.
      String cmd = lin.readLine();

      try {
        if ("stop".equals(cmd)) {
          try {
            handleStop(out);
            close(socket);
            // Closing the server socket makes the pending accept throw, ending the listener
            // thread.
            close(mSvr);
          } finally {
            // In a finally block, so the process exits even if handleStop or the closes throw.
            System.exit(0);
          }
        } else if ("fullscan".equals(cmd)) {
          fullscan(lin, out);
        } else if ("reindex".equals(cmd)) {
          reindex(lin, out, false);
        } else if ("reindexsync".equals(cmd)) {
          reindex(lin, out, true);
        } else if ("rescan".equals(cmd)) {
          rescan(lin, out);
        } else if ("scannow".equals(cmd)) {
          scannow(lin, out, false);
        } else if ("scansync".equals(cmd)) {
          scannow(lin, out, true);
        } else if ("backup".equals(cmd)) {
          backup(lin, out);
        } else {
          Logs.APP_LOG.warn("unknown command " + cmd + " from " + socket.getInetAddress());
          sendStatus(out, FAILURE_CODE);
        }
      } catch (IOException e) {
        Logs.APP_LOG.warn("Problem with command: " + cmd + ".", e);
        sendOutput(out, e.getMessage());
        sendStatus(out, FAILURE_CODE);
      }

    } catch (IOException e) {
      Logs.APP_LOG.warn("problem on control socket from " + socket.getInetAddress(), e);
    }
    finally {
      try {
        socket.close();
      } catch (IOException e) {
        Logs.APP_LOG.error("Unable to close socket");
      }
    }
  }

  /**
   * Reads exactly three lines (repository name, start, end) and passes start and end to the handle
   * as raw strings; success sends only "Rescan requested" with no status line.
   */
  private void rescan(LineNumberReader lin, OutputStream out) throws IOException {
    RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
    String repname = lin.readLine();
    String start = lin.readLine();
    String end = lin.readLine();

    RepositoryHandle h = rm.getRepository(repname);
    if (h == null) {
      sendOutput(out, "The repository " + repname + " could not be found");
      sendStatus(out, FAILURE_CODE);
    } else {
      // The push is paired with a pop in finally, so the thread-scoped Disposer instance covers
      // only this repository call.
      Disposer.pushThreadInstance();
      try {
        h.rescan(start, end);
        sendOutput(out, "Rescan requested");
      } catch (Exception e) {
        Logs.APP_LOG.warn("Problem requesting rescan: " + e.getMessage(), e);
        sendOutput(out, e.getClass().getName() + ":" + e.getMessage());
        sendStatus(out, FAILURE_CODE);
      } finally {
        Disposer.popThreadInstance();
      }
    }
  }

  /**
   * The flag goes to oneOffScan; "Done" is sent only in synchronous mode, after every listed
   * repository has been handled.
   */
  private void scannow(LineNumberReader lin, OutputStream out, boolean synchronous) throws IOException {

    List<RepositoryHandle> reps = parseRepositoriesFromArgs(lin, out);
    for (RepositoryHandle h : reps) {
      if (h.isRunning()) {
        if (synchronous) {
          sendOutput(out, "Scan started: " + h.getName());
        } else {
          sendOutput(out, "Scan requested: " + h.getName());          
        }
        h.oneOffScan(synchronous);
      } else {
        sendOutput(out, "Repository " + h.getName() + " is not running");
        Logs.APP_LOG.warn("cannot scan stopped repository " + h.getName());
      }
    }
    if (synchronous) {
      sendOutput(out, "Done");
    }
  }

  /**
   * Creates a backup of FE data, writing progress messages to {@code out}.
   * Arguments are read one per line in the form:
   * <ul><li>name[: value]</li></ul>
   *<p/>
   * A variable with no value should be just the name.
   * The end is indicated by a null line (or an empty one).
   * 
   * @param lin input
   * @param out output
   * @throws IOException if anything goes wrong.
   */
  private void backup(LineNumberReader lin, OutputStream out) throws IOException {
    Logs.APP_LOG.info("Creating backup.");

    Map<String, String> params = new HashMap<String, String>();
    String line;
    // "file: C:\b.zip" splits with limit 2 into key "file" and value "C:\b.zip", keeping later
    // colons; a bare "nocache" maps to null.
    while((line=lin.readLine()) != null && !"".equals(line)) {
      String[] param = line.split(":",2);
      params.put(param[0].trim(), param.length == 2 ? param[1].trim() : null);
    }
    Writer writer = new OutputStreamWriter(out);

    final List<String> warnings = new ArrayList<String>();
    // Streams each message to the client as it arrives and collects warnings for the closing
    // summary; a failed write is ignored, so the backup continues.
    ProgressMonitor<Message> monitor = new ProgressMonitor<Message>() {
      public void update(Message message) {
        if(message instanceof Warning) {
          warnings.add(message.getMessage());
        }
        try {
          writer.write(message+"\n");
          writer.flush();
        } catch(IOException e) {
          // output failed... nothing we can really do
        }
      }
    };

    // Without a "file" key, a null location is passed to the backup manager.
    File f = params.containsKey("file") ? new File(params.get("file")) : null;

    // Splits on commas with optional surrounding spaces or on whitespace runs, so "a, b c" becomes
    // [a, b, c].
    Collection<String> include = params.get("include") != null
      ? Arrays.asList(params.get("include").trim().split("(\\s*,\\s*)|\\s+"))
      : Collections.<String>emptyList();

    final BackupManager backupManager = SpringContext.getComponentByClass(BackupManager.class);
    backupManager.createBackupAtLocation(f,include,params,monitor);
    if(!warnings.isEmpty()) {
      writer.write("Backup completed with "+warnings.size()+" warnings:\n");
      for(String w : warnings)
        writer.write("- "+w+"\n");
      writer.flush();
    }
  }
  /**
   * The key line marks the following line as a status code rather than ordinary output.
   */
  private void sendStatus(OutputStream out, int status) throws IOException {
    sendOutput(out, mControlKey);
    sendOutput(out, status + "");
  }

  private void sendOutput(OutputStream out, String message) throws IOException {
    // getBytes uses the platform default charset.
    out.write((message + "\r\n").getBytes());
    out.flush();
  }


  private void handleStop(OutputStream out) throws IOException {
    stopImpl();
    sendOutput(out, "FishEye Shutdown successfully");
  }

  /**
   * Order: flag stopping, stop the database control, stop the web server, shut down the root
   * config, then release the instance lock; a database error is logged and the remaining steps
   * still run.
   */
  private void stopImpl() {
    mStopping = true;
    Logs.APP_LOG.info("shutdown full shutdown");
    try {
      ((DBControlFactory) SpringContext.getComponent("dbControlFactory")).getCurrentControl().stop();
    } catch (CruDBException e) {
      Logs.APP_LOG.error("Exception", e);
    }
    if (mWS != null) {
      mWS.stop();
    }
    RootConfig root = AppConfig.getsConfig();
    root.fullShutdown();
    mLock.release();
  }

  /**
   * Runs the same sequence as the "stop" command for callers outside the control socket.
   */
  public void stop() {
    stopImpl();
    System.exit(0); // This is so that non-daemon threads are killed.
  }

  /**
   * Only requests a full scan; nothing is sent on success, and stopped repositories are logged but
   * not reported to the client.
   */
  private void fullscan(LineNumberReader lin, OutputStream out) throws IOException {
    List<RepositoryHandle> reps = parseRepositoriesFromArgs(lin, out);

    Disposer.pushThreadInstance();
    try {
      for (RepositoryHandle h : reps) {
        if (h.isRunning()) {
          try {
            h.acquireEngine().requestFullscan();
          } catch (RepositoryHandle.StateException se) {
            Logs.APP_LOG.warn("cannot fullscan stopped repository " + h.getName(), se);
            sendStatus(out, FAILURE_CODE);
          }
        } else {
          Logs.APP_LOG.warn("cannot fullscan stopped repository " + h.getName());
        }
      }
    }
    finally {
      Disposer.popThreadInstance();
    }
  }

  /**
   * For each repository: stop it within 20 seconds, delete its index, restart it if it was
   * running, and in synchronous mode poll until the rebuild finishes.
   */
  private void reindex(LineNumberReader lin, OutputStream out, boolean synchronous) throws IOException {
    List<RepositoryHandle> reps = parseRepositoriesFromArgs(lin, out);
    Disposer.pushThreadInstance();
    try {
      for (RepositoryHandle rh : reps) {
        boolean wasRunning = rh.isRunning();
        // Waits up to 20000 ms for the repository to stop.
        final boolean stopped = rh.tryStop(20*1000L);
        if (!stopped) {
          String msg = "Could not stop repository '"+rh.getName()+"' within 20 seconds. Re-index aborted.";
          Logs.APP_LOG.error(msg);
          sendOutput(out, msg);
          sendStatus(out, FAILURE_CODE);
          // Skips the remaining steps for this repository only; later repositories are still
          // processed.
          continue;
        }
        try {
          rh.deleteIndex();
        } catch (RepositoryHandle.StateException se) {
          String msg = "Could not delete cache for repository '"+rh.getName()+"': " +se.getMessage();
          Logs.APP_LOG.error(msg);
          sendOutput(out, msg);
          sendStatus(out, FAILURE_CODE);
          continue;
        }
        // A repository that was stopped beforehand stays stopped, so the synchronous poll below
        // ends at once.
        if (wasRunning) {
          // if it was running, then we restart it.
          try {
            RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
            rm.runRepository(rh.getName());
          } catch(Exception e) {
            String msg = "Could not restart repository '"+rh.getName()+"': "+e.getMessage();
            Logs.APP_LOG.warn(msg);
            sendOutput(out, msg);
            sendStatus(out, FAILURE_CODE);
          }
        }
        if (synchronous) {
          sendOutput(out, "Reindex started: "+rh.getName());
          // 600 here; because of ++i > 600, a progress line goes out after 601 sleeps, roughly 60
          // seconds plus status-call time.
          int feedbackIt = (REINDEX_FEEDBACK_DELAY/REINDEX_CHECK_DELAY);
          // Ends when the repository stops running or its initial full slurp is done.
          for(int i = 0;rh.isRunning() && !rh.getStatus().isDoneFullSlurp();) {
            try {
              //! NOTE we can only predict the period we sleep for, so the feedback delay is a very rough guarantee
              Thread.sleep(REINDEX_CHECK_DELAY);
              if (++i > feedbackIt) {
                String msg = rh.getStatus().getMessage();
                if (msg.length() > 0) {
                  sendOutput(out, msg);
                }
                i = 0;
              }
            } catch (InterruptedException ex) {
              // An interrupt ends polling early, but "Done" is still sent.
              break;
            }
          }
          sendOutput(out, "Done");
        }
      }
    } finally {
      Disposer.popThreadInstance();
    }
  }

  /**
   * Reads names until end of stream or a blank line; an unknown name sends a message and a failure
   * status but parsing continues. Only when no name is given are all handles returned; if every
   * given name is unknown, the list is empty.
   */
  private List<RepositoryHandle> parseRepositoriesFromArgs(LineNumberReader lin, OutputStream out) throws IOException {
    RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
    List<RepositoryHandle> reps = new LinkedList<RepositoryHandle>();
    String repname;

    boolean zeroArgs = true;
    while (null != (repname = lin.readLine()) && !repname.trim().equals("")) {
      RepositoryHandle h = rm.getRepository(repname);
      zeroArgs = false;
      if (h != null) {
        reps.add(h);
      } else {
        String msg = "could not find repository '" + repname + "' specified as argument";
        Logs.APP_LOG.warn(msg);
        sendOutput(out, msg);
        sendStatus(out, FAILURE_CODE);
      }
    }
    if (zeroArgs) {
      reps = rm.getHandles();
    }
    return reps;
  }

  /**
   * Close errors are ignored because the process is about to exit.
   */
  private static void close(ServerSocket socket) {
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  private static void close(Socket socket) {
    try {
      socket.close();
    } catch (IOException e) {
    }
  }

  /**
   * Must be set before shutdown for stopImpl to stop the web server.
   */
  public void setWebServer(WebServer ws) {
    mWS = ws;
  }
}
