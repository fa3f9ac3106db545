package com.atlassian.fisheye.repomgmt;

import java.io.File;

/**
 * Where managed repositories live and which git runs them.
 */
public interface Configuration
{
    /**
     * The folder holding one bare "NAME.git" folder per managed repository.
     */
    File getRepositoriesRoot();

    String getGitBinary();
}
