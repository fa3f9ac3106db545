package com.atlassian.fisheye.spi.data;

/**
 * A CVS repository and its directory.
 */
public class CvsRepositoryData extends RepositoryDataFE {
    private String dir;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }
}
