package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;

/**
 * The repositories the effective user may see.
 */
public interface RepositoryService {
    /**
     * @throws com.atlassian.crucible.spi.services.NotFoundException when there is no such repository
     * @throws com.atlassian.crucible.spi.services.NotPermittedException when the user may not see it
     */
    RepositoryDataFE getRepositoryData(String name);

    boolean isRepositoryAccessible(String name);
}
