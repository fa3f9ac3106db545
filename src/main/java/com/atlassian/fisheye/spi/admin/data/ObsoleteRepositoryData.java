package com.atlassian.fisheye.spi.admin.data;

/**
 * A repository of a type that is no longer supported (ClearCase): its type name and location.
 */
public class ObsoleteRepositoryData extends RepositoryData {
    private final String type;
    private final String location;

    public ObsoleteRepositoryData(String name, String type, String location) {
        super(name);
        this.type = type;
        this.location = location;
    }

    public String getLocation() {
        return location;
    }

    public Type getType() {
        return Type.valueOf(type);
    }

    public String getLocationDescription() {
        return location;
    }

    @Override
    public boolean isObsolete() {
        return true;
    }
}
