// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): handles the
// streams of one run of an ExternalProcess and holds its outcome.
package com.atlassian.utils.process;

import java.io.InputStream;
import java.io.OutputStream;

public interface ProcessHandler
{
    /**
     * Reads the process's standard output until its end. Runs on the thread that called
     * ExternalProcess.execute().
     */
    void processOutput(InputStream output) throws ProcessException;

    /**
     * Reads the process's standard error until its end. Runs on a thread of its own.
     */
    void processError(InputStream error) throws ProcessException;

    /**
     * @return whether provideInput has something to write; without input the process's stdin is
     *         closed at once
     */
    boolean hasInput();

    /**
     * Writes the process's standard input. Runs on a thread of its own; the stream is closed
     * afterwards.
     */
    void provideInput(OutputStream input) throws ProcessException;

    void setWatchdog(Watchdog watchdog);

    /**
     * Called once the process has ended and its streams are drained.
     *
     * @param exitCode the process's exit code, -1 when it did not start
     * @param exception the first failure of the run, or null
     */
    void complete(int exitCode, ProcessException exception);

    /**
     * Marks the run as cancelled.
     */
    void cancel();

    boolean isCanceled();

    /**
     * @return true when the process ran to the end with exit code 0, without any failure and
     *         without being cancelled
     */
    boolean succeeded();

    ProcessException getException();

    int getExitCode();
}
