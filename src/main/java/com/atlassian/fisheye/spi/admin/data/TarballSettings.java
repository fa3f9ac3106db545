/*
 * Value object for tarball downloads: an on/off flag, a file-count cap and a list of Exclude
 * entries. Both this class and the nested Exclude compare and hash by value, this class through a
 * values() array and Exclude through hand-written code. The no-argument constructor leaves
 * excludes null, maxFiles 0 and enabled false, and the setters fill them in afterwards.
 */
package com.atlassian.fisheye.spi.admin.data;

import java.util.Arrays;
import java.util.List;

/**
 * Whether tarballs of directories can be downloaded, the most files one may hold (0 for no
 * limit), and the directories left out.
 */
public class TarballSettings {
    /**
     * A directory left out of tarballs, alone or with its subdirectories.
     */
    public static class Exclude {
        private final String directoryPath;
        private final boolean excludeSubDirs;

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

        @Override
        public boolean equals(Object o) {
            // Two null paths are equal; otherwise String.equals decides, so "/a" and "/a/" are
            // different entries.
            return o instanceof Exclude && excludeSubDirs == ((Exclude) o).excludeSubDirs
                    && (directoryPath == null ? ((Exclude) o).directoryPath == null : directoryPath.equals(((Exclude) o).directoryPath));
        }

        @Override
        public int hashCode() {
            // Doubling the path hash and adding 1 for the flag gives each path's two variants
            // different hashes: a path with hash h gives 2h or 2h+1. Overflow wraps as in normal
            // int arithmetic, and the result still agrees with equals.
            return (directoryPath == null ? 0 : directoryPath.hashCode()) * 2 + (excludeSubDirs ? 1 : 0);
        }
    }

    private List<Exclude> excludes;
    /**
     * A primitive long; nothing here rejects negative values.
     */
    private long maxFiles;
    private boolean enabled;

    public TarballSettings() {
    }

    public TarballSettings(List<Exclude> excludes, long maxFiles, boolean enabled) {
        // The list is stored by reference, so later changes the caller makes to it alter these
        // settings and their hash.
        this.excludes = excludes;
        this.maxFiles = maxFiles;
        this.enabled = enabled;
    }

    public List<Exclude> getExcludes() {
        return excludes;
    }

    public void setExcludes(List<Exclude> excludes) {
        this.excludes = excludes;
    }

    public long getMaxFiles() {
        return maxFiles;
    }

    public void setMaxFiles(long maxFiles) {
        this.maxFiles = maxFiles;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TarballSettings && Arrays.equals(values(), ((TarballSettings) o).values());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values());
    }

    private Object[] values() {
        // maxFiles and enabled are autoboxed and compare by value, and the excludes list compares
        // element by element, in order, through Exclude.equals.
        return new Object[] {excludes, maxFiles, enabled};
    }
}
