/*
 * Converts Mercurial settings both ways. It follows the Git builder, but has no path and no rename
 * option.
 */
package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.shared.repositories.MercurialRepositoryDetails;
import com.atlassian.fisheye.spi.admin.data.HgRepositoryData;

/**
 * Converts Mercurial repository settings between the stored form and the admin UI form.
 */
public class MercurialRepositoryDetailsServerBuilder implements RepositoryDetailsServerBuilder<HgRepositoryData, MercurialRepositoryDetails> {
    public MercurialRepositoryDetails toClientType(HgRepositoryData repo) {
        // Arguments are positional and must follow the MercurialRepositoryDetails constructor
        // order.
        return new MercurialRepositoryDetails(repo.getName(), repo.getDescription(), repo.getLocation(),
                Utils.toAuthenticationOptions(repo.getAuthentication()), repo.getBlockSize(), repo.getCommandTimeout());
    }

    public HgRepositoryData toServerType(MercurialRepositoryDetails details) {
        // Name and location go through the constructor; the remaining fields are set afterwards.
        HgRepositoryData repo = new HgRepositoryData(details.getName(), details.getLocation());
        repo.setDescription(details.getDescription());
        repo.setBlockSize(details.getBlockSize());
        repo.setCommandTimeout(details.getCommandTimeout());
        // Null options or a null style are stored as NONE, and a generated key pair is stored as a
        // key without passphrase.
        repo.setAuthentication(Utils.toAuthenticationData(details.getAuthenticationOptions()));
        return repo;
    }
}
