// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): runs one external
// command through java.lang.ProcessBuilder. Standard output is handed to the handler on the thread
// that calls execute(), standard error and standard input are pumped on threads of their own. The
// process is stopped when its timeout runs out without the watchdog being reset (handlers reset it
// while output arrives) or when its idle timeout runs out without any output.
package com.atlassian.utils.process;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ExternalProcess implements Watchdog
{
    private static final long CHECK_INTERVAL_MILLIS = 100;
    /** How long to wait for the stream threads once the process has been stopped. */
    private static final long STOPPED_JOIN_MILLIS = 2000;

    private static final ScheduledExecutorService WATCHER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "ExternalProcess watchdog");
            t.setDaemon(true);
            return t;
        }
    });

    private final List<String> command;
    private final File workingDir;
    private final Map<String, String> environment;
    private final ProcessHandler handler;
    private final List<ProcessMonitor> monitors;
    private final long timeout;
    private final long idleTimeout;

    private volatile Process process;
    private volatile boolean running;
    private volatile boolean canceled;
    private volatile long lastReset;
    private volatile long lastOutput;
    private ProcessException failure;

    ExternalProcess(List<String> command, File workingDir, Map<String, String> environment, ProcessHandler handler,
                    List<ProcessMonitor> monitors, long timeout, long idleTimeout)
    {
        this.command = Collections.unmodifiableList(new ArrayList<String>(command));
        this.workingDir = workingDir;
        this.environment = new LinkedHashMap<String, String>(environment);
        this.handler = handler;
        this.monitors = new ArrayList<ProcessMonitor>(monitors);
        this.timeout = timeout;
        this.idleTimeout = idleTimeout;
    }

    public ProcessHandler getHandler()
    {
        return handler;
    }

    public List<String> getCommand()
    {
        return command;
    }

    /**
     * @return the command and its arguments separated by spaces
     */
    public String getCommandLine()
    {
        StringBuilder sb = new StringBuilder();
        for (String arg : command)
        {
            if (sb.length() > 0)
            {
                sb.append(' ');
            }
            sb.append(arg);
        }
        return sb.toString();
    }

    public File getWorkingDir()
    {
        return workingDir;
    }

    /**
     * @return whether the process has started and not yet ended
     */
    public boolean isAlive()
    {
        Process p = process;
        return running && p != null && p.isAlive();
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public void resetWatchdog()
    {
        lastReset = System.currentTimeMillis();
    }

    /**
     * Stops the process (it gets a termination signal); the handler is marked cancelled. May be
     * called from any thread, also before the process has started, in which case it never starts.
     */
    public void cancel()
    {
        canceled = true;
        handler.cancel();
        Process p = process;
        if (p != null)
        {
            p.destroy();
        }
    }

    /**
     * Runs the process to its end. Failures of the run are recorded in the handler (see
     * ProcessHandler.getException); a runtime exception thrown by the output handler stops the
     * process and is rethrown once the run has been wound up. The monitors are told before the start
     * and after the end, whether or not the process could be started.
     */
    public void execute()
    {
        for (ProcessMonitor monitor : monitors)
        {
            monitor.onBeforeStart(this);
        }
        Thread errorThread = null;
        Thread inputThread = null;
        ScheduledFuture<?> watch = null;
        int exitCode = -1;
        try
        {
            handler.setWatchdog(this);
            if (canceled)
            {
                return;
            }
            ProcessBuilder builder = new ProcessBuilder(command);
            if (workingDir != null)
            {
                builder.directory(workingDir);
            }
            builder.environment().putAll(environment);
            final Process p;
            try
            {
                p = builder.start();
            }
            catch (IOException e)
            {
                fail(new ProcessException("Unable to start process: " + getCommandLine(), e));
                return;
            }
            lastReset = lastOutput = System.currentTimeMillis();
            process = p;
            running = true;
            if (canceled)
            {
                p.destroy();
            }
            if (timeout > 0 || idleTimeout > 0)
            {
                watch = WATCHER.scheduleWithFixedDelay(new Runnable()
                {
                    public void run()
                    {
                        checkTimeouts();
                    }
                }, CHECK_INTERVAL_MILLIS, CHECK_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            }

            errorThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        handler.processError(new ActivityInputStream(p.getErrorStream()));
                    }
                    catch (ProcessException e)
                    {
                        fail(e);
                    }
                    catch (RuntimeException e)
                    {
                        fail(new ProcessException(e));
                    }
                }
            }, "ExternalProcess stderr: " + command.get(0));
            errorThread.setDaemon(true);
            errorThread.start();

            if (handler.hasInput())
            {
                inputThread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        OutputStream in = p.getOutputStream();
                        try
                        {
                            handler.provideInput(in);
                        }
                        catch (ProcessException e)
                        {
                            fail(e);
                        }
                        catch (RuntimeException e)
                        {
                            fail(new ProcessException(e));
                        }
                        finally
                        {
                            closeQuietly(in);
                        }
                    }
                }, "ExternalProcess stdin: " + command.get(0));
                inputThread.setDaemon(true);
                inputThread.start();
            }
            else
            {
                closeQuietly(p.getOutputStream());
            }

            try
            {
                handler.processOutput(new ActivityInputStream(p.getInputStream()));
            }
            catch (ProcessException e)
            {
                fail(e);
            }
            exitCode = p.waitFor();
            join(errorThread);
            join(inputThread);
        }
        catch (InterruptedException e)
        {
            cancel();
            fail(new ProcessException("Interrupted while waiting for process: " + getCommandLine(), e));
            Thread.currentThread().interrupt();
        }
        finally
        {
            if (watch != null)
            {
                watch.cancel(false);
            }
            Process p = process;
            if (p != null && p.isAlive())
            {
                // left early (handler failure or interrupt): nothing reads the output any more
                p.destroy();
            }
            joinStopped(errorThread);
            joinStopped(inputThread);
            if (p != null && !p.isAlive())
            {
                exitCode = p.exitValue();
            }
            running = false;
            handler.complete(exitCode, getFailure());
            for (ProcessMonitor monitor : monitors)
            {
                monitor.onAfterFinished(this);
            }
        }
    }

    private void checkTimeouts()
    {
        if (!running || canceled)
        {
            return;
        }
        long now = System.currentTimeMillis();
        if (timeout > 0 && now - lastReset > timeout)
        {
            fail(new ProcessTimeoutException("Process timed out after " + timeout + " ms: " + getCommandLine()));
            cancel();
        }
        else if (idleTimeout > 0 && now - lastOutput > idleTimeout)
        {
            fail(new ProcessTimeoutException("Process produced no output for " + idleTimeout + " ms: " + getCommandLine()));
            cancel();
        }
    }

    private synchronized void fail(ProcessException e)
    {
        if (failure == null)
        {
            failure = e;
        }
    }

    private synchronized ProcessException getFailure()
    {
        return failure;
    }

    /**
     * Waits for a stream thread; once the process has been stopped the wait is bounded, as a child
     * of the process may still hold the stream open.
     */
    private void join(Thread thread) throws InterruptedException
    {
        if (thread == null)
        {
            return;
        }
        while (thread.isAlive())
        {
            thread.join(CHECK_INTERVAL_MILLIS);
            if (canceled)
            {
                thread.join(STOPPED_JOIN_MILLIS);
                return;
            }
        }
    }

    private static void joinStopped(Thread thread)
    {
        if (thread != null && thread.isAlive())
        {
            try
            {
                thread.join(STOPPED_JOIN_MILLIS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void closeQuietly(OutputStream stream)
    {
        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            // the process may already have closed its end
        }
    }

    /**
     * Notes the time of every read that returns data, for the idle timeout.
     */
    private class ActivityInputStream extends FilterInputStream
    {
        ActivityInputStream(InputStream in)
        {
            super(in);
        }

        @Override
        public int read() throws IOException
        {
            int b = super.read();
            if (b != -1)
            {
                lastOutput = System.currentTimeMillis();
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
            int n = super.read(b, off, len);
            if (n > 0)
            {
                lastOutput = System.currentTimeMillis();
            }
            return n;
        }
    }
}
