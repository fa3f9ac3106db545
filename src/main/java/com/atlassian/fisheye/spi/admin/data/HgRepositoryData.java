package com.atlassian.fisheye.spi.admin.data;

/**
 * A Mercurial repository: location, scan tuning and authentication.
 */
public class HgRepositoryData extends DvcsRepositoryData {
    public HgRepositoryData(String name, String location) {
        super(name, location);
    }

    public Type getType() {
        return Type.HG;
    }
}
