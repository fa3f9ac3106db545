package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * The name, description and kind of a repository; each kind's subclass adds its connection settings.
 */
public class RepositoryDetails implements com.google.gwt.user.client.rpc.IsSerializable {
    private RepositoryKind kind;
    private String name;
    private String description;

    protected RepositoryDetails() {
    }

    public RepositoryDetails(RepositoryKind kind, String name, String description) {
        this.kind = kind;
        this.name = name;
        this.description = description;
    }

    public RepositoryKind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
