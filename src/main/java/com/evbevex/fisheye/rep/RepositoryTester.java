package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.config.ConfigException;

/**
 * Checks that a repository can be reached with its configured settings, before it is added or
 * when an administrator asks.
 */
public abstract class RepositoryTester {

    /**
     * @throws ConfigException saying what is wrong, when the repository cannot be reached
     */
    public abstract void testConnection() throws ConfigException;
}
