/*
 * Serves changesets and file revisions of a named repository to plugins, as the Spring component
 * named revisionDataService. Each public method first calls requireAccess. That asks the
 * repository service whether the effective user may reach the repository, and throws
 * NotPermittedException if not, so no lookup happens for a repository the user cannot reach.
 * Lookups and conversion to the SPI data types go through the shared SPIUtils helper.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.crucible.spi.impl.SPIUtils;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.fisheye.spi.data.ChangesetDataFE;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.rep.ChangeSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("revisionDataService")
@AvailableToPlugins
public class DefaultRevisionDataService implements RevisionDataService {
    private final RepositoryService repositoryService;
    private final SPIUtils spiUtils;

    @Autowired
    public DefaultRevisionDataService(RepositoryService repositoryService, SPIUtils spiUtils) {
        this.repositoryService = repositoryService;
        this.spiUtils = spiUtils;
    }

    public ChangesetDataFE getChangeset(String repository, String csid) {
        // Access is checked before the cache lookup, so a user without access gets
        // NotPermittedException even for a changeset id that does not exist.
        requireAccess(repository);
        ChangeSet changeSet = spiUtils.getRevisionCache(repository).getChangeSet(csid);
        // A null from the revision cache means the id is unknown in that repository, and it
        // becomes NotFoundException rather than a null result.
        if (changeSet == null) {
            throw new NotFoundException("changeset not found: " + csid);
        }
        return spiUtils.createChangesetDataFEFrom(changeSet);
    }

    public FileRevisionData getRevision(String repository, String path, String rev) {
        requireAccess(repository);
        return spiUtils.createFileRevisionData(spiUtils.getFileRevision(repository, path, rev), repository);
    }

    private void requireAccess(String repository) {
        if (!repositoryService.isRepositoryAccessible(repository)) {
            throw new NotPermittedException("No permission to access repository '" + repository + "'");
        }
    }
}
