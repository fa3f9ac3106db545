/*
 * Static helpers that take every live thread from the platform ThreadMXBean and write them as text
 * to the log directory. dumpThreadsToLogDir gets the infos through getThreadInfos and passes each
 * one to write. write prints a header line, then the stack with the monitors locked at each frame,
 * then the locked synchronizers.
 */
package com.evbevex.fisheye.support;

import com.evbevex.fisheye.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Thread dumps of the running program, for support.
 */
public final class ThreadDumpHelper
{
    private ThreadDumpHelper()
    {
    }

    /**
     * @return whether the JVM can report the threads' stacks and locks
     */
    public static boolean canDumpThreads()
    {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Checks only that the bean exists. It does not check monitor or synchronizer support,
        // which getThreadInfos asks the bean about separately.
        return bean != null;
    }

    /**
     * @return every live thread with its stack, monitors and synchronizers
     */
    public static ThreadInfo[] getThreadInfos()
    {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Asking dumpAllThreads for detail the JVM does not support throws
        // UnsupportedOperationException. Each flag therefore follows the bean's own support check,
        // and an unsupported detail is simply left out of the dump.
        return bean.dumpAllThreads(bean.isObjectMonitorUsageSupported(), bean.isSynchronizerUsageSupported());
    }

    /**
     * Writes a thread dump to a new file "threaddump_&lt;timestamp&gt;.txt" in the log directory.
     *
     * @return the file written
     */
    public static File dumpThreadsToLogDir() throws IOException
    {
        File dir = AppConfig.getLogDir();
        // The directory is created when missing; it is an error only when mkdirs fails and the
        // directory still does not exist.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new IOException("Could not create log directory " + dir.getAbsolutePath());
        }
        // Milliseconds in the stamp keep dumps taken within the same second in separate files.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        File file = new File(dir, "threaddump_" + stamp + ".txt");
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try
        {
            out.println("Thread dump at " + new Date());
            for (ThreadInfo info : getThreadInfos())
            {
                write(out, info);
            }
        }
        finally
        {
            out.close();
        }
        // PrintWriter swallows IOExceptions, so a failed write shows only through checkError.
        // Reading it after close also catches errors from the final flush.
        if (out.checkError())
        {
            throw new IOException("Error writing thread dump to " + file.getAbsolutePath());
        }
        return file;
    }

    private static void write(PrintWriter out, ThreadInfo info)
    {
        out.println();
        out.print("\"" + info.getThreadName() + "\" id=" + info.getThreadId() + " " + info.getThreadState());
        if (info.getLockName() != null)
        {
            out.print(" on " + info.getLockName());
        }
        if (info.getLockOwnerName() != null)
        {
            out.print(" owned by \"" + info.getLockOwnerName() + "\" id=" + info.getLockOwnerId());
        }
        out.println();
        StackTraceElement[] stack = info.getStackTrace();
        MonitorInfo[] monitors = info.getLockedMonitors();
        // getLockedStackDepth is the index of the frame that took the monitor, so each lock line
        // goes directly under that frame. For example, depth 2 prints after the third "at" line.
        for (int i = 0; i < stack.length; i++)
        {
            out.println("\tat " + stack[i]);
            for (MonitorInfo mi : monitors)
            {
                if (mi.getLockedStackDepth() == i)
                {
                    out.println("\t- locked " + mi);
                }
            }
        }
        // Synchronizers carry no frame depth, so they are listed once after the stack. The array
        // is empty when synchronizer usage was not requested, and then the header is skipped.
        LockInfo[] locks = info.getLockedSynchronizers();
        if (locks.length > 0)
        {
            out.println("\tLocked synchronizers:");
            for (LockInfo li : locks)
            {
                out.println("\t- " + li);
            }
        }
    }
}
