package com.evbevex.fisheye.util;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Collects resources (temporary files, open streams, acquired engines) that must be released when a
 * unit of work ends. Each thread keeps a stack of disposers: pushThreadInstance starts a unit of
 * work, threadInstance gives its disposer, and popThreadInstance ends it, disposing everything added
 * in reverse order. Push and pop must stay paired (pop in a finally block).
 */
public class Disposer
{
    private static final ThreadLocal<Deque<Disposer>> THREAD_STACK = new ThreadLocal<Deque<Disposer>>()
    {
        @Override
        protected Deque<Disposer> initialValue()
        {
            return new ArrayDeque<Disposer>();
        }
    };

    private final List<Disposable> disposables = new ArrayList<Disposable>();

    /**
     * Starts a unit of work on this thread with a new disposer.
     */
    public static void pushThreadInstance()
    {
        THREAD_STACK.get().push(new Disposer());
    }

    /**
     * Ends the current unit of work on this thread, disposing what its disposer holds.
     *
     * @throws IllegalStateException when no disposer was pushed
     */
    public static void popThreadInstance()
    {
        Deque<Disposer> stack = THREAD_STACK.get();
        if (stack.isEmpty())
        {
            throw new IllegalStateException("popThreadInstance without pushThreadInstance");
        }
        Disposer disposer = stack.pop();
        if (stack.isEmpty())
        {
            THREAD_STACK.remove();
        }
        disposer.dispose();
    }

    /**
     * @return the disposer of the current unit of work on this thread
     * @throws IllegalStateException when no disposer was pushed on this thread
     */
    public static Disposer threadInstance()
    {
        Disposer disposer = THREAD_STACK.get().peek();
        if (disposer == null)
        {
            THREAD_STACK.remove();
            throw new IllegalStateException("No Disposer has been pushed on thread " + Thread.currentThread().getName());
        }
        return disposer;
    }

    /**
     * Runs the task as a unit of work with its own thread disposer.
     */
    public static void with(Runnable task)
    {
        pushThreadInstance();
        try
        {
            task.run();
        }
        finally
        {
            popThreadInstance();
        }
    }

    public synchronized void add(Disposable disposable)
    {
        disposables.add(disposable);
    }

    /**
     * Closes the stream (ignoring errors) on dispose.
     */
    public void closeOnDispose(final Closeable closeable)
    {
        add(new Disposable()
        {
            public void dispose()
            {
                try
                {
                    closeable.close();
                }
                catch (IOException e)
                {
                    Logs.APP_LOG.debug("Error closing " + closeable, e);
                }
            }
        });
    }

    /**
     * @return a new empty file in the program's temporary directory, deleted on dispose
     */
    public File newDisposedTmpFile() throws IOException
    {
        final File file = File.createTempFile("fisheye", ".tmp", AppConfig.getTempDir());
        add(new Disposable()
        {
            public void dispose()
            {
                if (!file.delete() && file.exists())
                {
                    Logs.APP_LOG.debug("Could not delete temporary file " + file);
                }
            }
        });
        return file;
    }

    /**
     * Disposes everything added, newest first. A failure of one does not stop the others.
     */
    public void dispose()
    {
        List<Disposable> toDispose;
        synchronized (this)
        {
            toDispose = new ArrayList<Disposable>(disposables);
            disposables.clear();
        }
        for (int i = toDispose.size() - 1; i >= 0; i--)
        {
            try
            {
                toDispose.get(i).dispose();
            }
            catch (RuntimeException e)
            {
                Logs.APP_LOG.warn("Error disposing " + toDispose.get(i), e);
            }
        }
    }
}
