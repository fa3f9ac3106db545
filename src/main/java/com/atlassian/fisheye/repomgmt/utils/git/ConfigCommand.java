package com.atlassian.fisheye.repomgmt.utils.git;

import com.atlassian.fisheye.repomgmt.Configuration;

import java.io.File;

/**
 * "git config KEY VALUE" run inside a repository.
 */
public class ConfigCommand extends GitCommand
{
    /** Lets clients push over the smart HTTP protocol. */
    public static final String HTTP_RECEIVEPACK = "http.receivepack";

    public ConfigCommand(Configuration config, File repositoryRoot, String key, Object value)
    {
        super(config, "config", repositoryRoot);
        addArgument(key);
        addArgument(value);
    }
}
