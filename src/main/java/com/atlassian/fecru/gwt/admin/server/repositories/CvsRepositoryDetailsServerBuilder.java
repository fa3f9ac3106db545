/*
 * Converts CVS settings both ways: name, description, directory and charset. The UI form carries
 * the charset as its name.
 */
package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.shared.repositories.CvsRepositoryDetails;
import com.atlassian.fisheye.spi.admin.data.CvsRepositoryData;

/**
 * Converts CVS repository settings between the stored form and the admin UI form.
 */
public class CvsRepositoryDetailsServerBuilder implements RepositoryDetailsServerBuilder<CvsRepositoryData, CvsRepositoryDetails> {
    public CvsRepositoryDetails toClientType(CvsRepositoryData repo) {
        return new CvsRepositoryDetails(repo.getName(), repo.getDescription(), repo.getDirectory(),
                Utils.charsetNameOf(repo.getCharset()));
    }

    public CvsRepositoryData toServerType(CvsRepositoryDetails details) {
        // Name and directory go through the constructor; the other fields are set afterwards.
        CvsRepositoryData repo = new CvsRepositoryData(details.getName(), details.getDirectory());
        repo.setDescription(details.getDescription());
        // A blank charset name is stored as null, and a name the JVM does not know throws.
        repo.setCharset(Utils.charsetOf(details.getCharset()));
        return repo;
    }
}
