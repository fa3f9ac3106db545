package com.atlassian.fecru.gwt.admin.shared.repositories;

/**
 * A repository of a kind no longer supported; only its name, description and location are kept.
 */
public class ObsoleteRepositoryDetails extends RepositoryDetails {
    private String type;
    private String location;

    protected ObsoleteRepositoryDetails() {
    }

    public String getType() {
        return type;
    }

    public String getLocation() {
        return location;
    }

    public ObsoleteRepositoryDetails(String name, String description, String type, String location) {
        super(RepositoryKind.CLEARCASE, name, description);
        this.type = type;
        this.location = location;
    }
}
