/*
 * Extends RepositoryData, which receives the name, type and enabled flag, with a server, a port
 * and a path that the constructor sets once.
 */
package com.atlassian.crucible.spi.data;

/**
 * A Perforce repository: server, port (null when unset) and depot path.
 */
public class P4RepositoryData extends RepositoryData {
    private final String server;
    /**
     * Boxed so that it can be null; unboxing the result of getPort then throws
     * NullPointerException.
     */
    private final Integer port;
    private final String path;

    public P4RepositoryData(String name, String type, boolean enabled, String server, Integer port, String path) {
        super(name, type, enabled);
        this.server = server;
        this.port = port;
        this.path = path;
    }

    public String getServer() {
        return server;
    }

    public Integer getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }
}
