package com.atlassian.fisheye.repomgmt;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;

import java.io.File;

import org.springframework.stereotype.Component;

/**
 * Managed repositories are kept under the instance's data folder and run with the git executable
 * set in the server's git settings ("git" on the PATH when none is set).
 */
@Component("managedRepositoryConfiguration")
public class DefaultConfiguration implements Configuration
{
    private static final String REPOSITORIES_DIR = "managed-repos";
    private static final String DEFAULT_GIT_BINARY = "git";

    public File getRepositoriesRoot()
    {
        return new File(AppConfig.getDataDir(), REPOSITORIES_DIR);
    }

    public String getGitBinary()
    {
        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        if (config != null && config.isSetGitConfig() && config.getGitConfig().getGitExecutable() != null)
        {
            return config.getGitConfig().getGitExecutable();
        }
        return DEFAULT_GIT_BINARY;
    }
}
