package com.atlassian.fecru.gwt.admin.shared.repositories;

import java.util.List;

/**
 * Whether tarballs of directories may be downloaded, of how many files at most, and which directories are left out.
 */
public class TarballSettings implements com.google.gwt.user.client.rpc.IsSerializable {
    private boolean enabled;
    private long maxFiles;
    private List<Exclude> excludes;

    protected TarballSettings() {
    }

    public TarballSettings(boolean enabled, long maxFiles, List<Exclude> excludes) {
        this.enabled = enabled;
        this.maxFiles = maxFiles;
        this.excludes = excludes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getMaxFiles() {
        return maxFiles;
    }

    public List<Exclude> getExcludes() {
        return excludes;
    }

    /**
     * A directory left out of tarballs, with or without its subdirectories.
     */
    public static class Exclude implements com.google.gwt.user.client.rpc.IsSerializable {
        private String directoryPath;
        private boolean excludeSubDirs;

        protected Exclude() {
        }

        public Exclude(String directoryPath, boolean excludeSubDirs) {
            this.directoryPath = directoryPath;
            this.excludeSubDirs = excludeSubDirs;
        }

        public String getDirectoryPath() {
            return directoryPath;
        }

        public boolean isExcludeSubDirs() {
            return excludeSubDirs;
        }
    }
}
