// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): logs the start
// and the end (with exit code or failure) of each process.
package com.atlassian.utils.process;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LoggingProcessMonitor implements ProcessMonitor
{
    private final Logger logger;
    private final Level level;
    private final StringObfuscator obfuscator;

    /**
     * @param obfuscator applied to command lines and messages before logging; may be null
     */
    public LoggingProcessMonitor(Logger logger, Level level, StringObfuscator obfuscator)
    {
        this.logger = logger;
        this.level = level;
        this.obfuscator = obfuscator;
    }

    public void onBeforeStart(ExternalProcess process)
    {
        if (logger.isEnabledFor(level))
        {
            logger.log(level, "Starting process: " + hide(process.getCommandLine()));
        }
    }

    public void onAfterFinished(ExternalProcess process)
    {
        if (logger.isEnabledFor(level))
        {
            ProcessHandler handler = process.getHandler();
            StringBuilder sb = new StringBuilder("Finished process: ").append(hide(process.getCommandLine()))
                    .append(" (exit code ").append(handler.getExitCode()).append(')');
            if (handler.isCanceled())
            {
                sb.append(", cancelled");
            }
            if (handler.getException() != null)
            {
                sb.append(", failed: ").append(hide(String.valueOf(handler.getException().getMessage())));
            }
            logger.log(level, sb.toString());
        }
    }

    private String hide(String s)
    {
        return obfuscator == null ? s : obfuscator.obfuscate(s);
    }
}
