package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A linker of the repository admin UI: turns matching commit message text into a link.
 */
public abstract class AbstractLinker implements com.google.gwt.user.client.rpc.IsSerializable {
    private String description;

    protected AbstractLinker() {
    }

    public AbstractLinker(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
