/*
 * Wraps a JavaHL Subversion client so that each remote command first passes the throttle and then
 * runs under a watchdog on one shared timer. Every watched command calls start, which applies the
 * throttle and schedules a task that cancels the client once the timeout expires. It then calls
 * finish in a finally block, which marks the execution done, cancels the pending task and resets
 * the password supplier's count. If the timeout fires, the client is asked to cancel, and the
 * calling thread is interrupted every minute until finish runs. Some working-copy lookups skip the
 * watchdog and, when the first call fails, retry once with decomposed umlauts.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.util.Throttle;

import java.io.File;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.tigris.subversion.javahl.BlameCallback;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info;
import org.tigris.subversion.javahl.InfoCallback;
import org.tigris.subversion.javahl.LogMessageCallback;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClientInterface;

/**
 * A wrapper over SVNClient that applies a throttle to each executed command.
 * <p/>
 * Also ensures that a command can not be executed against the server for more than the specified amount of time.
 */
public class SvnThrottledClient {
    private Throttle throttle;
    private SVNClientInterface client;

    /**
     * Static, so a single timer thread serves every instance, and tasks from all repositories
     * queue on it.
     */
    private static final Timer timeoutTimer = new Timer("SvnTimeout");

    /**
     * Milliseconds before a command is cancelled, as passed to Timer.schedule; never 0 after
     * construction.
     */
    private long timeout;

    private String repoDescriptor;

    /**
     * Revision properties requested by logMessages, so that each log entry carries only the
     * author, the message and the date.
     */
    private static final String[] STD_REVPROPS = new String[]{"svn:author", "svn:log", "svn:date"};
    private SvnPasswordSupplier auth;

    /**
     * Per-command state shared between the calling thread and the timer thread. finished is
     * volatile because doInterrupt reads it outside any lock. It is also written under the
     * execution's own lock, so it cannot change while an interrupt is being rescheduled.
     */
    protected static class SvnExecution {
        private TimerTask timeoutTask;
        private Thread executingThread;
        private volatile boolean finished;

        private SvnExecution() {
            this.executingThread = Thread.currentThread();
        }
    }

    public SvnThrottledClient(String repoDescriptor, Throttle throttle, SvnPasswordSupplier auth, SVNClientInterface rawClient, long timeout) {
        this.throttle = throttle;
        this.client = rawClient;
        this.auth = auth;
        this.repoDescriptor = repoDescriptor;
        // A timeout of 0 is replaced by one hour: 1000 * 60 * 60 = 3,600,000 ms.
        if (timeout == 0) {
            this.timeout = 1000 * 60 * 60;
        } else {
            this.timeout = timeout;
        }
    }

    protected SvnExecution start(final String operationDescription) {
        //
        // Apply the tick timing to ensure we don't overwhelm the SVN server
        throttle.apply();
        //
        // Then return some code that will cancel the operation if it takes too long
        final SvnExecution svnExecution = new SvnExecution();

        synchronized (this) {
            Logs.APP_LOG.debug("Executing " + operationDescription);
            svnExecution.timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    // Failures to cancel are quietly ignored
                    try {
                        Logs.APP_LOG.warn("Cancelling SVN Operation (" + operationDescription + ") on repository " + repoDescriptor + " due to timeout");
                        // If cancelOperation throws, the interrupt follow-up in doCancel is never
                        // scheduled, because the exception skips it and is then swallowed here.
                        doCancel(svnExecution);
                    } catch (ClientException e) {
                    }
                }
            };
            // A one-shot task; if finish runs first, the task is cancelled and never fires.
            timeoutTimer.schedule(svnExecution.timeoutTask, timeout);
        }
        return svnExecution;
    }

    /**
     * First escalation step: ask the client to stop, then arm an interrupt in case the command
     * does not return.
     */
    private void doCancel(SvnExecution execution) throws ClientException {
        client.cancelOperation();
        scheduleInterrupt(execution);
    }

    private void scheduleInterrupt(final SvnExecution originalExecution) {
        // Locking on the execution pairs with finish. Either finish has already set finished and
        // nothing is scheduled, or the new task is stored in timeoutTask before finish can cancel
        // it.
        synchronized (originalExecution) {
            if (originalExecution.finished) return;
            originalExecution.timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    doInterrupt(originalExecution);
                }
            };
            // 60,000 ms, so the thread is interrupted one minute after the cancel request.
            timeoutTimer.schedule(originalExecution.timeoutTask, 1000 * 60);
        }
    }

    private void doInterrupt(SvnExecution originalExecution) {
        Thread executingThread = originalExecution.executingThread;
        // Re-arms itself after each interrupt, so a thread that keeps running is interrupted again
        // every minute until finish marks the execution finished.
        if (executingThread != null && !originalExecution.finished) {
            Logs.APP_LOG.info("Interrupting SVN Operation thread on repository '" + repoDescriptor + "' due to non-response: " + executingThread.getName() + ":" + executingThread.getId());
            executingThread.interrupt();
            scheduleInterrupt(originalExecution);
        }
    }

    /**
     * Must follow every start in a finally block; without it the timeout task would later cancel
     * the client and interrupt the calling thread while that thread does other work. A null
     * execution, as properties passes for local paths, only resets the password supplier's count.
     */
    protected void finish(SvnExecution execution) {
        if (execution != null) {
            synchronized (execution) {
                execution.finished = true;
                execution.timeoutTask.cancel();
            }
        }
        if (auth != null) auth.resetCount();
    }

    // -----------------------------------------------------------------------------------------------------

    public void info2(String repoPath, Revision revision, Revision pegRevision, int depth, InfoCallback callback) throws RepositoryClientException {
        // The error is collected so that both catch branches share a single throw after finish has
        // run.
        RepositoryClientException ex = null;
        SvnExecution execution = start("info -r " + revision + " " + repoPath + "@" + pegRevision);
        try {
            client.info2(repoPath, revision, pegRevision,
                    depth, null, callback);
        } catch (ClientException e) {
            ex = new RepositoryClientException(e);
        } catch (SvnException e) {
            // When the callback's failure arrives as an SvnException wrapping a
            // RepositoryClientException, that inner exception is rethrown unchanged instead of
            // being wrapped a second time.
            if (e.getCause() instanceof RepositoryClientException) {
                ex = (RepositoryClientException) e.getCause();
            } else {
                ex = new RepositoryClientException(e);
            }
        } finally {
            finish(execution);
        }
        if (ex != null) {
            throw ex;
        }
    }

    public void logMessages(String path, Revision startRevision, Revision endRevision, boolean stopOnCopy, boolean discoverPath, long limit, LogMessageCallback callback) throws RepositoryClientException {
        // The end revision doubles as the peg, so the path is resolved as it exists at the end of
        // the range.
        Revision pegRevision = endRevision;
        SvnExecution execution = start("log -v -r " + startRevision + ":" + endRevision + " " + path + "@" + pegRevision);
        try {
            // The false flag excludes merged revisions, STD_REVPROPS limits the revision
            // properties fetched, and limit caps the number of entries.
            client.logMessages(path, pegRevision, startRevision, endRevision, stopOnCopy, discoverPath, false, STD_REVPROPS, limit, callback);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    public void diff(String target, Revision pegRevision, Revision startRevision, Revision endRevision, String outFileName, boolean recurse, boolean ignoreAncestry, boolean noDiffDeleted, boolean force) throws RepositoryClientException {
        SvnExecution execution = start("diff -r " + startRevision + ":" + endRevision + " " + target + "@" + pegRevision);
        try {
            client.diff(target, pegRevision, startRevision, endRevision, outFileName, recurse, ignoreAncestry, noDiffDeleted, force);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    public DirEntry[] list(String url, Revision revision, Revision pegRevision, boolean recurse) throws RepositoryClientException {
        SvnExecution execution = start("ls -r " + revision + " " + url + "@" + pegRevision);
        try {
            return client.list(url, revision, pegRevision, recurse);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    public PropertyData propertyGet(final String path, final String propertyName, Revision rev, Revision pegRevision) throws RepositoryClientException {
        SvnExecution execution = start("propget " + propertyName + " -r " + rev + " " + path + "@" + pegRevision);
        try {
            return client.propertyGet(path, propertyName, rev, pegRevision);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    /**
     * Looks up the working copy at WORKING revision, outside the throttle and the watchdog. If the
     * first call fails, the path is retried with decomposed umlauts; if that fails as well, the
     * first exception is the one wrapped.
     */
    public PropertyData propertyGet(final String path, final String propertyName) throws RepositoryClientException {
        try {
            return client.propertyGet(path, propertyName, Revision.WORKING, Revision.WORKING);
        } catch (ClientException e) {
            String newPath = denormalizeUnicode(path);
            try {
                return client.propertyGet(newPath, propertyName, Revision.WORKING, Revision.WORKING);
            } catch (ClientException e1) {
                throw new RepositoryClientException(e);

            }
        }
    }

    public byte[] fileContent(String pathURL, Revision rev, Revision pegRevision) throws RepositoryClientException {
        SvnExecution execution = start("cat -r " + rev + " " + pathURL + "@" + pegRevision);
        try {
            return client.fileContent(pathURL, rev, pegRevision);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    public void blame(String pathURL, Revision pegRevision, Revision start, Revision end, BlameCallback callback) throws RepositoryClientException {
        SvnExecution execution = start("blame -r " + start + ":" + end + " " + pathURL + "@" + pegRevision);
        try {
            client.blame(pathURL, pegRevision, start, end, callback);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    public void doExport(String pathURL, String destPath, Revision rev, Revision pegRevision, boolean force, boolean ignoreExternals, boolean recurse, final String nativeEOL) throws RepositoryClientException {
        SvnExecution execution = start("cat -r " + rev + " " + pathURL + "@" + pegRevision);
        try {
            client.doExport(pathURL, destPath, rev, pegRevision, force, ignoreExternals, recurse, nativeEOL);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    public PropertyData[] properties(String path, Revision revision, Revision pegRevision) throws RepositoryClientException {
        // A path that exists on the local disk is treated as a working copy. It gets no throttle
        // or watchdog, and execution stays null, which finish accepts.
        File file = new File(path);
        final SvnExecution execution;
        boolean local = file.exists();
        if (!local) {
            execution = start("proplist -r " + revision + " " + path);
        } else {
            execution = null;
        }
        try {
            return client.properties(path, revision, pegRevision);
        } catch (ClientException e) {
            if (local) { // if there is a file, the issue is unicode - try decomposed
                String newPath = denormalizeUnicode(path);
                try {
                    return client.properties(newPath, revision, pegRevision);
                } catch (ClientException e1) {
                    // nothing
                }
            } else {
                throw new RepositoryClientException("Failed to get properties for " + path + ":" + revision, e);

            }
        } finally {
            finish(execution);
        }
        // Reached only when a local path failed both as given and with decomposed umlauts; remote
        // failures throw above instead.
        return null;
    }

    /**
     * Converts a filename from svn to a form that can be used to access the disk version.
     * <p/>
     * SVN returns umlaut letters as a single composed character. This replaces each of them with the decomposed
     * form, the base letter followed by a combining diaeresis, which may be the form found in the working copy.
     *
     * @param path the path as returned by svn
     * @return the path with decomposed umlauts
     */
    private String denormalizeUnicode(String path) {
        // For example, a path containing Ü gets U followed by U+0308, one character longer than
        // before; other accented letters such as é pass through unchanged.
        String newPath = path;
        newPath = newPath.replace("\u00e4", "a\u0308");//ä
        newPath = newPath.replace("\u00c4", "A\u0308");//Ä

        newPath = newPath.replace("\u00f6", "o\u0308");//ö
        newPath = newPath.replace("\u00d6", "O\u0308");//Ö

        newPath = newPath.replace("\u00fc", "u\u0308");//ü
        newPath = newPath.replace("\u00dc", "U\u0308");//Ü
        return newPath;
    }

    public void streamFileContent(String pathURL, Revision rev, OutputStream stream) throws RepositoryClientException {
        SvnExecution execution = start("cat -r " + rev + " " + pathURL + "@" + rev);
        try {
            // 8192 is the buffer size handed to JavaHL, and rev serves as both the operative and
            // the peg revision.
            client.streamFileContent(pathURL, rev, rev, 8192, stream);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    public PropertyData[] revProperties(String url, Revision rev) throws RepositoryClientException {
        SvnExecution execution = start("proplist --revprop -r " + rev + " " + url);
        try {
            return client.revProperties(url, rev);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    public long checkout(String moduleName, String destPath, Revision rev, Revision pegRev, boolean recurse, boolean ignoreExternals) throws RepositoryClientException {
        SvnExecution execution = start("co -r " + rev + " " + moduleName + "@" + pegRev);
        try {
            return client.checkout(moduleName, destPath, rev, pegRev, recurse, ignoreExternals);
        } catch (ClientException e) {
            throw new RepositoryClientException(e);
        } finally {
            finish(execution);
        }
    }

    /**
     * No throttle or watchdog here. A null result triggers the retry just as an exception does. If
     * the retry throws, the first call's exception is used as the cause when there is one,
     * otherwise the retry's own. A retry that returns null without throwing makes this method
     * return null.
     */
    public Info info(String localWorkingPath) throws RepositoryClientException {
        ClientException exception = null;
        Info info = null;
        try {
            info = client.info(localWorkingPath);
        } catch (ClientException e) {
            exception = e;
        }
        if (info == null) {
            String newPath = denormalizeUnicode(localWorkingPath);
            try {
                info = client.info(newPath);
            } catch (ClientException e) {
                if (exception == null) exception = e;
                throw new RepositoryClientException("Failed to get info for paths '" + localWorkingPath + "' and '" + newPath + "'", exception);
            }

        }
        return info;
    }

    /**
     * Follows the same retry-with-decomposed-umlauts pattern as the two-argument propertyGet,
     * without throttle or watchdog; the first exception is the one wrapped.
     */
    public PropertyData[] properties(String path) throws RepositoryClientException {
        try {
            return client.properties(path);
        } catch (ClientException e) {
            //Try to execute properties with denormalized path
            String newPath = denormalizeUnicode(path);
            try {
                return client.properties(newPath);
            } catch (ClientException e1) {
                throw new RepositoryClientException(e);

            }
        }
    }

    /**
     * Stops whatever the client is running but leaves any scheduled timeout task in place, so
     * finish is still needed to disarm it.
     */
    public void cancel() {
        try {
            client.cancelOperation();
        } catch (ClientException e) {
            Logs.APP_LOG.warn("Error cancelling svn operation");
        }
    }
}
