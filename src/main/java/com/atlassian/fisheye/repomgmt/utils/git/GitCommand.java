/*
 * Base for git invocations. The constructor puts the configured git binary first and the
 * subcommand second. Subclasses then append their own arguments with addArgument. execute runs the
 * whole list as an external process in the optional working directory. Output goes to a
 * StringProcessHandler, and any unsuccessful run is raised as IllegalStateException carrying the
 * handler's exception.
 */
package com.atlassian.fisheye.repomgmt.utils.git;

import com.atlassian.fisheye.repomgmt.Configuration;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.ProcessHandler;
import com.atlassian.utils.process.StringProcessHandler;
import com.evbevex.fisheye.util.OsUtils;

import java.io.File;
import java.util.LinkedList;

import javax.annotation.Nullable;

/**
 * A {@code Git} command
 * 
 */
public abstract class GitCommand
{
    protected GitCommand(final Configuration config, final String command)
    {
        this(config, command, null);
    }

    protected GitCommand(final Configuration config, final String command, @Nullable final File workingDir)
    {
        // create a base Process Builder with the git executable binary
        addArgument(config.getGitBinary());

        // add the git metadata subject 'such as config'
        addArgument(command);

        this.workingDir = workingDir;
    }

    protected void addArgument(final Object option)
    {
        // Arguments keep call order. String.valueOf turns a null option into the text "null".
        arguments.addLast(String.valueOf(option));
    }

    protected void addArgument(final File file)
    {
        String path = file.getAbsolutePath();
        if(OsUtils.isWindows())
        {   // use forward slashes as a path separator
            // On Windows, C:\repos\a.git is passed as C:/repos/a.git.
            path = path.replace("\\", "/");
        }

        arguments.addLast(path);
    }

    public void execute()
    {
        final ProcessHandler handler = new StringProcessHandler();
        final ExternalProcess process = new ExternalProcessBuilder()
                .suppressSpecialWindowsBehaviour(true)
                .command(arguments, workingDir)
                .handler(handler)
                .build();
        process.execute();
        // Only success or failure is reported; the output gathered by the handler is not returned
        // to the caller.
        if (!handler.succeeded())
        {
            throw new IllegalStateException("Command " + toString() + " did not succeed", handler.getException());
        }
    }

    /**
     * @return a string representation of this command for debugging purposes
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();

        for (String argument : this.arguments)
        {
            // Each argument is followed by a space, including the last one, and no quoting is
            // added.
            sb.append(argument).append(' ');
        }

        return sb.toString();
    }

    private final LinkedList<String> arguments = new LinkedList<String>();
    private final File workingDir;
}
