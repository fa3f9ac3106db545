/*
 * Holds the settings that DVCS repository configurations share (host location, root path, poll
 * period, block size, command timeout, encoding) and turns them into external command runs.
 * Subclasses supply the executable and the credentials. createProcessBuilder puts that executable
 * in front of a DvcsCommandBuilder's arguments, attaches the logging monitor and, when the
 * credentials are SSH key credentials, sets SSH wrapper variables taken from the SshKeyManager.
 * executeCommand builds and runs that process and reports a handler failure as a ProcessException,
 * while createCredentials maps password or SSH key settings onto credential objects.
 */
package com.atlassian.fisheye.dvcs;

import com.atlassian.fecru.security.Credentials;
import com.atlassian.fecru.security.PasswordCredentials;
import com.atlassian.fecru.security.SshKeyCredentials;
import com.atlassian.fecru.security.SshKeyManager;
import com.atlassian.fecru.security.SshWrapper;
import com.atlassian.fisheye.dvcs.client.DvcsCommandBuilder;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.scmapi.BaseScmConfig;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.PluggableProcessHandler;
import com.atlassian.utils.process.ProcessException;
import com.atlassian.utils.process.ProcessMonitor;
import com.evbevex.fisheye.SafeExternalProcessBuilder;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.PasswordAuthenticationType;
import com.evbevex.fisheye.config1.SshKeyAuthenticationType;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.IntervalUtils;
import com.evbevex.fisheye.util.UrlUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

public abstract class DvcsScmConfig extends BaseScmConfig {

    /**
     * Fallback returned by getDefaultCommandTimeout; the commandTimeout field is not set from it
     * here, so it stays null until setCommandTimeout is called, and it must be set before
     * DvcsContext.getCommandTimeout reads it.
     */
    private static final Interval DEFAULT_COMMAND_TIMEOUT = new Interval(1L, 2);

    /**
     * amount of time between repository polls, in millis
     */
    private long pollPeriod;
    /**
     * analogous to the "Host" of the repository
     */
    private String location;
    /**
     * analogous to the "Root folder" of the repository
     */
    private String path;
    /**
     * number of changesets to fetch in a given poll
     */
    private int blockSize;
    /**
     * The maximum time the executable can take to respond, otherwise it's considered hung.
     */
    private Interval commandTimeout;

    /**
     * Returned by getDefaultBlockSize only; the blockSize field starts at 0 until setBlockSize is
     * called.
     */
    private static final int DEFAULT_BLOCK_SIZE = 1000;

    /**
     * hold the encoding associated with the repo
     */
    private Charset encoding;

    /**
     * Fixed at construction and used to resolve private key paths and the path of the SSH
     * executable.
     */
    private final SshKeyManager sshKeyManager;

    public DvcsScmConfig(int cacheVersion, RootConfig rootConfig, SshKeyManager sshKeyManager) {
        super(cacheVersion, rootConfig);
        this.sshKeyManager = sshKeyManager;
    }

    @Override
    protected long getDefaultPollPeriod() {
        // defaults comes from the base class; when it is null or has no updater section, null is
        // passed on so the converter uses its fallback.
        String defaultPollPeriod = (defaults != null && defaults.isSetUpdater())
                ? defaults.getUpdater().getPolled().getPollPeriod()
                : null;
        // The second argument is the fallback in millis, 60 * 1000 = 60000, which is used when no
        // poll period string is configured.
        long rv = IntervalUtils.convertStringToLongOrNever(defaultPollPeriod, 1000L * 60); // one minute
        return rv;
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
        this.commandTimeout = timeout;
    }

    public static Interval getDefaultCommandTimeout() {
        return DEFAULT_COMMAND_TIMEOUT;
    }

    public long getPollPeriod() {
        return pollPeriod;
    }

    protected SshKeyManager getSshKeyManager() {
        return sshKeyManager;
    }

    protected Credentials createCredentials(PasswordAuthenticationType auth) {
        return new PasswordCredentials(auth.getPassword());
    }

    protected Credentials createCredentials(SshKeyAuthenticationType auth) {
        // The key name is resolved to a file path by the SshKeyManager, and the passphrase is
        // stored alongside that key file.
        File privateKey = new File(this.getSshKeyManager().getPrivateKeyPath(auth.getKeyName()));
        return new SshKeyCredentials(privateKey, auth.getPassphrase());
    }

    /**
     * Only password credentials are put into the URL, with a null user name passed to
     * UrlUtils.addAuthentication; any other credentials leave the remote location unchanged,
     * because SSH keys reach the process through the SSH wrapper variables instead.
     */
    public String getRemoteLocationWithCredentials() {
        String remoteUrl = getRemoteLocation();
        Credentials credentials = this.getCredentials();
        if (credentials instanceof PasswordCredentials) {
            PasswordCredentials basicCred = (PasswordCredentials)credentials;
            remoteUrl = UrlUtils.addAuthentication(remoteUrl, null, basicCred.getPassword());
        }
        return remoteUrl;
    }

    /**
     * Returns the configured location by default; this method is public and not final, so
     * subclasses can override it to build a different remote URL.
     */
    public String getRemoteLocation() {
        return getLocation();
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

    public Charset getEncoding() {
        return encoding;
    }

    public void setEncoding(Charset encoding) {
        this.encoding = encoding;
    }

    /**
     * The list from createCommand is changed in place by inserting the executable at index 0, so
     * it must be mutable; for example, arguments [pull, -q] with executable /usr/bin/tool become
     * [/usr/bin/tool, pull, -q].
     */
    protected ExternalProcessBuilder createProcessBuilder(DvcsCommandBuilder command, PluggableProcessHandler handler, File workingDir, String executable, final long timeout, ProcessMonitor... monitors) throws ProcessException {

        List<String> commandArgs = command.createCommand();

        commandArgs.add(0, executable);

        ExternalProcessBuilder builder = new SafeExternalProcessBuilder()
                .command(commandArgs, workingDir, timeout)
                .handler(handler)
                .addMonitor(DvcsContext.LOGGING_MONITOR)
                .addMonitor(monitors);

        // The cast depends on isSshAuthenticatedRepo having just found SshKeyCredentials;
        // getCredentials is called a second time here, so a subclass must return credentials of
        // the same kind on both calls.
        if (isSshAuthenticatedRepo()) {
            new SshWrapper(getSshKeyManager().getPathToSshExecutable()).setSshWrapperVariables(builder, (SshKeyCredentials) this.getCredentials());
        }
        return builder;
    }

    protected void executeCommand(DvcsCommandBuilder command, PluggableProcessHandler handler, File workingDir, String executable, final long timeout, ProcessMonitor... monitors) throws ProcessException {
        ExternalProcess process = createProcessBuilder(command, handler, workingDir, executable, timeout, monitors).build();
        process.execute();
        // Success is read from the handler after execute returns, and the handler's exception
        // becomes the cause; the logged command line goes through
        // UrlUtils.obfucscatePasswordsInString first.
        if (!handler.succeeded()) {
            throw new ProcessException("While executing: \"" + UrlUtils.obfucscatePasswordsInString(process.getCommandLine()) + "\"", handler.getException());
        }
    }

	/**
	 * Decides whether process builders add SSH wrapper variables, while password credentials are
	 * put into the remote URL instead.
	 */
	public boolean isSshAuthenticatedRepo() {
		return this.getCredentials() instanceof SshKeyCredentials;
	}
}
