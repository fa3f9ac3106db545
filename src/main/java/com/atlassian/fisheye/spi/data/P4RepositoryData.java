/*
 * Adds server, depot path and a boxed port to the common repository data through plain mutable
 * setters.
 */
package com.atlassian.fisheye.spi.data;

/**
 * A Perforce repository: server, port (null when unset) and depot path.
 */
public class P4RepositoryData extends RepositoryDataFE {
    private String server;
    /**
     * A caller that unboxes getPort() into an int gets a NullPointerException while this is null.
     */
    private Integer port;
    private String path;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
