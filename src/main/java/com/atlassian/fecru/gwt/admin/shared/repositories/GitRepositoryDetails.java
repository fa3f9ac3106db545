/*
 * Git repository details: the constructor fixes the kind to GIT and stores the location, path,
 * authentication and three tuning values. The Git server validator reads the authentication
 * options and requires a named stored SSH key to exist. Nothing here checks any value.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A Git repository: its location, path inside it, authentication and advanced settings.
 */
public class GitRepositoryDetails extends RepositoryDetails {
    private String location;
    private String path;
    /**
     * If this names a stored key with an SSH key style, the Git validator looks that key up. Null
     * or an empty key name skips the lookup.
     */
    private AuthenticationOptions authenticationOptions;
    /**
     * Boxed, so null stands for no value, and no range is enforced here.
     */
    private Integer blockSize;
    /**
     * Kept as text and not parsed here.
     */
    private String commandTimeout;
    /**
     * Boxed, so null stands for no value.
     */
    private Integer renameOption;

    protected GitRepositoryDetails() {
    }

    public String getLocation() {
        return location;
    }

    public String getPath() {
        return path;
    }

    public AuthenticationOptions getAuthenticationOptions() {
        return authenticationOptions;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public String getCommandTimeout() {
        return commandTimeout;
    }

    public Integer getRenameOption() {
        return renameOption;
    }

    public GitRepositoryDetails(String name, String description, String location, String path,
                                AuthenticationOptions authenticationOptions, Integer blockSize, String commandTimeout, Integer renameOption) {
        super(RepositoryKind.GIT, name, description);
        this.location = location;
        this.path = path;
        this.authenticationOptions = authenticationOptions;
        this.blockSize = blockSize;
        this.commandTimeout = commandTimeout;
        this.renameOption = renameOption;
    }
}
