// Stand-in for the vendor's process-utilities library (com.atlassian.utils.process): a process handler
// that collects stdout and stderr as strings.
package com.atlassian.utils.process;

public class StringProcessHandler extends PluggableProcessHandler
{
    private final StringOutputHandler output;
    private final StringOutputHandler error;

    /**
     * Decodes both streams in the platform's default encoding.
     */
    public StringProcessHandler()
    {
        this(null);
    }

    public StringProcessHandler(String encoding)
    {
        output = new StringOutputHandler(encoding);
        error = new StringOutputHandler(encoding);
        setOutputHandler(output);
        setErrorHandler(error);
    }

    public String getOutput()
    {
        return output.getOutput();
    }

    public String getError()
    {
        return error.getOutput();
    }
}
