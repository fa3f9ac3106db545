/*
 * Runs hg commands for one configured repository and interprets their output through line
 * handlers. Each query builds its arguments with HgCommandBuilder, passes them and an output
 * handler to the inherited executeCommand, then reads the handler's result. Every process started
 * through processBuilder gets HGENCODING set to the configured encoding, matching the charset the
 * handlers decode with. A static check runs "hg version" and parses the version number.
 */
package com.atlassian.fisheye.hg.client;

import com.atlassian.fisheye.dvcs.DvcsScmConfig;
import com.atlassian.fisheye.dvcs.client.DvcsCommandBuilder;
import com.atlassian.fisheye.dvcs.client.DvcsContext;
import com.atlassian.fisheye.dvcs.client.LineCountOutputHandler;
import com.atlassian.fisheye.dvcs.handler.DvcsProcessException;
import com.atlassian.fisheye.dvcs.handler.LineArrayOutputHandler;
import com.atlassian.fisheye.hg.HgScmConfig;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.atlassian.utils.process.ProcessHandler;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.SafeExternalProcessBuilder;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Branch;
import com.evbevex.fisheye.rep.Version;
import com.evbevex.fisheye.rep.VersionHandler;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;

public class HgContext extends DvcsContext
{
    /**
     * Captures the digits, dots and plus signs after "version ", e.g. "version 4.8.2" yields
     * "4.8.2".
     */
    public static final String HG_VERSION_PATTERN_STRING = "version\\s([\\d\\.\\+]+)";
    /**
     * Idle timeout for the version check, in milliseconds (30 seconds).
     */
    private static final long TIMEOUT_VERSION_COMMAND = 30000L;

    private HgScmConfig hgConfig;
    private Charset charset;
    private static final String HG_ENCODING_VAR = "HGENCODING";

    public HgContext(RepositoryConfig config)
    {
        super(config);
        // Fixed UTF-8, separate from the configured repository encoding that getEncoding returns.
        this.charset = Charset.forName("utf8");
        // The repository's scm config must be an HgScmConfig, or the cast throws
        // ClassCastException.
        hgConfig = (HgScmConfig) config.getScmConfig();
    }

    @Override
    public DvcsScmConfig getScmConfig()
    {
        return hgConfig;
    }

    public String getTip() throws DvcsProcessException {
        HgCommandBuilder command = HgCommandBuilder.createLogTipCommand();
        LineArrayOutputHandler handler = new LineArrayOutputHandler(getEncoding());
        executeCommand(command, handler);
        List<String> logTipOutput = handler.getLines();
        // Returns the tip node id, or null when hg printed no lines, as in an empty repository.
        return !logTipOutput.isEmpty() ? logTipOutput.get(0) : null;
    }

    @Override
    public String getMainBranchName() {
        return "default";
    }

    protected Charset getEncoding()
    {
        return ((HgScmConfig) getConfig().getScmConfig()).getEncoding();
    }

    public Charset getCharset()
    {
        return charset;
    }

    public Version determineHgVersion() throws ConfigException {
        return determineHgVersion(getScmConfig().getExecutable());
    }

    /**
     * returns the number of lines in the specified file at the specified revision, as reported by hg cat
     */
    public int getLineCountForFileRevisionFromClient(Path filePath, String revision)
    throws DvcsProcessException {
        // Builds the arguments directly rather than through a factory; the global ui.verbose=false
        // option is still prepended.
        HgCommandBuilder command = new HgCommandBuilder("cat", filePath.toString(), "-r", revision);
        LineCountOutputHandler lcHandler = new LineCountOutputHandler();
        executeCommand(command, lcHandler);
        return lcHandler.getLineCount();
    }

    public Set<Branch> getBranchesInRepo() throws DvcsProcessException {
                HgCommandBuilder listBranches = HgCommandBuilder.createListBranchesCommand();
                // The handler is also given the command's text form.
                HgListBranchesOutputHandler handler = new HgListBranchesOutputHandler(getEncoding(), listBranches.toString());
                executeCommand(listBranches, handler);
                return handler.getBranches();
    }

    @Override
       protected ExternalProcessBuilder processBuilder(DvcsCommandBuilder command, ProcessHandler handler, File workingDir) {
           // Adds the encoding variable on top of the parent's process setup, so hg output and the
           // handler use the same charset.
           return super.processBuilder(command, handler, workingDir).env(HG_ENCODING_VAR, getEncoding().name());
       }

   /**
    * Static so it can check an executable before any context exists; no repository working
    * directory is involved.
    */
   public static Version determineHgVersion(String hgExecutable) throws ConfigException {
        VersionHandler handler = new VersionHandler(HG_VERSION_PATTERN_STRING);
        ExternalProcess process = new SafeExternalProcessBuilder().command(Arrays.asList(hgExecutable, "version"))
                .idleTimeout(TIMEOUT_VERSION_COMMAND)
                .handlers(handler)
                .log(Logs.APP_LOG, Level.DEBUG)
                .build();

        process.execute();
        // A failed process and a run with no matching version line both end in ConfigException;
        // the first keeps the handler's exception as cause.
        if (process.getHandler().succeeded()) {
            if (handler.getVersionString() != null) {
                return new Version(handler.getVersionString());
            } else
                throw new ConfigException("No version string found in output of " + OBFUSCATOR.obfuscate(process.getCommandLine()));
        } else {
            throw new ConfigException("Unable to get hg version. Ensure that hg is installed and on your PATH", process.getHandler().getException());
        }
    }
}
