// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): a process handler
// made of separate handlers for stdin, stdout and stderr. A stream without a handler is drained and
// its content dropped.
package com.atlassian.utils.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The process runner passes the watchdog to each stream handler that is set, then hands over the
 * streams, then calls complete, which records the exit code and the failure. A non-zero exit code
 * with no failure and no cancel becomes the exception. succeeded is true only after complete, with
 * no cancel, no exception and exit code 0. Until complete runs, the exit code reads -1.
 */
public class PluggableProcessHandler implements ProcessHandler
{
    private InputHandler inputHandler;
    private OutputHandler outputHandler;
    private OutputHandler errorHandler;

    private volatile boolean canceled;
    private volatile boolean complete;
    private volatile int exitCode = -1;
    private volatile ProcessException exception;

    public void setInputHandler(InputHandler inputHandler)
    {
        this.inputHandler = inputHandler;
    }

    public InputHandler getInputHandler()
    {
        return inputHandler;
    }

    public void setOutputHandler(OutputHandler outputHandler)
    {
        this.outputHandler = outputHandler;
    }

    public OutputHandler getOutputHandler()
    {
        return outputHandler;
    }

    public void setErrorHandler(OutputHandler errorHandler)
    {
        this.errorHandler = errorHandler;
    }

    public OutputHandler getErrorHandler()
    {
        return errorHandler;
    }

    public void processOutput(InputStream output) throws ProcessException
    {
        process(outputHandler, output);
    }

    public void processError(InputStream error) throws ProcessException
    {
        process(errorHandler, error);
    }

    private static void process(OutputHandler handler, InputStream stream) throws ProcessException
    {
        if (handler != null)
        {
            handler.process(stream);
        }
        else
        {
            drain(stream);
        }
    }

    private static void drain(InputStream stream) throws ProcessException
    {
        byte[] buffer = new byte[8192];
        try
        {
            while (stream.read(buffer) != -1)
            {
                // dropped
            }
        }
        catch (IOException e)
        {
            throw new ProcessException(e);
        }
    }

    public boolean hasInput()
    {
        return inputHandler != null;
    }

    public void provideInput(OutputStream input) throws ProcessException
    {
        if (inputHandler != null)
        {
            inputHandler.process(input);
        }
    }

    public void setWatchdog(Watchdog watchdog)
    {
        if (inputHandler != null)
        {
            inputHandler.setWatchdog(watchdog);
        }
        if (outputHandler != null)
        {
            outputHandler.setWatchdog(watchdog);
        }
        if (errorHandler != null)
        {
            errorHandler.setWatchdog(watchdog);
        }
    }

    /**
     * Completes the stream handlers; the first failure of the run (the given one, else one from a
     * handler's complete) becomes this handler's exception.
     */
    public void complete(int exitCode, ProcessException exception)
    {
        this.exitCode = exitCode;
        this.exception = exception;
        if (exception == null && exitCode != 0 && !canceled)
        {
            this.exception = new ProcessException("Non-zero exit code: " + exitCode, exitCode);
        }
        try
        {
            if (inputHandler != null)
            {
                inputHandler.complete();
            }
            if (outputHandler != null)
            {
                outputHandler.complete();
            }
            if (errorHandler != null)
            {
                errorHandler.complete();
            }
        }
        catch (ProcessException e)
        {
            if (this.exception == null)
            {
                this.exception = e;
            }
        }
        complete = true;
    }

    public void cancel()
    {
        canceled = true;
    }

    public boolean isCanceled()
    {
        return canceled;
    }

    public boolean succeeded()
    {
        return complete && !canceled && exception == null && exitCode == 0;
    }

    public ProcessException getException()
    {
        return exception;
    }

    public int getExitCode()
    {
        return exitCode;
    }

    /**
     * @return the text written to stderr when the error handler collects it as a string, else null
     */
    public String getError()
    {
        if (errorHandler instanceof StringOutputHandler)
        {
            return ((StringOutputHandler) errorHandler).getOutput();
        }
        return null;
    }
}
