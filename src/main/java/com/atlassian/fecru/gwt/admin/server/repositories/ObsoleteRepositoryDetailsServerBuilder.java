package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.shared.repositories.ObsoleteRepositoryDetails;
import com.atlassian.fisheye.spi.admin.data.ObsoleteRepositoryData;

/**
 * Converts the settings of a repository of a kind no longer supported: only its name, description,
 * type and location are kept.
 */
public class ObsoleteRepositoryDetailsServerBuilder implements RepositoryDetailsServerBuilder<ObsoleteRepositoryData, ObsoleteRepositoryDetails> {
    public ObsoleteRepositoryDetails toClientType(ObsoleteRepositoryData repo) {
        return new ObsoleteRepositoryDetails(repo.getName(), repo.getDescription(), repo.getType().name(), repo.getLocation());
    }

    public ObsoleteRepositoryData toServerType(ObsoleteRepositoryDetails details) {
        ObsoleteRepositoryData repo = new ObsoleteRepositoryData(details.getName(), details.getType(), details.getLocation());
        repo.setDescription(details.getDescription());
        return repo;
    }
}
