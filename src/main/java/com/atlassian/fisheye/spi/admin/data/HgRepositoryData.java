package com.atlassian.fisheye.spi.admin.data;

/**
 * A Mercurial repository: location, scan tuning and authentication.
 */
public class HgRepositoryData extends RepositoryData implements HasAuthenticationData {
    private String location;
    private Integer blockSize;
    private String commandTimeout;
    private AuthenticationData authentication;

    public HgRepositoryData(String name, String location) {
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

    public Type getType() {
        return Type.HG;
    }

    public String getLocationDescription() {
        return location;
    }
}
