package com.atlassian.fisheye.spi.data;

/**
 * Identifies a file revision by path and revision.
 */
public class FileRevisionKeyData {
    private final String path;
    private final String rev;

    public FileRevisionKeyData(String path, String rev) {
        this.path = path;
        this.rev = rev;
    }

    public String getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }
}
