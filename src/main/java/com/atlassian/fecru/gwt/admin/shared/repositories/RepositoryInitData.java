/*
 * Pairs the charset choices with the default for showing checkout URLs, sent to the admin UI as
 * one GWT RPC value.
 */
package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * What the repository admin UI loads first.
 */
public class RepositoryInitData implements com.google.gwt.user.client.rpc.IsSerializable {
    private RepositoryCharsets charsets;
    /**
     * A boxed Boolean, so it can be null as well as true or false; unboxing a null throws
     * NullPointerException.
     */
    private Boolean defaultShowCheckoutUrl;

    protected RepositoryInitData() {
    }

    /**
     * Both values are stored by reference as given.
     */
    public RepositoryInitData(RepositoryCharsets charsets, Boolean defaultShowCheckoutUrl) {
        this.charsets = charsets;
        this.defaultShowCheckoutUrl = defaultShowCheckoutUrl;
    }

    public RepositoryCharsets getCharsets() {
        return charsets;
    }

    public Boolean getDefaultShowCheckoutUrl() {
        return defaultShowCheckoutUrl;
    }
}
