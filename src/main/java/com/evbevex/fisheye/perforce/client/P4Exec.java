package com.evbevex.fisheye.perforce.client;

import com.atlassian.utils.process.BaseOutputHandler;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.ProcessMonitor;
import com.atlassian.utils.process.StringInputHandler;
import com.atlassian.utils.process.StringOutputHandler;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4RepositoryInfo;
import com.evbevex.fisheye.util.Throttle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Runs the p4 command-line client as external processes for one repository. Commands return null
 * on success or a status message on failure, and one failure triggers a single re-login and retry
 * when credentials are configured.
 */
public class P4Exec
{
    /**
     * Timeouts in milliseconds: 30 s for login, 10 min for other commands, and a 10 s wait in
     * cancel before interrupting.
     */
    private static final int DEFAULT_LOGIN_TIMEOUT = 30000;
    private static final int DEFAULT_EXEC_TIMEOUT = 600000;
    private static final int CANCEL_MILLIS = 10000;

    private static final String DEFAULT_P4_EXECUTABLE = "p4";
    /**
     * Static, so shared by every instance; it is copied into commandRoot at construction, and a
     * later change affects only new instances.
     */
    private static String p4Executable = DEFAULT_P4_EXECUTABLE;

    private List<String> commandRoot;
    private boolean requiresLogin;
    private final P4RepositoryInfo repoInfo;
    private final long loginCommandTimeout;
    private final long execCommandTimeout;
    private volatile Thread executingThread;
    private final LinkedList<ExternalProcess> processStack = new LinkedList<ExternalProcess>();
    private final Object processLock = new Object();
    private final ProcessMonitor processMonitor;
    private final ProcessMonitor activityMonitor;

    public static void setP4Executable(String executable)
    {
        p4Executable = executable;
    }

    public static String getP4Executable()
    {
        return p4Executable;
    }

    public P4Exec(final P4RepositoryInfo repoInfo, final Throttle throttle, ProcessMonitor activityMonitor) throws P4ClientException
    {
        this.repoInfo = repoInfo;
        // check for repoInfo commandTimeout which is specified in ms
        // 0 value indicates default.
        // explicitly define default here rather than defaulting in the getter of the repoInfo
        if (repoInfo.getCommandTimeout() == 0)
        {
            loginCommandTimeout = DEFAULT_LOGIN_TIMEOUT;
            execCommandTimeout = DEFAULT_EXEC_TIMEOUT;
        }
        else
        {
            loginCommandTimeout = repoInfo.getCommandTimeout();
            execCommandTimeout = repoInfo.getCommandTimeout();
        }

        setup();
        this.activityMonitor = activityMonitor;

        // Records each started process and its thread so cancel can reach them. Every start first
        // applies the throttle while holding processLock.
        processMonitor = new ProcessMonitor()
        {
            public void onBeforeStart(ExternalProcess process)
            {
                Thread thread = Thread.currentThread();

                synchronized (processLock)
                {
                    throttle.apply();
                    executingThread = thread;
                    // Used as a stack: nested starts push and each finish removes its own
                    // process.
                    processStack.push(process);
                }
            }

            public void onAfterFinished(ExternalProcess externalProcess)
            {
                synchronized (processLock)
                {
                    processStack.remove(externalProcess);
                    executingThread = null;
                }
            }
        };

    }

    /**
     * Global options shared by every command, e.g. ["p4", "-p", "host:1666", "-C", "utf8", "-u",
     * "bob"].
     */
    private void setup() throws P4ClientException
    {
        commandRoot = new ArrayList<String>();
        commandRoot.add(p4Executable);
        commandRoot.add("-p");
        commandRoot.add(repoInfo.getServer() + ":" + repoInfo.getPort());
        if (repoInfo.isUnicode())
        {
            commandRoot.add("-C");
            commandRoot.add("utf8");
        }
        // only specify user if we have one...otherwise we default on the OS user.
        if (repoInfo.getUsername() != null)
        {
            commandRoot.add("-u");
            commandRoot.add(repoInfo.getUsername());
            // Login is needed only when both a user name and a password are configured; a user
            // alone relies on existing tickets.
            if (repoInfo.getPassword() != null)
            {
                requiresLogin = true;
            }
        }
    }

    /**
     * @return null if successful, return message if failed.
     */
    public String login()
    {
        String statusMessage = null;
        if (requiresLogin)
        {
            // Copies commandRoot so the shared prefix is never modified.
            List<String> commandArgs = new ArrayList<String>(commandRoot);
            commandArgs.add("login");
            P4CliUtils.dumpCommandLine("[" + repoInfo.getRepositoryDescriptor() + "]", commandArgs);
            String args[] = commandArgs.toArray(new String[commandArgs.size()]);
            ExternalProcess process = createProcess(args, loginCommandTimeout);
            PluggableProcessHandler handler = (PluggableProcessHandler) process.getHandler();
            StringOutputHandler soh = new StringOutputHandler();
            handler.setOutputHandler(soh);
            String password = repoInfo.getPassword();
            // if there isnt a password, we still send the new-line
            if (StringUtils.isEmpty(password))
            {
                // p4 login reads the password from stdin, so an empty password still has to end
                // the prompt with a newline.
                password = "\n";
            }
            handler.setInputHandler(new StringInputHandler(password));
            process.execute();
            // Any stderr output or handler exception counts as a failed login.
            statusMessage = getProcessStatusMessage(handler);
            if (statusMessage != null)
            {
                statusMessage = "Unable to login: " + statusMessage;
                // show some debug info - probably not the login problem but good to see...
                testP4Env(repoInfo, false);
            }
        }
        return statusMessage;
    }

    /**
     * Streams raw stdout to the visitor in the repository encoding, without the output-processor
     * wrapping.
     */
    private String executeStreamCommand(String[] cmdArray, final String input, final P4Visitor.ProcessOutputVisitor visitor)
    {
        final ExternalProcess process = createProcess(cmdArray, execCommandTimeout);

        PluggableProcessHandler handler = (PluggableProcessHandler) process.getHandler();
        if (input != null)
        {
            handler.setInputHandler(new StringInputHandler(input));
        }
        handler.setOutputHandler(new BaseOutputHandler()
        {
            @Override
            public void process(InputStream inputStream) throws ProcessException
            {
                visitor.visit(process, inputStream, repoInfo.getEncoding());
            }
        });

        process.execute();
        return getProcessStatusMessage(handler);
    }

    private ExternalProcess createProcess(String[] command, long timeout)
    {
        PluggableProcessHandler handler = new PluggableProcessHandler();
        ExternalProcessBuilder builder = new ExternalProcessBuilder()
                .command(Arrays.asList(command))
                .handler(handler)
                .timeout(timeout);
        // monitor must be before activity monitor as actual p4 process must be stored before timeout monitor
        builder.addMonitor(processMonitor);
        if (activityMonitor != null)
        {
            builder.addMonitor(activityMonitor);
        }
        // getProcessStatusMessage casts the error handler to StringOutputHandler, so it must stay
        // this type.
        handler.setErrorHandler(new StringOutputHandler());
        return builder.build();
    }

    /**
     * @return null if successful, return message if failed.
     */
    private String processCommand(String[] cmdArray, String input, final P4OutputProcessor processor) throws P4ClientException
    {
        // On any failure with credentials configured, logs in again and retries once. The same
        // processor sees the output of both runs.
        String exitStatus = rawProcessCommand(cmdArray, input, processor);

        if (exitStatus != null && requiresLogin)
        {
            Logs.APP_LOG.debug("[" + repoInfo.getRepositoryDescriptor() + "] Command failed with status = " + exitStatus + " - retrying with fresh login");
            exitStatus = login();
            if (exitStatus == null)
            {
                exitStatus = rawProcessCommand(cmdArray, input, processor);
            }
        }
        return exitStatus;
    }

    private String rawProcessCommand(String[] cmdArray, String input, final P4OutputProcessor processor)
    {
        final ExternalProcess process = createProcess(cmdArray, execCommandTimeout);

        PluggableProcessHandler handler = (PluggableProcessHandler) process.getHandler();
        // Checked errors are wrapped in ProcessException so the handler records them and they come
        // back through getProcessStatusMessage.
        handler.setOutputHandler(new BaseOutputHandler()
        {
            public void process(final InputStream inputStream) throws ProcessException
            {
                try
                {
                    processor.processOutput(process, inputStream, repoInfo.getEncoding());
                }
                catch (IOException e)
                {
                    throw new ProcessException(e);
                }
                catch (P4ClientException e)
                {
                    throw new ProcessException(e);
                }
            }

            public void complete() throws ProcessException
            {
                try
                {
                    processor.complete();
                }
                catch (P4ClientException e)
                {
                    throw new ProcessException(e);
                }
            }
        });
        if (input != null)
        {
            handler.setInputHandler(new StringInputHandler(input));
        }
        process.execute();
        return getProcessStatusMessage(handler);
    }

    /**
     * Null only when there was no exception and stderr was empty. Otherwise e.g.
     * "ProcessException:msg | stderr text", or just one of the two.
     */
    private static String getProcessStatusMessage(PluggableProcessHandler handler)
    {
        String status = null;
        //  basically if we have error output then that is the message
        // but we might have had an exception.
        ProcessException e = handler.getException();
        if (e != null)
        {
            // grab exception information
            status = e.getClass().getName() + ":" + e.getMessage();
            Logs.APP_LOG.debug("Exception processing P4 command - returning as status", e);
        }
        String errorOutput = null;
        StringOutputHandler errorOutputHandler = (StringOutputHandler) handler.getErrorHandler();
        if (errorOutputHandler != null && !StringUtils.isEmpty(errorOutputHandler.getOutput()))
        {
            errorOutput = errorOutputHandler.getOutput();
        }
        // if we have both  exception and error output, dump both
        if (status == null)
        {
            status = errorOutput;
        }
        else if (errorOutput != null)
        {
            status = status + " | " + errorOutput;
        }
        return status;
    }

    /**
     * Set up the P4 command and its args. Also logs the command info.
     *
     * @param command      String commands + args
     * @param commandInput String input to be given to the process after start
     * @param processor    P4Processor which contains the details of the output format.
     * @return String array containing the command + extra P4 info.
     */
    private String[] setUpCommand(List<String> command, String commandInput, P4Processor processor)
    {
        // Order matters: global options, then the processor's format option, then the subcommand
        // and its arguments.
        List<String> commandArgs = new ArrayList<String>(commandRoot);
        if (processor != null && processor.getFormatOption() != null)
        {
            commandArgs.add(processor.getFormatOption());
        }

        commandArgs.addAll(command);

        P4CliUtils.dumpCommandLine("[" + repoInfo.getRepositoryDescriptor() + "]", commandArgs, commandInput);
        return commandArgs.toArray(new String[commandArgs.size()]);
    }

    public String executeAndStream(List<String> command, String input, P4Visitor.ProcessOutputVisitor visitor) throws P4ClientException
    {
        String args[] = setUpCommand(command, input, null);

        String exitStatus = executeStreamCommand(args, input, visitor);
        // Same single login-and-retry rule as processCommand; the visitor may see output from both
        // attempts.
        if (exitStatus != null && requiresLogin)
        {
            exitStatus = login();
            if (exitStatus == null)
            {
                exitStatus = executeStreamCommand(args, input, visitor);
            }
        }
        return exitStatus;
    }

    /**
     * Executes a perforce command with the specified processor as a handler for the output.
     *
     * @param command   command (excluding "p4") to run in p4
     * @param processor OutputProcessor to use for handling the output
     * @return String message describing the status of the command. Null if executed successfully.
     * @throws P4ClientException
     */
    public String executeCommand(List<String> command, P4OutputProcessor processor) throws P4ClientException
    {
        String cmdArray[] = setUpCommand(command, null, processor);
        return processCommand(cmdArray, null, processor);
    }

    /**
     * Execute a P4 command whose output lines are parsed into fields.
     *
     * @param command           command to execute
     * @param streamFieldLines  If true, signal if field tokens are spread over multiple lines, e.g. describe with multiple files
     * @param fieldOutProcessor processor to use on the Map generated from the field process.
     * @return String containing message regarding status of the command; null if successful
     */
    public String executeFieldCommand(List<String> command, boolean streamFieldLines, P4FieldProcessor fieldOutProcessor) throws P4ClientException
    {
        String cmdArray[] = setUpCommand(command, null, fieldOutProcessor);
        P4LineToFieldProcessor lineOutProcessor = new P4LineToFieldProcessor(streamFieldLines, fieldOutProcessor);
        return processCommand(cmdArray, null, lineOutProcessor);
    }

    /**
     * Runs a P4ZTag command.
     *
     * @param command     command to execute
     * @param keyTag      the identifier for the fields we are going to parse.
     * @param zTagHandler P4ZTagProcessor to use
     * @return String containing message regarding status of the command; null if successful
     * @throws P4ClientException
     */
    public String executeZTagCommand(List<String> command, String keyTag, P4ZTagProcessor zTagHandler) throws P4ClientException
    {
        return executeWithInput(command, null, keyTag, zTagHandler);
    }

    public String executeWithInput(List<String> command, String commandInput, String keyTag, P4ZTagProcessor zTagHandler) throws P4ClientException
    {
        String[] cmdArray = setUpCommand(command, commandInput, zTagHandler);
        final P4ZTagExtractor p4ZTagExtractor = new P4ZTagExtractor(keyTag, zTagHandler);
        return processCommand(cmdArray, commandInput, p4ZTagExtractor);
    }

    public String executeWithInput(List<String> cmd, String commandInput, P4OutputProcessor processor) throws P4ClientException
    {
        String[] cmdArray = setUpCommand(cmd, commandInput, processor);
        return processCommand(cmdArray, commandInput, processor);
    }

    public static void setupExecutable(String p4ExecutableFilePath) throws ConfigException
    {
        // A blank path resets to plain "p4", resolved from PATH.
        if (StringUtils.isBlank(p4ExecutableFilePath))
        {
            P4Exec.setP4Executable(DEFAULT_P4_EXECUTABLE);
        }
        else
        {
            File p4ExecutableFile = new File(p4ExecutableFilePath);
            // The path must exist and be a regular file; when it isn't, the exception leaves the
            // current executable setting unchanged.
            if (!p4ExecutableFile.exists() || !p4ExecutableFile.isFile())
            {
                throw new ConfigException("P4 executable does not exist at configured location: " +
                        p4ExecutableFile.getAbsolutePath() + ", using 'p4' instead, make sure it is on your PATH.");
            }

            P4Exec.setP4Executable(p4ExecutableFile.getAbsolutePath());
        }
    }


    public void cancel()
    {
        // Holding processLock stops new processes from being registered while the stack is
        // drained.
        Thread thread;
        synchronized (processLock)
        {
            while (!processStack.isEmpty())
            {
                ExternalProcess process = processStack.pop();
                // Best effort - cancel may not kill the process before continuing
                process.cancel();
            }
            thread = executingThread;
        }

        // if there is a 'current' thread then wait and interrupt it.
        if (thread != null)
        {
            try
            {
                Thread.sleep(CANCEL_MILLIS);
                if (executingThread == thread)
                {
                    thread.interrupt();
                }
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    private final static String[] P4_ENVIRONMENT_VARIABLES = {
            "P4CLIENT", "P4PORT", "P4PASSWD", "P4USER", "P4CONFIG", "P4DIFF", "P4EDITOR", "P4MERGE", "P4CHARSET",
            "P4PAGER", "PWD", "TMP", "TEMP", "P4TICKETS", "P4LANGUAGE", "P4COMMANDCHARSET",
            "P4DIFFUNICODE", "P4MERGEUNICODE", "P4AUDIT", "P4JOURNAL", "P4LOG", "P4PORT", "P4ROOT",
            "P4DEBUG", "P4NAME", "P4DESCRIPTION", "P4ZEROCONF"
    };


    public static void dumpP4Env()
    {
        // dump the environment information.
        Logs.APP_LOG.debug("Dump of P4 related environment variables: ");
        for (String env : P4_ENVIRONMENT_VARIABLES)
        {
            String value = System.getenv(env);
            // never write the password to the log
            if ("P4PASSWD".equals(env) && value != null)
            {
                value = "********";
            }
            Logs.APP_LOG.debug(env + " = " + value);
        }
    }

    public static void testP4Env(P4RepositoryInfo repoInfo, final boolean dumpSysEnv)
    {
        if (dumpSysEnv)
        {
            dumpP4Env();
        }
        // P4TICKETS should be a file path but users often set it as a directory.
        String p4TicketsEnv = System.getenv("P4TICKETS");
        if (p4TicketsEnv != null)
        {
            File p4TicketsFile = new File(p4TicketsEnv);
            if (p4TicketsFile.isDirectory())
            {
                Logs.APP_LOG.warn("Environment variable P4TICKETS is incorrectly set to a directory path '" +
                        p4TicketsEnv + "'. It must specify a file path.");
            }
            else
            {
                if (!p4TicketsFile.exists())
                {
                    // A ticket file that does not exist yet is accepted if its parent directory
                    // exists; a bare relative name with no parent is reported as invalid.
                    if (p4TicketsFile.getParentFile() == null ||
                            !p4TicketsFile.getParentFile().exists() || !p4TicketsFile.getParentFile().isDirectory())
                    {
                        Logs.APP_LOG.warn("Environment variable P4TICKETS is set to an invalid path '" +
                                p4TicketsEnv + "'");
                    }
                }
            }
        }

        // warn if P4CHARSET is set but the repository is not configured as a unicode server.
        String p4CharsetEnv = System.getenv("P4CHARSET");
        // Only warns; the -C utf8 option is added only for unicode-configured repositories.
        if (p4CharsetEnv != null && !repoInfo.isUnicode())
        {
            Logs.APP_LOG.warn("Environment variable P4CHARSET is set to '" + p4CharsetEnv +
                    "' but the FishEye config for repository '" + repoInfo.getName() + "' has unicodeServer=false");
            Logs.APP_LOG.warn("This is may cause a connection failure.");
        }
    }
}
