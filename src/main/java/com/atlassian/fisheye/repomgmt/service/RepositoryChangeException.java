package com.atlassian.fisheye.repomgmt.service;

/**
 * A managed repository could not be created, forked or deleted.
 */
public class RepositoryChangeException extends Exception
{
    public RepositoryChangeException(String message)
    {
        super(message);
    }

    public RepositoryChangeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
