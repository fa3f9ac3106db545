package com.evbevex.fisheye.syntax;

/**
 * A linker was asked for a repository that does not exist.
 */
public class RepositoryNotFoundException extends RuntimeException
{
    private final String repositoryName;

    public RepositoryNotFoundException(String repositoryName, String projectKey)
    {
        super("No repository named '" + repositoryName + "'" + (projectKey == null ? "" : " (project " + projectKey + ")"));
        this.repositoryName = repositoryName;
    }

    public String getRepositoryName()
    {
        return repositoryName;
    }
}
