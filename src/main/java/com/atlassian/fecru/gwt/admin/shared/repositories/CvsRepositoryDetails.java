/*
 * CVS repository details: the constructor fixes the kind to CVS and adds the server directory and
 * charset, which the CVS server validator checks.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A CVS repository: its directory and charset.
 */
public class CvsRepositoryDetails extends RepositoryDetails {
    private String directory;
    private String charset;

    protected CvsRepositoryDetails() {
    }

    public String getDirectory() {
        return directory;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * The kind passed up is always CVS, whatever the caller intends.
     */
    public CvsRepositoryDetails(String name, String description, String directory, String charset) {
        super(RepositoryKind.CVS, name, description);
        this.directory = directory;
        this.charset = charset;
    }
}
