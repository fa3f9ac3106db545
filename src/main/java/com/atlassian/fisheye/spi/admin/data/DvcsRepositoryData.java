/*
 * An abstract base for repositories reached through a location, with optional block size, command
 * timeout and authentication data. The location is set at construction and can be changed later.
 * The location description of the repository is always the location itself.
 */
package com.atlassian.fisheye.spi.admin.data;

/**
 * A repository read through its command-line client (git, Mercurial): location, scan tuning and
 * authentication.
 */
public abstract class DvcsRepositoryData extends RepositoryData implements HasAuthenticationData {
    private String location;
    /**
     * Block size and command timeout both start null until set. The block size is boxed so that it
     * can be null.
     */
    private Integer blockSize;
    private String commandTimeout;
    /**
     * Starts null, unlike the style inside an AuthenticationData, which starts at NONE. Callers of
     * getAuthentication must handle null.
     */
    private AuthenticationData authentication;

    protected DvcsRepositoryData(String name, String location) {
        super(name);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
    }

    public String getCommandTimeout() {
        return commandTimeout;
    }

    public void setCommandTimeout(String commandTimeout) {
        this.commandTimeout = commandTimeout;
    }

    public AuthenticationData getAuthentication() {
        return authentication;
    }

    public void setAuthentication(AuthenticationData authentication) {
        this.authentication = authentication;
    }

    /**
     * Returns the same value as getLocation.
     */
    public String getLocationDescription() {
        return location;
    }
}
