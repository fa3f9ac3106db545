/*
 * Adds Mercurial connection settings to the common repository details. The constructor fixes the
 * kind to MERCURIAL, so this type can't describe another kind. The block size is a boxed Integer
 * and the timeout a String, so either can be null, unlike a primitive.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A Mercurial repository: its location, authentication and advanced settings.
 */
public class MercurialRepositoryDetails extends RepositoryDetails {
    private String location;
    private AuthenticationOptions authenticationOptions;
    private Integer blockSize;
    private String commandTimeout;

    /**
     * Used by GWT RPC to rebuild the object; the kind and all fields stay null until
     * deserialization fills them.
     */
    protected MercurialRepositoryDetails() {
    }

    public String getLocation() {
        return location;
    }

    public AuthenticationOptions getAuthenticationOptions() {
        return authenticationOptions;
    }

    public Integer getBlockSize() {
        return blockSize;
    }

    /**
     * The timeout is held as the raw text supplied, not parsed to a number here.
     */
    public String getCommandTimeout() {
        return commandTimeout;
    }

    public MercurialRepositoryDetails(String name, String description, String location,
                                      AuthenticationOptions authenticationOptions, Integer blockSize, String commandTimeout) {
        // The kind is fixed here before the subclass fields are set, since Java runs the
        // superclass constructor first.
        super(RepositoryKind.MERCURIAL, name, description);
        this.location = location;
        this.authenticationOptions = authenticationOptions;
        this.blockSize = blockSize;
        this.commandTimeout = commandTimeout;
    }
}
