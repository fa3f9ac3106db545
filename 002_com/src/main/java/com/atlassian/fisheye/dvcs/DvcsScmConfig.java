/*
 * Holds connection, polling and encoding settings shared by DVCS repository configurations, and
 * runs the external command-line client for them. The location string is read through the
 * subclass's isLocalRepo, so it is exposed either as a local File or as a remote URL, never both.
 * Credentials from the subclass drive two paths: password credentials are put into the remote URL,
 * and SSH key credentials make each external process run through an SSH wrapper. executeCommand
 * builds the process with createProcessBuilder, runs it, and turns a handler failure into a
 * ProcessException whose message has passwords masked.
 */
package com.atlassian.fisheye.dvcs;

import com.atlassian.fecru.security.Credentials;
import com.atlassian.fecru.security.PasswordCredentials;
import com.atlassian.fecru.security.SshKeyCredentials;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fecru.security.SshKeyManagerImpl;
import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fisheye.dvcs.client.DvcsCommandBuilder;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.scmapi.BaseScmConfig;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.ProcessMonitor;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.PasswordAuthenticationType;
import com.evbevex.fisheye.config1.RepositorySystemType;
import com.evbevex.fisheye.config1.SshKeyAuthenticationType;
import com.evbevex.fisheye.util.FileSystemUtils;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.UrlUtils;

import java.io.File;
import java.util.List;

public abstract class DvcsScmConfig extends BaseScmConfig {

	/**
	 * Only exposed through getDefaultPollPeriod; the pollPeriod field stays 0 until setPollPeriod
	 * is called.
	 */
	private static final long DEFAULT_POLL_PERIOD = 60000L; // one minute

    /**
     * Like the other defaults, this is not copied into commandTimeout, which stays null until
     * setCommandTimeout is called.
     */
    private static final Interval DEFAULT_COMMAND_TIMEOUT = new Interval(1L, 2);

    private static final String NEVER = "Never";

    private long pollPeriod;
	private String location;
    private String path;
    private int blockSize;

    private Interval commandTimeout;

    /**
     * Not applied to blockSize, which stays 0 unless setBlockSize is called.
     */
    private static final int DEFAULT_BLOCK_SIZE = 1000;

	private String encoding;

    /**
     * Created on the first call to getSshKeyManager and reused afterwards.
     */
    private SshKeyManager sshKeyManager;

    public DvcsScmConfig(int cacheVersion, String name, RootConfig rootConfig, RepositorySystemType scmConfig) {
        super(cacheVersion, name, rootConfig, scmConfig);
    }

    public static long getDefaultPollPeriod() {
        return DEFAULT_POLL_PERIOD;
    }

    public static String getNever() {
        return NEVER;
    }

    public void setPollPeriod(long pollPeriod) {
        this.pollPeriod = pollPeriod;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public static int getDefaultBlockSize() {
        return DEFAULT_BLOCK_SIZE;
    }

    public void setCommandTimeout(Interval timeout) {
        commandTimeout = timeout;
    }

    public static Interval getDefaultCommandTimeout() {
        return DEFAULT_COMMAND_TIMEOUT;
    }

    public long getPollPeriod() {
        return pollPeriod;
    }

    protected SshKeyManager getSshKeyManager() {
        if (sshKeyManager == null)
            sshKeyManager = new SshKeyManagerImpl(AppConfig.getsConfig(), new FileSystemUtils());
        return sshKeyManager;
    }

    protected Credentials createCredentials(PasswordAuthenticationType auth) {
        return new PasswordCredentials(auth.getPassword());
    }

    protected Credentials createCredentials(SshKeyAuthenticationType auth) {
        // The key name from configuration is mapped to a private key file through the SSH key
        // manager.
        File privateKey = new File(getSshKeyManager().getPrivateKeyPath(auth.getKeyName()));
        return new SshKeyCredentials(privateKey, auth.getPassphrase());
    }

    public String getRemoteLocationWithCredentials() {
        String remoteUrl = getRemoteLocation();
        Credentials credentials = getCredentials();

        // Only password credentials change the URL, and only with a password and no user name; SSH
        // key credentials leave it unchanged and are applied to the process builder instead.
        if (credentials instanceof PasswordCredentials) {
            PasswordCredentials basicCred = (PasswordCredentials) credentials;
            remoteUrl = UrlUtils.addAuthentication(remoteUrl, null, basicCred.getPassword());
        }
        return remoteUrl;

    }

    public abstract boolean isLocalRepo();

    public File getLocalLocation() {
        // A local repository gives a File and a null remote location, and a remote one gives the
        // reverse.
        if (isLocalRepo()) {
            return new File(getLocation());
        }
        return null;
    }

    public String getRemoteLocation() {
        if (!isLocalRepo()) {
            return getLocation();
        }
        return null;
    }

    public String getPath() {
        return path;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public Interval getCommandTimeout() {
        return commandTimeout;
    }

    public abstract String getExecutable();
    public abstract Credentials getCredentials();

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

    protected ExternalProcessBuilder createProcessBuilder(DvcsCommandBuilder command, PluggableProcessHandler handler,
                                                          File workingDir, String executable, long timeout, ProcessMonitor... monitors) throws ProcessException {

        List<String> commandArgs = command.createCommand();
        // The executable is inserted at index 0, so the command builder must return a modifiable
        // list that holds only the arguments.
        commandArgs.add(0, executable);

        // The logging monitor is always added before any monitors the caller passes in.
        ExternalProcessBuilder builder = new ExternalProcessBuilder().command(commandArgs, workingDir, timeout).handler(handler)
                                        .addMonitor(DvcsContext.LOGGING_MONITOR)
                                        .addMonitor(monitors);
		// The cast below holds because isSshAuthenticatedRepo has just tested the type of
		// getCredentials().
		if (isSshAuthenticatedRepo()) {
			SshWrapper wrapper = new SshWrapper(getSshKeyManager().getPathToSshExecutable());
			wrapper.setSshWrapperVariables(builder,(SshKeyCredentials)getCredentials());
		}
        return builder;
    }

    protected void executeCommand(DvcsCommandBuilder command, PluggableProcessHandler handler,
                              File workingDir, String executable, long timeout, ProcessMonitor... monitors) throws ProcessException  {

        ExternalProcessBuilder builder = createProcessBuilder(command, handler, workingDir, executable, timeout, monitors);

        ExternalProcess process = builder.build();
        process.execute();
        // Success is read from the handler after execute returns. Passwords in the command line
        // are masked so that a URL password added by getRemoteLocationWithCredentials does not
        // reach the exception message.
        if (!handler.succeeded()) {
            throw new ProcessException("While executing: \"" +
                    UrlUtils.obfucscatePasswordsInString(process.getCommandLine()) + "\"", handler.getException());
        }
    }

    public boolean isSshAuthenticatedRepo() {
        return getCredentials() instanceof SshKeyCredentials;
    }
}
