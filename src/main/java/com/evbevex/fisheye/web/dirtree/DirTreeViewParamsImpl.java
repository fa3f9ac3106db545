/*
 * Holds the repository explorer and path that a directory tree is drawn from, for a page with no
 * other parameters; both are set once in the constructor and handed back unchanged by the two
 * getters.
 */
package com.evbevex.fisheye.web.dirtree;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.parameterbeans.DirTreeViewParams;

/**
 * The directory tree of a page that has no other page parameters.
 */
public class DirTreeViewParamsImpl implements DirTreeViewParams {
    private final FisheyeRepositoryExplorer repositoryExplorer;
    private final Path path;

    public DirTreeViewParamsImpl(FisheyeRepositoryExplorer repositoryExplorer, Path path) {
        this.repositoryExplorer = repositoryExplorer;
        this.path = path;
    }

    public FisheyeRepositoryExplorer getRepositoryExplorer() {
        return repositoryExplorer;
    }

    public Path getPath() {
        return path;
    }
}
