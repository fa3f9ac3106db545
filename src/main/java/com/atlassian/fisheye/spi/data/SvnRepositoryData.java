/*
 * Extends the common repository data with two mutable strings, set and read without validation.
 */
package com.atlassian.fisheye.spi.data;

/**
 * A Subversion repository: url and path within it.
 */
public class SvnRepositoryData extends RepositoryDataFE {
    private String url;
    private String path;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
