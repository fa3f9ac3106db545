/*
 * Adds a URL and a path to the base repository fields; the caller still passes the type, which
 * this class does not fix, and nothing is checked.
 */
package com.atlassian.crucible.spi.data;

/**
 * A Subversion repository: url and path within it.
 */
public class SvnRepositoryData extends RepositoryData {
    private final String url;
    private final String path;

    public SvnRepositoryData(String name, String type, boolean enabled, String url, String path) {
        super(name, type, enabled);
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
