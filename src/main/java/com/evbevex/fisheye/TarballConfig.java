package com.evbevex.fisheye;

import com.evbevex.fisheye.config1.TarballType;

/**
 * Whether a repository offers directories as tarballs, and which directories it does not: the
 * repository's own tarball settings, or the defaults' when it has none.
 */
public class TarballConfig {

    private final TarballType tarball;

    public TarballConfig(TarballType repositoryTarball, TarballType defaultTarball) {
        this.tarball = repositoryTarball != null ? repositoryTarball : defaultTarball;
    }

    public boolean isEnabled() {
        return tarball != null && tarball.getEnabled();
    }

    /**
     * True for a directory excluded by a "dir" entry, or lying in the tree of a "tree" entry.
     */
    public boolean isExcluded(Path path) {
        if (tarball == null) {
            return false;
        }
        for (TarballType.Exclude exclude : tarball.getExcludeArray()) {
            if (exclude.isSetTree() ? new Path(exclude.getTree()).isAncestor(path) : new Path(exclude.getDir()).equals(path)) {
                return true;
            }
        }
        return false;
    }
}
