package com.atlassian.fisheye.spi.admin.data;

/**
 * A git repository: location, path within it, scan tuning, rename detection and authentication.
 */
public class GitRepositoryData extends RepositoryData implements HasAuthenticationData {
    private String location;
    private String path;
    private Integer blockSize;
    private String commandTimeout;
    private Integer renameOption;
    private AuthenticationData authentication;

    public GitRepositoryData(String name, String location) {
        super(name);
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public Integer getRenameOption() {
        return renameOption;
    }

    public void setRenameOption(Integer renameOption) {
        this.renameOption = renameOption;
    }

    public AuthenticationData getAuthentication() {
        return authentication;
    }

    public void setAuthentication(AuthenticationData authentication) {
        this.authentication = authentication;
    }

    public Type getType() {
        return Type.GIT;
    }

    public String getLocationDescription() {
        return location;
    }
}
