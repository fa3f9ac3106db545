package com.evbevex.fisheye.util;

import java.util.concurrent.Callable;

/**
 * Runs a task with the name of what it works on (e.g. a repository) added to the current thread's
 * name, so logs and thread dumps show it; the old name is restored afterwards.
 */
public class NamedExecution
{
    private final String name;

    public NamedExecution(String name)
    {
        this.name = name;
    }

    public void run(Runnable task)
    {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(oldName + " [" + name + "]");
        try
        {
            task.run();
        }
        finally
        {
            thread.setName(oldName);
        }
    }

    public <T> T call(Callable<T> task) throws Exception
    {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(oldName + " [" + name + "]");
        try
        {
            return task.call();
        }
        finally
        {
            thread.setName(oldName);
        }
    }
}
