/*
 * Holds the directory browsing page's data on top of state copied from the dispatcher's
 * BaseActionParams: the tarball name prefix and on/off switch, the RSS feed URL and a repository
 * explorer. Every field here is settable and reads null or false until set.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;

/**
 * What the directory browsing page shows.
 */
public class ViewRepositoryServletParams extends BaseActionParams {
    private String tarballNamePrefix;
    private FisheyeRepositoryExplorer repositoryExplorer;
    private boolean tarballEnabled;
    /**
     * Starting in lower case makes the bean property rssFeedUrl, whereas ViewFileActionParams
     * exposes RSSFeedUrl.
     */
    private String rssFeedUrl;

    public ViewRepositoryServletParams(BaseActionParams base) {
        super(base);
    }

    public String getTarballNamePrefix() {
        return tarballNamePrefix;
    }

    public void setTarballNamePrefix(String tarballNamePrefix) {
        this.tarballNamePrefix = tarballNamePrefix;
    }

    public FisheyeRepositoryExplorer getRepositoryExplorer() {
        return repositoryExplorer;
    }

    public void setRepositoryExplorer(FisheyeRepositoryExplorer repositoryExplorer) {
        this.repositoryExplorer = repositoryExplorer;
    }

    public boolean isTarballEnabled() {
        return tarballEnabled;
    }

    public void setTarballEnabled(boolean tarballEnabled) {
        this.tarballEnabled = tarballEnabled;
    }

    public String getRssFeedUrl() {
        return rssFeedUrl;
    }

    public void setRssFeedUrl(String rssFeedUrl) {
        this.rssFeedUrl = rssFeedUrl;
    }
}
