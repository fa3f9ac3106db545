/*
 * Converts Perforce settings both ways, one field at a time: server and port, login, indexing
 * limits, flags, charset and start revision. The charset travels as its name in the UI form.
 */
package com.atlassian.fecru.gwt.admin.server.repositories;

import com.atlassian.fecru.gwt.admin.shared.repositories.PerforceRepositoryDetails;
import com.atlassian.fisheye.spi.admin.data.P4RepositoryData;

/**
 * Converts Perforce repository settings between the stored form and the admin UI form.
 */
public class PerforceRepositoryDetailsServerBuilder implements RepositoryDetailsServerBuilder<P4RepositoryData, PerforceRepositoryDetails> {
    public PerforceRepositoryDetails toClientType(P4RepositoryData repo) {
        // All eighteen arguments are positional, so their order must match the
        // PerforceRepositoryDetails constructor exactly. Swapping two neighbouring flags such as
        // isUnicode and isSkipLabels would still compile but would mix them up.
        return new PerforceRepositoryDetails(repo.getName(), repo.getDescription(), repo.getServer(), repo.getPort(), repo.getPath(),
                repo.getUsername(), repo.getPassword(), repo.getBlockSize(), repo.isCaseSensitive(), repo.isDisableMutli(),
                repo.isUnicode(), repo.isSkipLabels(), repo.isInitialImport(), Utils.charsetNameOf(repo.getCharset()),
                repo.getCommandTimeout(), repo.getConnectionsPerSecond(), repo.getFileLogLimit(), repo.getStartRevision());
    }

    public P4RepositoryData toServerType(PerforceRepositoryDetails details) {
        // Name, server and path go through the constructor; every other field is copied
        // afterwards.
        P4RepositoryData repo = new P4RepositoryData(details.getName(), details.getServer(), details.getPath());
        repo.setDescription(details.getDescription());
        repo.setPort(details.getPort());
        repo.setUsername(details.getUsername());
        repo.setPassword(details.getPassword());
        repo.setBlockSize(details.getBlockSize());
        repo.setCaseSensitive(details.getCaseSensitive());
        // Reads getDisableMulti on the UI side and writes setDisableMutli on the stored side;
        // toClientType reads it back through isDisableMutli.
        repo.setDisableMutli(details.getDisableMulti());
        repo.setUnicode(details.getUnicode());
        repo.setSkipLabels(details.getSkipLabels());
        repo.setInitialImport(details.getInitialImport());
        // A blank charset name is stored as null, and a name the JVM does not know throws.
        repo.setCharset(Utils.charsetOf(details.getCharset()));
        repo.setCommandTimeout(details.getCommandTimeout());
        repo.setConnectionsPerSecond(details.getConnectionsPerSecond());
        repo.setFileLogLimit(details.getFileLogLimit());
        repo.setStartRevision(details.getStartRevision());
        return repo;
    }
}
