package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;

/**
 * What the directory tree beside a page shows: the repository explorer and the path that is open.
 */
public interface DirTreeViewParams {
    FisheyeRepositoryExplorer getRepositoryExplorer();

    Path getPath();
}
