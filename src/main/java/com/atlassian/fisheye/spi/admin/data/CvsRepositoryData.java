/*
 * A mutable CVS repository entry whose type is always CVS and whose location description is its
 * directory.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.nio.charset.Charset;

/**
 * A CVS repository: its directory and charset.
 */
public class CvsRepositoryData extends RepositoryData {
    private String directory;
    /**
     * Starts null, since the constructor sets only the name and the directory.
     */
    private Charset charset;

    public CvsRepositoryData(String name, String directory) {
        super(name);
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public Type getType() {
        return Type.CVS;
    }

    /**
     * Returns the current directory, so it follows setDirectory and is null whenever the directory
     * is.
     */
    public String getLocationDescription() {
        return directory;
    }
}
