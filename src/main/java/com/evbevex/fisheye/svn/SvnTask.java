package com.evbevex.fisheye.svn;

import org.apache.subversion.javahl.ISVNClient;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * One call to the Subversion client library, run on a pool thread so that the caller can stop
 * waiting for it. While it runs, the thread's name tells the repository and the call, so a
 * stuck call can be found in a thread dump.
 */
public class SvnTask<V> extends FutureTask<V> {

    private final String repoDescriptor;
    private final String description;
    private volatile Thread executionThread;

    /**
     * The client is the one the callable works with; it is named here for the caller's reading
     * only.
     */
    public SvnTask(String repoDescriptor, String description, ISVNClient client, Callable<V> callable) {
        super(callable);
        this.repoDescriptor = repoDescriptor;
        this.description = description;
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        executionThread = thread;
        thread.setName("svn " + repoDescriptor + ": " + description);
        try {
            super.run();
        } finally {
            thread.setName(oldName);
            executionThread = null;
        }
    }

    /**
     * The thread running the call, null when it is not running.
     */
    public Thread getExecutionThread() {
        return executionThread;
    }

    @Override
    public String toString() {
        return repoDescriptor + ": " + description;
    }
}
