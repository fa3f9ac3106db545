/*
 * Runs DVCS command-line operations for one repository against its local clone, which lives in a
 * clone directory under the repository cache directory. getServerPath and getLocalPath convert
 * between server paths, which carry the configured root path, and local paths; isPathInRepo
 * filters local paths through the repository's allow rules. Commands go from executeWithInput or
 * executeCommand through processBuilder, which puts the SCM executable first and adds monitors and
 * SSH wrapper settings. Each process that is executing is kept in a concurrent set so
 * cancelRunningProcesses can cancel it from another thread. The remote location of the clone is
 * written to and read back from a properties file inside the clone.
 */
package com.atlassian.fisheye.dvcs.client;

import com.atlassian.fecru.security.SshKeyCredentials;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fisheye.dvcs.DvcsScmConfig;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.guava.collect.Sets;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.InputHandler;
import com.atlassian.utils.process.OutputHandler;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.ProcessHandler;
import com.atlassian.utils.process.ProcessMonitor;
import com.atlassian.utils.process.StringObfuscator;
import com.atlassian.utils.process.StringOutputHandler;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.SafeExternalProcessBuilder;
import com.evbevex.fisheye.config.AllowRules;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.StopRequestedException;
import com.evbevex.fisheye.rep.activity.ActivityLogMonitor;
import com.evbevex.fisheye.util.NamedProcessHandler;
import com.evbevex.fisheye.util.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;

public abstract class DvcsContext {

    /**
     * Properties file kept inside the clone directory; its only key written here is "location".
     */
    protected static final String FISHEYE_CLONEPROPS = "fe_clone.properties";
    public static final String CLONE_DIR = "clone";

    public static final StringObfuscator OBFUSCATOR = new StringObfuscator() {
        // Removes SSH "Warning: Permanently added ... to the list of known hosts." messages,
        // including an optional "remote: " prefix and any trailing whitespace, before the string
        // is passed to UrlUtils.obfucscatePasswordsInString.
        private static final String WARNING_PATTERN_STRING = "(remote:\\s)?Warning: Permanently added.*? to the list of known hosts.\\s*";

        @Override
        public String obfuscate(String string) {
            return UrlUtils.obfucscatePasswordsInString(string.replaceAll(WARNING_PATTERN_STRING, ""));
        }
    };


    public static final ProcessMonitor LOGGING_MONITOR = new DvcsProcessMonitor(Logs.APP_LOG, Level.DEBUG, OBFUSCATOR);


    private File repoLocation;
    private String path;
    private String name;
    private RepositoryConfig config;
    private ProcessMonitor activityMonitor;
    private SshKeyManager sshKeyManager;

    /**
     * All current running processes related to this context.
     */
    private Set<ExternalProcess> runningProcesses = Sets.newConcurrentHashSet();



    /**
     * Leaves config, name, path, repoLocation and activityMonitor unset, so a subclass using this
     * constructor must provide them before calling methods that read them.
     */
    protected DvcsContext() {
    }

    public DvcsContext(RepositoryConfig config) {
        this.config = config;
        this.name = config.getName();
        // Requires the repository's SCM config to be a DvcsScmConfig; any other type fails here
        // with a ClassCastException.
        DvcsScmConfig dvcsConfig = (DvcsScmConfig) config.getScmConfig();

        // getCacheDir reads this.config, so config has to be assigned before this line.
        this.repoLocation = new File(getCacheDir(), CLONE_DIR);
        this.path = dvcsConfig.getPath();
        this.activityMonitor = new ActivityLogMonitor(config.getStatus().getRecentActivities(), OBFUSCATOR);
    }

    /**
     * Writes the current remote location into the properties file in the clone directory,
     * replacing any earlier content; the directory must already exist, or the IOException is
     * thrown again wrapped in a ConfigException.
     */
    public void storeCloneDetails() throws ConfigException {
        File fePropsFile = new File(getRepoLocation(), FISHEYE_CLONEPROPS);
        Properties props = new Properties();
        props.put("location", getScmConfig().getRemoteLocation());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fePropsFile);
            props.store(fos, "FishEye DVCS repository info");
        } catch (IOException e) {
            throw new ConfigException(e);
        } finally {
            IOHelper.close(fos);
        }
    }

    /**
     * Returns null when the file is missing or cannot be read, logging at debug level, and also
     * when the file has no "location" key.
     */
    public String getCloneDetails() {
        File fePropsFile =  new File(getRepoLocation(), FISHEYE_CLONEPROPS);
        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(fePropsFile);
            props.load(fis);
            return props.getProperty("location");
        } catch (IOException e) {
            Logs.APP_LOG.debug("Unable to read DVCS repo info", e);
            return null;
        } finally {
            IOHelper.close(fis);
        }
    }

    public File getCacheDir() {
        return config.getCacheDir();
    }

    public void setName(String name) {
        this.name = name;
    }

    public RepositoryConfig getConfig() {
        return config;
    }

    public void setConfig(RepositoryConfig config) {
        this.config = config;
    }

    /**
     * Looked up lazily from the Spring context and cached. On a failed lookup,
     * config.getStatus().throwOnStopRequested() gets the first chance to throw, and the original
     * RuntimeException is then thrown again.
     */
    public SshKeyManager getSshKeyManager() {
        if (sshKeyManager == null) {
            try {
                sshKeyManager = (SshKeyManager) SpringContext.getComponent("sshKeyManager");
            } catch (RuntimeException e) {
                config.getStatus().throwOnStopRequested();
                throw e;
            }
        }

        return sshKeyManager;
    }

    public abstract DvcsScmConfig getScmConfig();

    public void setPath(String path) {
        this.path = path;
    }

    public File getRepoLocation() {
        return repoLocation;
    }

    public String getPath() {
        return path;
    }

    /**
     * Counterpart of getServerPath: the server path is made relative to the configured root path.
     */
    public Path getLocalPath(String serverPath) {
        return new Path(serverPath).getRelativePath(new Path(path));
    }

    /**
     * Read from the repository's current SCM config on each call, so a changed timeout applies to
     * the next command; the value is converted to millis for the process builder.
     */
    protected long getCommandTimeout() {
        DvcsScmConfig dvcsConfig = (DvcsScmConfig) config.getScmConfig();
        return dvcsConfig.getCommandTimeout().getValueInMillis();
    }

    public String getName() {
        return name;
    }

    /**
     * Examples: with path "proj", local "src/A.java" gives "proj/src/A.java"; with a blank path
     * such as "  " it gives "src/A.java"; a root local path gives path itself. path must be
     * non-null unless localPath is root, because trim is called on it.
     */
    public String getServerPath(Path localPath) {
        String serverPath;
        if (localPath.isRoot()) {
            serverPath = path;
        } else if (path.trim().length() == 0) {
            serverPath = localPath.getPath();
        } else {
            serverPath = path + "/" + localPath.getPath();
        }
        return serverPath;
    }

    public abstract String getMainBranchName();

    public boolean isPathInRepo(String serverPath) {
        return isPathInRepo(getLocalPath(serverPath));
    }

    public boolean isPathInRepo(Path localPath) {
        // Paths above the root lie outside the configured path and are never in the repository.
        if (localPath.isAbove()) {
            return false;
        }
        AllowRules allowRules = getConfig().getAllowRules();
        if (allowRules != null) {
            Path path = localPath;
            // Checks the path and each of its ancestors, stopping before the root: "a/b/c" checks
            // "a/b/c", "a/b" and "a", and if any one of them is ignored the path is excluded. The
            // loop depends on getParent reaching the root.
            while (!path.isRoot()) {
                if (allowRules.isIgnored(path)) {
                    return false;
                }
                path = path.getParent();
            }
        }
        return true;
    }


    public void executeCommand(DvcsCommandBuilder command, OutputHandler outputHandler) throws DvcsProcessException {
        executeWithInput(command, outputHandler, null);
    }

    public void executeWithInput(DvcsCommandBuilder command, OutputHandler outputHandler, InputHandler inputHandler) throws DvcsProcessException {

        PluggableProcessHandler handler = new NamedProcessHandler(name);
        handler.setOutputHandler(outputHandler);
        StringOutputHandler errors = new StringOutputHandler();
        handler.setErrorHandler(errors);
        if (inputHandler != null) {
            handler.setInputHandler(inputHandler);
        }
        try {
            executeCommand(command, handler);
        } catch (ProcessException e) {
            throw new DvcsProcessException("Error while communicating with VCS: " + OBFUSCATOR.obfuscate(errors.getOutput()), e);
        }
    }

    /**
     * Same process setup as DvcsScmConfig.createProcessBuilder, except that the timeout comes from
     * getCommandTimeout and the per-repository activity monitor is added next to the logging
     * monitor.
     */
    protected ExternalProcessBuilder processBuilder(DvcsCommandBuilder command, ProcessHandler handler, File workingDir) {
        List<String> commandArgs = command.createCommand();

        commandArgs.add(0, getScmConfig().getExecutable());

        ExternalProcessBuilder builder = new SafeExternalProcessBuilder()
                .command(commandArgs, workingDir, getCommandTimeout())
                .handler(handler)
                .addMonitor(LOGGING_MONITOR, activityMonitor);
        if (getScmConfig().isSshAuthenticatedRepo()) {
            SshWrapper sshWrapper = new SshWrapper(this.getSshKeyManager().getPathToSshExecutable());
            sshWrapper.setSshWrapperVariables(builder, (SshKeyCredentials)this.getScmConfig().getCredentials());
        }
        return builder;
    }

    public void executeCommand(DvcsCommandBuilder command, PluggableProcessHandler handler) throws ProcessException {
        File repoLocation = getRepoLocation();
        // Commands run inside the clone, so they are refused until the clone directory exists.
        if (!repoLocation.exists()) {
            throw new IllegalStateException("Clone has not been created");
        }
        executeCommand(command, handler, repoLocation);
    }

    public void executeCommand(DvcsCommandBuilder command, ProcessHandler handler, File workingDir) throws ProcessException {
        // Checked before building the process, so no process starts once a stop has been
        // requested.
        if (config.getStatus().isStopRequested()) {
            throw new StopRequestedException();
        }

        ExternalProcess process = processBuilder(command, handler, workingDir).build();

        // Adding the process inside try and removing it in finally keeps the set limited to
        // processes that are executing, even when execute throws.
        try {
            runningProcesses.add(process);
            process.execute();
        } finally {
            runningProcesses.remove(process);
        }

        // A cancellation is treated as a stop only when a stop was also requested; any other
        // cancellation falls through to the success check and is reported as a ProcessException if
        // the handler did not succeed.
        if (handler.isCanceled() && config.getStatus().isStopRequested()) {
            Logs.APP_LOG.debug("Execution cancelled: \"" + OBFUSCATOR.obfuscate(process.getCommandLine()) + "\" in [" + workingDir + "]");
            throw new StopRequestedException();
        }
        if (!handler.succeeded()) {
            throw new ProcessException("While executing: \"" + OBFUSCATOR.obfuscate(process.getCommandLine()) + "\" in [" + workingDir + "]", handler.getException());
        }
    }

    /**
     * Cancel all running processes in this context
     */
    public void cancelRunningProcesses() {
        // Iterates a snapshot so entries removed by executing threads do not affect the loop; only
        // processes that are still alive are cancelled.
        Set<ExternalProcess> processes = new HashSet<ExternalProcess>(runningProcesses);
        for (ExternalProcess process : processes) {
            if (process.isAlive()) {
                process.cancel();
            }
        }
    }
}
