/*
 * Process handler for an external git command that keeps only the last few lines of standard
 * output and of error output, each in its own buffer. Every line from either stream also becomes
 * the current message on the given RepositoryStatus, so the status shows the latest progress or
 * error line. After the process has run, callers read the kept lines back through getStdOut,
 * getError or logErrors.
 */
package com.atlassian.fisheye.dvcs.handler;

import com.atlassian.utils.process.LineOutputHandler;
import com.atlassian.utils.process.OutputHandler;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class StatusProcessHandler extends PluggableProcessHandler {

    private List<String> errorBuffer = new ArrayList<String>();
    private List<String> stdOutBuffer = new ArrayList<String>();
    /**
     * Both buffers are capped at this size: when a sixth line arrives the list holds 6 entries, so
     * the oldest one at index 0 is dropped and the last 5 remain.
     */
    private static final int MAX_BUFSIZE = 5;

    private final String repositoryName;

    public StatusProcessHandler(final String repositoryName, final Charset encoding, final RepositoryStatus status) {
        this.repositoryName = repositoryName;
        OutputHandler handler = new LineOutputHandler(encoding) {
            @Override
            protected void processLine(int lineNum, String line) {
                stdOutBuffer.add(line);
                if (stdOutBuffer.size() > MAX_BUFSIZE) {
                    stdOutBuffer.remove(0);
                }
                // The status message is overwritten on every line, so it holds whichever line,
                // from stdout or stderr, came last.
                status.setMessage(line);
            }
        };

        setOutputHandler(handler);

        OutputHandler errorHandler = new LineOutputHandler(encoding) {
            @Override
            protected void processLine(int i, String line) {
                errorBuffer.add(line);
                if (errorBuffer.size() > MAX_BUFSIZE) {
                    errorBuffer.remove(0);
                }
                status.setMessage(line);
            }
        };
        setErrorHandler(errorHandler);
    }

    /**
     * Only the retained tail of the error output is logged, at most MAX_BUFSIZE lines, each
     * prefixed with the repository name.
     */
    public void logErrors() {
        for(String error:errorBuffer) {
            Logs.APP_LOG.error("[" + repositoryName + "] git Error Output: " + error);
        }
    }

    public String getError() {
        // Returns the list's toString form, for example "[first, second]", not newline-joined
        // text.
        return errorBuffer.toString();
    }

    public String getStdOut() {
        // Joins the kept stdout lines with "\n" and no trailing newline; the separator starts
        // empty so the first line has no prefix.
        StringBuilder result = new StringBuilder();
        String sep = "";
        for(String str:stdOutBuffer) {
            result.append(sep).append(str);
            sep = "\n";
        }
        return result.toString();
    }
}
