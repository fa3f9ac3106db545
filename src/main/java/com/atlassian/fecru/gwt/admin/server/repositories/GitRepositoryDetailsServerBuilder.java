/*
 * Converts Git settings both ways field by field. Utils converts authentication in each direction,
 * and a missing stored authentication reads as style NONE.
 */
package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.shared.repositories.GitRepositoryDetails;
import com.atlassian.fisheye.spi.admin.data.GitRepositoryData;

/**
 * Converts Git repository settings between the stored form and the admin UI form.
 */
public class GitRepositoryDetailsServerBuilder implements RepositoryDetailsServerBuilder<GitRepositoryData, GitRepositoryDetails> {
    public GitRepositoryDetails toClientType(GitRepositoryData repo) {
        // Arguments are positional, so their order must match the GitRepositoryDetails
        // constructor.
        return new GitRepositoryDetails(repo.getName(), repo.getDescription(), repo.getLocation(), repo.getPath(),
                Utils.toAuthenticationOptions(repo.getAuthentication()), repo.getBlockSize(), repo.getCommandTimeout(),
                repo.getRenameOption());
    }

    public GitRepositoryData toServerType(GitRepositoryDetails details) {
        // Name and location go through the constructor; everything else is set afterwards.
        GitRepositoryData repo = new GitRepositoryData(details.getName(), details.getLocation());
        repo.setDescription(details.getDescription());
        repo.setPath(details.getPath());
        repo.setBlockSize(details.getBlockSize());
        repo.setCommandTimeout(details.getCommandTimeout());
        repo.setRenameOption(details.getRenameOption());
        // Null options or a null style are stored as NONE, and a generated key pair is stored as a
        // key without passphrase.
        repo.setAuthentication(Utils.toAuthenticationData(details.getAuthenticationOptions()));
        return repo;
    }
}
