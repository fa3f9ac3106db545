/*
 * Builds the command and environment for running SSH through a wrapper script in the application's
 * bin directory. getSshWrapperCmd chooses the script for the platform. setSshWrapperVariables
 * passes the ssh binary path and the private key path to the process through the SSH_EXEC and
 * FE_SSH_KEY environment variables. The constructor rejects a null ssh path.
 */
package com.atlassian.fecru.security;

import com.atlassian.guava.base.Preconditions;
import com.atlassian.utils.process.ExternalProcessBuilder;
import com.evbevex.fisheye.AppConfig;

import java.io.File;

import org.apache.commons.lang.SystemUtils;

public class SshWrapper
{
    private static final String FE_SSH_EXEC_VAR = "SSH_EXEC";
    private static final String FE_SSH_KEY_VAR = "FE_SSH_KEY";
    private static final String UX_FE_SSH_WRAPPER = "fe-ssh.sh";
    private static final String WIN_FE_SSH_WRAPPER = "fe-ssh.bat";

    private String pathToSsh;


    public SshWrapper(String pathToSsh)
    {
        Preconditions.checkNotNull(pathToSsh, "Could not find SSH binary on the system path. See https://confluence.atlassian.com/display/FISHEYE/Authentication");
        this.pathToSsh = pathToSsh;
    }

    public static String getSshWrapperCmd(boolean isGit)
    {
        // Git commands use the shell script path on Windows too.
        if (SystemUtils.IS_OS_WINDOWS && !isGit)
        {
            // on Windows, non-Git commands run the batch wrapper through "call"
            return "call \"" + new File(AppConfig.getBinDir(), WIN_FE_SSH_WRAPPER).getAbsolutePath() + "\"";
        }
        else
        {
            return new File(AppConfig.getBinDir(), UX_FE_SSH_WRAPPER).getAbsolutePath();
        }
    }

    public ExternalProcessBuilder setSshWrapperVariables(ExternalProcessBuilder builder, SshKeyCredentials credentials)
    {
        String keypathfile = credentials.getPrivateKey().getAbsolutePath();

        // Both variables are set on the given builder, and the same builder is returned so callers
        // can keep chaining.
        return builder.env(FE_SSH_EXEC_VAR, pathToSsh).env(FE_SSH_KEY_VAR, keypathfile);
    }
}
