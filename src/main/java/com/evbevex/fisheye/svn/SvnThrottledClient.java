/*
 * Wraps a JavaHL ISVNClient so that each SVN call is throttled, runs on a thread from a static
 * pool shared by all instances, and is waited on with a timeout. Each public operation builds a
 * readable svn command line for logging and stats, then passes a Callable to execute, which
 * applies the throttle and delegates to executeNoThrottle. That method wraps the Callable in an
 * SvnTask and publishes it as currentTask so that cancel() from another thread can interrupt it.
 * It then waits up to timeout milliseconds, turns failures into RepositoryClientException and
 * records the duration in IndexingStats. Caller callbacks are wrapped in Decoupled* adapters that
 * are decoupled in a finally block once the native call ends, and a timeout replaces the client
 * with a new one from the factory.
 */
package com.evbevex.fisheye.svn;

import com.atlassian.fisheye.RuntimeWrappedException;
import com.atlassian.util.IndexingStats;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.StopRequestedException;
import com.evbevex.fisheye.svn.lucene.SvnConstants;
import com.evbevex.fisheye.util.ConfigurableThreadFactory;
import com.evbevex.fisheye.util.Throttle;

import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.subversion.javahl.ISVNClient;
import org.apache.subversion.javahl.callback.BlameCallback;
import org.apache.subversion.javahl.callback.DiffSummaryCallback;
import org.apache.subversion.javahl.callback.InfoCallback;
import org.apache.subversion.javahl.callback.ListCallback;
import org.apache.subversion.javahl.callback.LogMessageCallback;
import org.apache.subversion.javahl.callback.ProplistCallback;
import org.apache.subversion.javahl.types.Depth;
import org.apache.subversion.javahl.types.Revision;
import org.apache.subversion.javahl.types.RevisionRange;

/**
 * This class allows us to control the frequency of access to the SVN client
 * back end This stops exessive cpu time from being burned executing svn jobs
 * when the AS has been given computation time which would have slowed other
 * systems down
 * <p/>
 * Also is an opportunity to put in some aggressive timeout behaviour to deal
 * with SVN client library operations that never return.
 *
 */
public class SvnThrottledClient
{
    /**
     * When an operation fails with a BreakException as its cause, executeNoThrottle does not throw
     * and returns null instead, so the operation ends early without an error.
     */
    public static class BreakException extends RuntimeException {}

    private final Throttle throttle;
    private final long timeout;
    private final String repoDescriptor;
    private final SvnClientFactory clientFactory;
    /**
     * Static, so every instance of this class submits its work to the same pool.
     */
    private static final ExecutorService executor;

    /**
     * Not final because executeNoThrottle replaces it after a timeout; the callables read this
     * field when they run, so later operations use the new client.
     */
    private ISVNClient client;
    public static final int MAX_SVNTHREADPOOL = 50;
    public static final long SVN_THREAD_KEEPALIVE_SECONDS = 60;
    /**
     * Volatile so that cancel() can read it without taking the lock; writes in executeNoThrottle
     * and cancel are made under synchronized(this).
     */
    private volatile SvnTask<?> currentTask;
    private IndexingStats stats = new IndexingStats();
    /**
     * False by default, in which case a timed-out operation returns null instead of throwing.
     */
    private boolean failOnTimeout;

    static
    {
        final ConfigurableThreadFactory tf = new ConfigurableThreadFactory("SvnExecution", true);
        // There are no core threads and the SynchronousQueue holds no tasks, so each submission
        // needs an idle or new thread. Once 50 threads are busy, execute rejects the task, and
        // executeNoThrottle reports that as a RepositoryClientException. Idle threads end after 60
        // seconds.
        executor = new ThreadPoolExecutor(0, MAX_SVNTHREADPOOL, SVN_THREAD_KEEPALIVE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), tf);
    }

    public SvnThrottledClient(String repoDescriptor, Throttle throttle, SvnClientFactory clientFactory, long timeoutMillis)
    {
        this.throttle = throttle;
        this.repoDescriptor = repoDescriptor;
        this.clientFactory = clientFactory;
        this.client = clientFactory.createSvnClient();
        // Only -1 selects SvnConstants.DEFAULT_SVN_COMMAND_TIMEOUT; every other value, including
        // 0, is used as given.
        if (timeoutMillis == -1)
        {
            timeout = SvnConstants.DEFAULT_SVN_COMMAND_TIMEOUT;
        }
        else
        {
            timeout = timeoutMillis;
        }
    }

    public long getTimeout()
    {
        return timeout;
    }

    /**
     * Resetting the stats effectively logically terminates an indexing run. It is expected that this is
     * called when an index is about to begin, and after the stats have been retrieved from the previous indexing op.
     */
    public void resetStats()
    {
        stats.clear();
    }

    public IndexingStats getStats()
    {
        return stats;
    }

    /**
     * Hook run on the caller's thread just before the task is submitted; finishOperation pairs
     * with it and always runs in executeNoThrottle's finally block.
     */
    protected void startOperation(String operationDescription)
    {
        // Noop for now, but subclasses may want to put some time in here.
    }

    protected void finishOperation()
    {
    }

    public void info(final String repoPath, final Revision revision, final Revision pegRevision, final Depth depth, final InfoCallback callback)
            throws RepositoryClientException
    {
        final StringBuilder command = new StringBuilder("svn info");
        if (depth == Depth.infinity)
        {
            command.append(" -R");
        }
        // The command text is used only as the description for logs and stats, for example "svn
        // info -R -r <rev> <path>@<peg>" when depth is infinity.
        command.append(" -r ").append(revision).append(' ').append(repoPath).append('@').append(pegRevision);
        execute("info", command.toString(), new Callable<Void>()
        {
            public Void call() throws Exception
            {
                final DecoupledInfoCallback dc = new DecoupledInfoCallback(callback);
                try
                {
                    // Runs on the pool thread; null is passed for the changelists.
                    client.info2(repoPath, revision, pegRevision, depth, null, dc);
                }
                finally
                {
                    // The adapter is decoupled in finally, so this happens whether info2 returns,
                    // throws, or is interrupted by a cancel or timeout.
                    dc.decouple();
                }
                return null;
            }
        });
    }

    @SuppressWarnings({"BooleanParameter"})
    public void logMessages(final String path, final Revision pegRevision, final List<RevisionRange> ranges,
                            final boolean stopOnCopy, final boolean discoverPath, final boolean includeMergedRevisions,
                            final Set<String> revProps, final long limit, final LogMessageCallback callback)
            throws RepositoryClientException
    {
        final StringBuilder command = new StringBuilder("svn log");
        if (discoverPath)
        {
            command.append(" -v");
        }
        if (limit != 0)
        {
            command.append(" --limit ").append(limit);
        }
        // Only the first range appears in the description, and ranges must not be empty, because
        // get(0) would throw before anything is submitted. For example, discoverPath with a limit
        // of 100 gives "svn log -v --limit 100 -r <from>:<to> <path>@<peg>".
        command.append(" -r ").append(ranges.get(0).getFromRevision())
                .append(':').append(ranges.get(0).getToRevision())
                .append(' ').append(path).append('@').append(pegRevision);
        execute("log", command.toString(), new Callable<Void>()
        {
            public Void call() throws Exception
            {
                final DecoupledLogMessageCallback dc = new DecoupledLogMessageCallback(callback);
                try
                {
                    client.logMessages(path, pegRevision, ranges, stopOnCopy, discoverPath, includeMergedRevisions,
                            revProps, limit, dc);
                }
                finally
                {
                    dc.decouple();
                }
                return null;
            }
        });
    }

    private <V> V execute(String opName, String description,
                          Callable<V> callable) throws RepositoryClientException
    {
        // The throttle is applied on the calling thread, so any wait happens there before a pool
        // thread is used.
        throttle.apply();
        return executeNoThrottle(opName, description, callable);
    }

    private <V> V executeNoThrottle(String opName, String description, Callable<V> callable)
            throws RepositoryClientException
    {
        V result = null;
        // The description is prefixed with the caller's thread name in parentheses, so stats and
        // logs show which thread requested the command.
        final SvnTask<V> task = new SvnTask<V>(repoDescriptor, "(" + Thread.currentThread().getName() + ") " + description, client, callable);
        startOperation(description);
        long startTime = System.currentTimeMillis();
        try
        {
            // The task is published under the same lock that cancel() uses for its
            // compare-and-clear, so cancel always sees the task that is currently running.
            synchronized (this)
            {
                currentTask = task;
            }
            executor.execute(task);
            // The caller blocks here for at most timeout milliseconds while the pool thread runs
            // the callable.
            result = task.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // The caller's thread was interrupted, so the native task is cancelled as well before
            // the error is reported.
            task.cancel(true);
            throw new RepositoryClientException("Operation cancelled", e);
        }
        catch (ExecutionException e)
        {
            // One level of RuntimeWrappedException is unwrapped. RepositoryClientException and
            // StopRequestedException are rethrown as they are, a BreakException falls through to
            // return null, and any other cause is wrapped in a new RepositoryClientException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeWrappedException)
            {
                cause = cause.getCause();
            }
            if (cause instanceof RepositoryClientException)
            {
                throw (RepositoryClientException) cause;
            }
            if (cause instanceof StopRequestedException)
            {
                throw (StopRequestedException) cause;
            }
            if (!(cause instanceof BreakException))
            {
                throw new RepositoryClientException(cause);
            }
        }
        catch (RejectedExecutionException e)
        {
            throw new RepositoryClientException(e);
        }
        catch (TimeoutException e)
        {
            // The task is cancelled and the client is replaced, so the next operation does not use
            // the one that was left mid-call. Unless failOnTimeout is set, the method then returns
            // null.
            task.cancel(true);
            // Refresh the client to make sure it's not in quantum superposition
            client = clientFactory.createSvnClient();
            if (failOnTimeout)
            {
                throw new RepositoryClientException(e);
            }
        }
        finally
        {
            // Runs on every path, including exceptions, so each attempt is counted in stats with
            // its elapsed time and the hook always pairs with startOperation.
            currentTask = null;
            finishOperation();
            long duration = System.currentTimeMillis() - startTime;
            stats.addOperation(opName, description, duration);

        }
        // The result is null after a BreakException or a timeout that was allowed to pass, so
        // methods that return values can return null.
        return result;
    }

    public void diff(final String target, final Revision pegRevision, final Revision startRevision, final Revision endRevision,
                     final String relativeToDir, final String outFileName, final Depth depth, final Collection<String> changelists,
                     final boolean ignoreAncestry, final boolean noDiffDeleted, final boolean force, final boolean copiesAsAdds)
            throws RepositoryClientException
    {
        String descr = "svn diff -r " + startRevision + ":" + endRevision + " " + target + "@" + pegRevision;
        execute("diff", descr, new Callable<Void>()
        {
            public Void call() throws Exception
            {
                // The diff is written to outFileName and no callback is involved, so there is
                // nothing to decouple here.
                client.diff(target, pegRevision, startRevision, endRevision, relativeToDir, outFileName, depth, changelists, ignoreAncestry,
                        noDiffDeleted, force, copiesAsAdds);
                return null;
            }
        });
    }

    public void diffSummarize(final String target, final Revision pegRevision, final Revision startRevision,
            final Revision endRevision, final Depth depth, final Collection<String> changelists, final boolean ignoreAncestry, final DiffSummaryCallback callback)
            throws RepositoryClientException
    {
        // Recorded under the operation name "diff summarize", kept apart from "diff" in the stats.
        String descr = "svn diff --summarize -r " + startRevision + ":" + endRevision + " " + target + "@" + pegRevision;
        execute("diff summarize", descr, new Callable<Void>()
        {
            public Void call() throws Exception
            {
                final DecoupledDiffSummaryCallback dc = new DecoupledDiffSummaryCallback(callback);
                try
                {
                    client.diffSummarize(target, pegRevision, startRevision, endRevision, depth, changelists, ignoreAncestry, dc);
                }
                finally
                {
                    dc.decouple();
                }

                return null;
            }
        });
    }

    @SuppressWarnings({"WeakerAccess","BooleanParameter"})
    public void list(final String url, final Revision revision, final Revision pegRevision, final Depth depth, final int direntFields,
                     final boolean fetchLocks, final ListCallback callback)
            throws RepositoryClientException
    {
        final StringBuilder command = new StringBuilder("svn ls");
        if (depth == Depth.infinity)
        {
            command.append(" -R");
        }
        command.append(" -r ").append(revision).append(' ').append(url).append('@').append(pegRevision);
        execute("ls", command.toString(), new Callable<Void>()
        {
            public Void call() throws Exception
            {
                final DecoupledListCallback dc = new DecoupledListCallback(callback);
                try
                {
                    client.list(url, revision, pegRevision, depth, direntFields, fetchLocks, dc);
                }
                finally
                {
                    dc.decouple();
                }
                return null;
            }
        });
    }

    public byte[] propertyGet(final String path, final String propertyName, final Revision rev,
                              final Revision pegRevision)
            throws RepositoryClientException
    {
        // Can return null when the call ends with a BreakException or a timeout that was allowed
        // to pass.
        return execute("propget", "svn propget " + propertyName + " -r " + rev + " " + path + "@" + pegRevision, new Callable<byte[]>()
        {
            public byte[] call() throws Exception
            {
                return client.propertyGet(path, propertyName, rev, pegRevision);
            }
        });
    }

    public void blame(final String pathURL, final Revision pegRevision, final Revision start, final Revision end,
                      final boolean ignoreMimeType, final boolean includeMergedRevisions, final BlameCallback callback)
            throws RepositoryClientException
    {
        String descr = "svn blame -r " + start + ":" + end + " " + pathURL + "@" + pegRevision;
        execute("blame", descr, new Callable<Void>()
        {
            public Void call() throws Exception
            {
                final DecoupledBlameCallback dc = new DecoupledBlameCallback(callback);
                try
                {
                    client.blame(pathURL, pegRevision, start, end, ignoreMimeType, includeMergedRevisions, dc);
                }
                finally
                {
                    dc.decouple();
                }
                return null;
            }
        });
    }

    public void doExport(final String pathURL, final String destPath, final Revision rev, final Revision pegRevision, final boolean force, final boolean ignoreExternals, final Depth depth,
                         final String nativeEOL)
            throws RepositoryClientException
    {
        // Recorded under the operation name "cat", the same name streamFileContent uses, so both
        // are grouped together in the stats.
        execute("cat", "svn cat -r " + rev + " " + pathURL + "@" + pegRevision, new Callable<Void>()
        {
            public Void call() throws Exception
            {
                client.doExport(pathURL, destPath, rev, pegRevision, force, ignoreExternals, depth, nativeEOL);
                return null;
            }
        });
    }

    public void properties(final String path, final Revision revision, final Revision pegRevision, final Depth depth,
                           final Collection<String> changelists, final ProplistCallback callback) throws RepositoryClientException
    {
        final StringBuilder command = new StringBuilder("svn proplist");
        if (depth == Depth.infinity)
        {
            command.append(" -R");
        }
        command.append(" -r ").append(revision).append(' ').append(path).append('@').append(pegRevision);
        execute("proplist", command.toString(), new Callable<Void>()
        {
            public Void call() throws Exception
            {
                final DecoupledProplistCallback dc = new DecoupledProplistCallback(callback);
                try
                {
                    client.properties(path, revision, pegRevision, depth, changelists, dc);
                }
                finally
                {
                    dc.decouple();
                }
                return null;
            }
        });
    }

    public void streamFileContent(final String pathURL, final Revision revision, final Revision pegRevision,
                                  final OutputStream stream)
            throws RepositoryClientException
    {
        execute("cat", "svn cat -r " + revision + " " + pathURL + "@" + revision, new Callable<Void>()
        {
            public Void call() throws Exception
            {
                client.streamFileContent(pathURL, revision, pegRevision, stream);
                return null;
            }
        });
    }

    @SuppressWarnings({"WeakerAccess"})
    public Map<String, byte[]> revProperties(final String url, final Revision rev) throws RepositoryClientException
    {
        // The revprop description has no peg revision, and the map can be null for the same
        // reasons as propertyGet.
        return execute("revprop proplist", "svn proplist --revprop -r " + rev + " " + url, new Callable<Map<String, byte[]>>()
        {
            public Map<String, byte[]> call() throws Exception
            {
                return client.revProperties(url, rev);
            }
        });
    }

    public long checkout(final String moduleName, final String destPath, final Revision rev,
                         final Revision pegRev, final Depth depth, final boolean ignoreExternals,
                         final boolean allowUnverObstructions) throws RepositoryClientException
    {
        final Long result = execute("co", "svn co -r " + rev + " " + moduleName + "@" + pegRev, new Callable<Long>()
        {
            public Long call() throws Exception
            {
                return client.checkout(moduleName, destPath, rev, pegRev, depth, ignoreExternals, allowUnverObstructions);
            }
        });
        // A null result from a BreakException or a timeout that was allowed to pass becomes
        // Revision.SVN_INVALID_REVNUM; otherwise the Long is unboxed.
        return result == null ? Revision.SVN_INVALID_REVNUM : result;
    }

    public void cancel()
    {
        // The volatile field is read once into a local, so the null check, the log message and the
        // cancel all act on the same task.
        final SvnTask<?> task = currentTask;
        if (task != null)
        {
            Logs.APP_LOG.debug("Cancelling task on thread " + task.getExecutionThread());
            task.cancel(true);
            synchronized (this)
            {
                // The field is cleared only if it still holds the task cancelled here, so a task
                // started meanwhile by executeNoThrottle is not lost.
                if (currentTask == task)
                {
                    currentTask = null;
                }
            }
        }
    }

    public void dispose()
    {
        // Disposes only the client held now; a client replaced after a timeout is not reachable
        // from here.
        client.dispose();
    }

    /**
     * When set to true, a timeout throws RepositoryClientException instead of returning null.
     */
    public void setFailOnTimeout(boolean failOnTimeout)
    {
        this.failOnTimeout = failOnTimeout;
    }
}
