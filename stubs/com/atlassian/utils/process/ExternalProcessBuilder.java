// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): collects the
// command, working directory, environment, handler, monitors and timeouts of an ExternalProcess.
package com.atlassian.utils.process;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ExternalProcessBuilder
{
    private final List<String> command = new ArrayList<String>();
    private File workingDir;
    private final Map<String, String> environment = new LinkedHashMap<String, String>();
    private ProcessHandler handler;
    private final List<ProcessMonitor> monitors = new ArrayList<ProcessMonitor>();
    private long timeout;
    private long idleTimeout;

    public ExternalProcessBuilder command(List<String> command)
    {
        this.command.clear();
        this.command.addAll(command);
        return this;
    }

    /**
     * @param workingDir the directory to run in; null runs in the current directory
     */
    public ExternalProcessBuilder command(List<String> command, File workingDir)
    {
        command(command);
        this.workingDir = workingDir;
        return this;
    }

    /**
     * @param timeout see {@link #timeout(long)}
     */
    public ExternalProcessBuilder command(List<String> command, File workingDir, long timeout)
    {
        command(command, workingDir);
        return timeout(timeout);
    }

    public ExternalProcessBuilder handler(ProcessHandler handler)
    {
        this.handler = handler;
        return this;
    }

    /**
     * Uses a PluggableProcessHandler with the given stdout handler.
     */
    public ExternalProcessBuilder handlers(OutputHandler output)
    {
        return handlers(null, output, null);
    }

    public ExternalProcessBuilder handlers(OutputHandler output, OutputHandler error)
    {
        return handlers(null, output, error);
    }

    public ExternalProcessBuilder handlers(InputHandler input, OutputHandler output, OutputHandler error)
    {
        PluggableProcessHandler pluggable = new PluggableProcessHandler();
        pluggable.setInputHandler(input);
        pluggable.setOutputHandler(output);
        pluggable.setErrorHandler(error);
        return handler(pluggable);
    }

    /**
     * @param timeout milliseconds the process may run without its watchdog being reset (handlers
     *        reset it as output arrives); 0 for none
     */
    public ExternalProcessBuilder timeout(long timeout)
    {
        this.timeout = timeout;
        return this;
    }

    /**
     * @param idleTimeout milliseconds the process may run without writing anything to stdout or
     *        stderr; 0 for none
     */
    public ExternalProcessBuilder idleTimeout(long idleTimeout)
    {
        this.idleTimeout = idleTimeout;
        return this;
    }

    public ExternalProcessBuilder env(String name, String value)
    {
        environment.put(name, value);
        return this;
    }

    /**
     * Adds monitors, told in the order added; null entries are skipped.
     */
    public ExternalProcessBuilder addMonitor(ProcessMonitor... monitors)
    {
        if (monitors != null)
        {
            for (ProcessMonitor monitor : monitors)
            {
                if (monitor != null)
                {
                    this.monitors.add(monitor);
                }
            }
        }
        return this;
    }

    /**
     * Logs the start and the end of the process to the given logger.
     */
    public ExternalProcessBuilder log(Logger logger, Level level)
    {
        return addMonitor(new LoggingProcessMonitor(logger, level, null));
    }

    /**
     * This stand-in runs every command as given on every platform (no shell or Windows-specific
     * wrapping), which is what suppressing that behaviour asks for; the flag changes nothing.
     */
    public ExternalProcessBuilder suppressSpecialWindowsBehaviour(boolean suppress)
    {
        return this;
    }

    public ExternalProcess build()
    {
        if (command.isEmpty())
        {
            throw new IllegalStateException("No command given");
        }
        if (handler == null)
        {
            throw new IllegalStateException("No process handler given for " + command);
        }
        return new ExternalProcess(command, workingDir, environment, handler, monitors, timeout, idleTimeout);
    }
}
