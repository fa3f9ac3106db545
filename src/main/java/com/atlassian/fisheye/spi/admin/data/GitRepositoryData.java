/*
 * A git repository entry that adds an optional path and a rename option to the shared fields. Its
 * type is always GIT.
 */
package com.atlassian.fisheye.spi.admin.data;

/**
 * A git repository: location, path within it, scan tuning, rename detection and authentication.
 */
public class GitRepositoryData extends DvcsRepositoryData {
    private String path;
    /**
     * Kept as a raw Integer and null until set; this class gives its values no meaning.
     */
    private Integer renameOption;

    public GitRepositoryData(String name, String location) {
        super(name, location);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getRenameOption() {
        return renameOption;
    }

    public void setRenameOption(Integer renameOption) {
        this.renameOption = renameOption;
    }

    public Type getType() {
        return Type.GIT;
    }
}
