/*
 * Wraps a repository name and resolves it through RepositoryService only when getRepositoryData is
 * first called.
 */
package com.atlassian.fisheye.plugin.web.helpers;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.services.RepositoryService;

/**
 * Looks the repository up on first use and keeps it.
 */
public class DefaultRepositoryHelper implements RepositoryHelper {
    private final String name;
    private final RepositoryService repositoryService;
    private RepositoryDataFE repositoryData;

    public DefaultRepositoryHelper(String name, RepositoryService repositoryService) {
        this.name = name;
        this.repositoryService = repositoryService;
    }

    public RepositoryDataFE getRepositoryData() {
        // A null answer is not kept, so the lookup is repeated on each call until the service
        // returns data.
        if (repositoryData == null) {
            repositoryData = repositoryService.getRepositoryData(name);
        }
        return repositoryData;
    }
}
