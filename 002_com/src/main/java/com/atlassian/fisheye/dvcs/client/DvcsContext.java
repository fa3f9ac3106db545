/*
 * Holds the per-repository state for a DVCS repository and runs the version control executable
 * against it. The constructor fixes the repository location and the configured sub-path. The
 * location is either the configured local directory or a clone directory under the cache dir.
 * getServerPath and getLocalPath translate through the sub-path, and isPathInRepo filters local
 * paths through the allow rules. The public command helpers build a process handler and funnel
 * through executeCommand, which requires the clone directory to exist, builds the process in
 * processBuilder with timeout, monitors and SSH settings, and turns an unsuccessful run into an
 * exception. Subclasses supply the SCM config, the branch list and the main branch name.
 */
package com.atlassian.fisheye.dvcs.client;

import com.atlassian.fecru.security.SshKeyCredentials;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fisheye.dvcs.DvcsScmConfig;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.InputHandler;
import com.atlassian.utils.process.LoggingProcessMonitor;
import com.atlassian.utils.process.OutputHandler;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.ProcessHandler;
import com.atlassian.utils.process.ProcessMonitor;
import com.atlassian.utils.process.StringObfuscator;
import com.atlassian.utils.process.StringOutputHandler;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.AllowRules;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.activity.ActivityLogMonitor;
import com.evbevex.fisheye.util.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * Base data and functions for a FishEye DVCS "repository" (local view of remote repository)
 */
public abstract class DvcsContext {

    /**
     * Stored inside the repository location; storeCloneDetails writes its single "location" key
     * and getCloneDetails reads it back.
     */
    protected static final String FISHEYE_CLONEPROPS = "fe_clone.properties";
    public static final String CLONE_DIR = "clone";

    /**
     * Shared by both monitors and by the failure message in executeCommand, so every logged
     * command line or output line passes through the same filtering.
     */
    public static final StringObfuscator OBFUSCATOR = new StringObfuscator() {

    	/**
    	 * Warning message sent from the remote when its host key is added to the known hosts file.
    	 * The host key part of the message varies, so it is matched with a pattern.
    	 */
    	private static final String WARNING_PATTERN_STRING = "(remote:\\s)?Warning: Permanently added.*? to the list of known hosts.\\s*";
    	
        @Override
        public String obfuscate(final String string) {
        	/**
        	 * Strip the known hosts warning and hide any passwords contained in URLs
        	 */
        	final String warningString = string.replaceAll(WARNING_PATTERN_STRING, "");
            // The known-hosts warning is removed before passwords are masked, so the URL masking
            // only sees the remaining text.
            return UrlUtils.obfucscatePasswordsInString(warningString);
        }
    };
    public static final ProcessMonitor LOGGING_MONITOR = new LoggingProcessMonitor(Logs.APP_LOG, Level.DEBUG, OBFUSCATOR);

    /**
     * The location of the cloned repository
     */
    private File repoLocation;

    /**
     * Configured sub-path of the repository, used as the prefix in getServerPath and as the base
     * in getLocalPath.
     */
    private String path;
    private String name;
    private RepositoryConfig config;
    private ProcessMonitor activityMonitor;

    private SshKeyManager sshKeyManager;

    /**
     * Leaves every field null, so config must be set with setConfig before methods such as
     * getCacheDir, getCommandTimeout or isPathInRepo are called.
     */
    protected DvcsContext() {
    }

    public DvcsContext(RepositoryConfig dcfg) {
        this.config = dcfg;
        name = dcfg.getName();
        // The cast requires the repository's SCM config to be a DvcsScmConfig; any other type
        // throws ClassCastException here.
        DvcsScmConfig scmConfig = (DvcsScmConfig) dcfg.getScmConfig();


        // A local repository is used where it lies; otherwise the clone lives in the "clone"
        // directory under getCacheDir, which reads from config, so config has to be assigned
        // first.
        if (scmConfig.isLocalRepo()) {
            repoLocation = scmConfig.getLocalLocation();
        } else {
            repoLocation = new File(getCacheDir(), CLONE_DIR);
        }

        path = scmConfig.getPath();


        activityMonitor = new ActivityLogMonitor(dcfg.getStatus().getRecentActivities(), OBFUSCATOR);
    }

    /**
     * Overwrites any existing properties file; the repository location directory must already
     * exist, or opening the stream fails and the IOException is rethrown as ConfigException.
     */
    public void storeCloneDetails() throws ConfigException {
        File fePropsFile = new File(getRepoLocation(), FISHEYE_CLONEPROPS);
        Properties props = new Properties();
        // Properties rejects null values, so a null remote location throws NullPointerException
        // rather than ConfigException.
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

    @SuppressWarnings({"UseOfPropertiesAsHashtable"})
    public String getCloneDetails() {
        File fePropsFile = new File(getRepoLocation(), FISHEYE_CLONEPROPS);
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
     * Looked up from the Spring context on first use and cached in the field afterwards.
     */
    public SshKeyManager getSshKeyManager() {
        if (sshKeyManager == null) {
            sshKeyManager = (SshKeyManager) SpringContext.getComponent("sshKeyManager");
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

    public abstract Set<Branch> getBranchesInRepo() throws DvcsProcessException;

    public String getPath() {
        return path;
    }

    public Path getLocalPath(String serverPath) {
        // Resolves serverPath relative to the configured path; isPathInRepo(String) checks the
        // result with isAbove.
        return new Path(serverPath).getRelativePath(new Path(path));
    }

    /**
     * Reads the timeout from the stored config's SCM config rather than from the abstract
     * getScmConfig, and converts it to milliseconds for the process builder.
     */
    protected long getCommandTimeout() {
        DvcsScmConfig scmConfig = (DvcsScmConfig) config.getScmConfig();
        return scmConfig.getCommandTimeout().getValueInMillis();
    }

    public String getName() {
        return name;
    }

    // translates a local path into the path on the server, prefixed by the configured path
    public String getServerPath(Path localPath) {
        // For example, with path "proj" a local "src/A.java" becomes "proj/src/A.java"; with a
        // blank path it stays "src/A.java"; the root maps to path unchanged, even when path is
        // blank.
        String serverPath;
        if (localPath.isRoot()) {
            serverPath = path;
        } else {

            if (path.trim().length() == 0) {
                serverPath = localPath.getPath();
            } else {
                serverPath = path + "/" + localPath.getPath();
            }
        }
        return serverPath;
    }

    public abstract String getMainBranchName();

    public boolean isPathInRepo(String serverPath) {
        return isPathInRepo(getLocalPath(serverPath));
    }

    public boolean isPathInRepo(Path localPath) {
        // Paths reported as above the local root are rejected before any allow rule is consulted.
        if (localPath.isAbove()) {
            return false;
        }

        // check ignored paths
        AllowRules allowRules = getConfig().getAllowRules();
        // Without allow rules, every path that is not above the root counts as in the repository.
        if (allowRules != null) {
            Path path = localPath;
            // Checks the path and each parent in turn, stopping before the root, so the root
            // itself is never tested; one ignored ancestor excludes everything beneath it.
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
        PluggableProcessHandler handler = new PluggableProcessHandler();
        handler.setOutputHandler(outputHandler);

        // Standard error is collected in memory so that its text can go into the exception message
        // if the command fails.
        StringOutputHandler errors = new StringOutputHandler();
        handler.setErrorHandler(errors);
        try {
            executeCommand(command, handler);
        } catch (ProcessException e) {
            throw new DvcsProcessException("Error while communicating with VCS: " + errors.getOutput(), e);
        }
    }

    /**
     * Same as executeCommand with an output handler, but also feeds the process input from
     * inputHandler.
     */
    public void executeWithInput(DvcsCommandBuilder command, OutputHandler outputHandler, InputHandler inputHandler)
            throws DvcsProcessException {
        PluggableProcessHandler handler = new PluggableProcessHandler();
        handler.setOutputHandler(outputHandler);

        StringOutputHandler errors = new StringOutputHandler();
        handler.setErrorHandler(errors);
        handler.setInputHandler(inputHandler);

        try {
            executeCommand(command, handler);
        } catch (ProcessException e) {
            throw new DvcsProcessException("Error while communicating with VCS: " + errors.getOutput(), e);
        }
    }

    protected ExternalProcessBuilder processBuilder(DvcsCommandBuilder command, ProcessHandler handler, File workingDir) {
        List<String> commandArgs = command.createCommand();
        // The executable is inserted at the front, so createCommand must return a modifiable list;
        // for example ["log", "-1"] becomes [executable, "log", "-1"].
        commandArgs.add(0, getScmConfig().getExecutable());

        // Every process gets the configured timeout and both LOGGING_MONITOR and this context's
        // activity monitor.
        ExternalProcessBuilder builder = new ExternalProcessBuilder().command(commandArgs, workingDir, getCommandTimeout()).handler(handler)
                .addMonitor(LOGGING_MONITOR, activityMonitor);

        // For SSH-authenticated repositories the builder is given the SSH wrapper variables; the
        // credentials must then be SshKeyCredentials or the cast fails.
        if (getScmConfig().isSshAuthenticatedRepo()) {
            SshWrapper sshWrapper = new SshWrapper(getSshKeyManager().getPathToSshExecutable());
            sshWrapper.setSshWrapperVariables(builder, (SshKeyCredentials) getScmConfig().getCredentials());

        }
        return builder;
    }

    public void executeCommand(DvcsCommandBuilder command, PluggableProcessHandler handler) throws ProcessException {
        File repoLocation = getRepoLocation();
        // Commands run in the clone, so this fails fast with IllegalStateException when the
        // repository location has not been created yet.
        if (!repoLocation.exists()) {
            throw new IllegalStateException("Clone has not been created");
        }
        executeCommand(command, handler, repoLocation);
    }

    public void executeCommand(DvcsCommandBuilder command, ProcessHandler handler, File workingDir) throws ProcessException {
        ExternalProcess process = processBuilder(command, handler, workingDir).build();

        process.execute();

        if (!handler.succeeded()) {
            throw new ProcessException("While executing: \"" + OBFUSCATOR.obfuscate(process.getCommandLine()) +
                    "\" in [" + workingDir + "]", handler.getException());
        }

    }
}
