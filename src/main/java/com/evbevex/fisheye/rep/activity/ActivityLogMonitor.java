/*
 * Records each external process run as an entry in a RecentHistory. onBeforeStart creates an
 * ActivityLog named after the process command line and adds it to the history. onAfterFinished
 * looks that log up by the same process object, marks it finished or failed, and archives it. The
 * map between the two callbacks is keyed by object identity, so a process not seen by
 * onBeforeStart is ignored when it finishes.
 */
package com.evbevex.fisheye.rep.activity;

import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.OutputHandler;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.ProcessHandler;
import com.atlassian.utils.process.ProcessMonitor;
import com.atlassian.utils.process.StringObfuscator;
import com.atlassian.utils.process.StringOutputHandler;
import com.evbevex.fisheye.util.RecentHistory;
import com.evbevex.fisheye.util.StringUtil;

import java.util.IdentityHashMap;
import java.util.Map;

public class ActivityLogMonitor implements ProcessMonitor
{
    private RecentHistory history;
    private Map<ExternalProcess, ActivityLog> activities = new IdentityHashMap<ExternalProcess, ActivityLog>();
    private StringObfuscator obfuscator;

    public ActivityLogMonitor(RecentHistory history, StringObfuscator obfuscator)
    {
        this.history = history;
        this.obfuscator = obfuscator;
    }

    private String getActivityName(ExternalProcess process)
    {
        if (obfuscator != null)
        {
            return obfuscator.obfuscate(process.getCommandLine());
        }
        else
            return process.getCommandLine();
    }

    public void onBeforeStart(ExternalProcess process)
    {
        String name = getActivityName(process);
        ActivityLog activity = new ActivityLog(name);
        activities.put(process, activity);
        history.add(activity);
    }

    public void onAfterFinished(ExternalProcess process)
    {
        // Removing rather than getting the entry means the map no longer holds a process once it
        // has finished.
        ActivityLog activity = activities.remove(process);
        if (activity != null)
        {
            if (process.getHandler().succeeded())
            {
                activity.finished();
            }
            else
            {
                String message = getErrorMessage(process);
                activity.finishedWithError(message);
            }
            history.archive(activity);
        }
    }

    /**
     * Takes the first non-empty text from, in order: the pluggable handler's error, the output of
     * its StringOutputHandler error handler, the handler exception's message, and finally "Exit
     * code N" built from the handler's exit code.
     */
    private String getErrorMessage(ExternalProcess process)
    {
        String message = null;

        ProcessHandler handler = process.getHandler();
        if (handler instanceof PluggableProcessHandler)
        {
            PluggableProcessHandler phandler = (PluggableProcessHandler) handler;
            message = phandler.getError();
            if (message == null)
            {
                OutputHandler errHandler = phandler.getErrorHandler();
                if (errHandler instanceof StringOutputHandler)
                {
                    message = ((StringOutputHandler) errHandler).getOutput();
                }
            }
        }
        if (StringUtil.nullOrEmpty(message))
        {
            Exception e = handler.getException();
            if (e != null)
            {
                message = e.getMessage();
            }
        }
        if (StringUtil.nullOrEmpty(message))
        {
            message = "Exit code " + handler.getExitCode();
        }
        return message;
    }
}
